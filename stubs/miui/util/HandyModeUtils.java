// Stand-in for the ROM's SDK: the one-handed mode's settings; here the size is only kept.
package miui.util;

import android.content.Context;

public class HandyModeUtils {
	private static HandyModeUtils instance;
	private float size;

	public static synchronized HandyModeUtils getInstance(Context context) {
		if (instance == null)
			instance = new HandyModeUtils();
		return instance;
	}

	public void setSize(float size) {
		this.size = size;
	}
}
