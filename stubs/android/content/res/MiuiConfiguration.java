// Stand-in for the ROM's framework: MIUI's configuration class, which the module's hooks look up.
// On the ROM, sendThemeConfigurationChangeMsg asks the UI to reload its theme; here it does nothing.
package android.content.res;

public class MiuiConfiguration {
	public static void sendThemeConfigurationChangeMsg(long flag) {
	}
}
