package software.fensario.xmiui;

public class ModConstants {
	/** Vibration when a hardware key answers, ends or silences a call: off, on (ms). */
	public static final long[] vibratePattern = { 0, 40 };
}
