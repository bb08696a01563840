// Stand-in for the ROM's SDK: the ROM's icon theming; here an icon keeps its own look.
package miui.content.res;

import android.graphics.drawable.Drawable;

public class IconCustomizer {
	public static Drawable generateIconStyleDrawable(Drawable base, boolean cropOutside) {
		return base;
	}

	public static Drawable generateShortcutIconDrawable(Drawable base) {
		return base;
	}
}
