// Stand-in for the billing library that xMIUIApp sets up (obfuscated names kept): the verifier
// that checks purchases against the app's key. It is never handed a purchase: billing answers unpaid.
package c.a.a.a;

import java.util.concurrent.Executor;

public class aq extends v {
	private final m manager;
	private final Executor executor;

	public aq(m manager, Executor executor) {
		this.manager = manager;
		this.executor = executor;
	}
}
