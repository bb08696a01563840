package software.fensario.xmiui;

/**
 * Shared by the settings app and the hooks in other processes.
 */
public class ModConstants {
	/** Vibration when a hardware key answers, ends or silences a call: off, on (ms). */
	public static final long[] vibratePattern = { 0, 40 };
	/** Held by the settings app alone: the hooks take its MOD_*_APPLY broadcasts only with it. */
	public static final String applyPermission = "software.fensario.xmiui.permission.APPLY";
}
