// Stand-in for the ROM's SDK: the ROM's icon theming; here an icon keeps its own look.
package miui.content.res;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class IconCustomizer {
	public static Drawable generateIconStyleDrawable(Drawable base, boolean cropOutside) {
		return base;
	}

	/** The icon drawn into a bitmap of its own size. */
	public static BitmapDrawable generateShortcutIconDrawable(Drawable base) {
		Bitmap bitmap = Bitmap.createBitmap(base.getIntrinsicWidth(), base.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		base.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		base.draw(new Canvas(bitmap));
		return new BitmapDrawable(null, bitmap);
	}
}
