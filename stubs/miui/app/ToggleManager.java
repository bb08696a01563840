// Stand-in for the ROM's SDK: the quick-settings toggles of the ROM. None exists here: each id
// has no name (0) and no image (0).
package miui.app;

public class ToggleManager {
	public static int getName(int id) {
		return 0;
	}

	public static int getImageResource(int id, boolean on) {
		return 0;
	}
}
