// Stand-in for the ROM's SDK: the ROM's per-app notification filter; here no app is filtered.
package miui.util;

import android.content.Context;

public class NotificationFilterHelper {
	public static boolean isAllowed(Context context, String packageName, String type) {
		return true;
	}
}
