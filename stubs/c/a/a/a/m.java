// Stand-in for the billing library that xMIUIApp sets up (obfuscated names kept): the billing
// manager for the app's products. It holds no purchase: billing answers unpaid.
package c.a.a.a;

public class m {
	private final e engine;
	private final ac products;

	private m(e engine, ac products) {
		this.engine = engine;
		this.products = products;
	}

	public static m a(e engine, ac products) {
		return new m(engine, products);
	}
}
