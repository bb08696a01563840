// Stand-in for the billing library that xMIUIApp sets up (obfuscated names kept): the billing
// engine with the app's configuration. It reaches no store: billing answers unpaid.
package c.a.a.a;

import android.content.Context;

import java.util.concurrent.Executor;

public class e {
	private final Context context;
	private final c_2 configuration;

	public e(Context context, c_2 configuration) {
		this.context = context;
		this.configuration = configuration;
	}

	/** The app's public key from its configuration. */
	public String a() {
		return configuration.a();
	}

	/** The app's configuration: its purchase verifier and its public key. */
	public interface c_2 {
		v a(m manager, Executor executor);

		String a();
	}
}
