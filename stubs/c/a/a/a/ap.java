// Stand-in for the billing library that xMIUIApp sets up (obfuscated names kept): string checks.
package c.a.a.a;

import android.text.TextUtils;

public final class ap {
	/** Whether a key is given. */
	public static boolean a(String s) {
		return !TextUtils.isEmpty(s);
	}
}
