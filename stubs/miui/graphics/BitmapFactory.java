// Stand-in for the ROM's SDK: its fast blur; here the copy is left sharp.
package miui.graphics;

import android.graphics.Bitmap;

public class BitmapFactory {
	public static Bitmap fastBlur(Bitmap input, int radius) {
		return input.copy(Bitmap.Config.ARGB_8888, true);
	}
}
