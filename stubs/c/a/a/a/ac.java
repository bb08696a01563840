// Stand-in for the billing library that xMIUIApp sets up (obfuscated names kept): the products
// the app offers, by type. No store is reached and nothing is ever bought: billing answers unpaid.
package c.a.a.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ac {
	final Map<String, List<String>> products = new HashMap<>();

	public static ac a() {
		return new ac();
	}

	public ac a(String type, List<String> skus) {
		products.computeIfAbsent(type, t -> new ArrayList<>()).addAll(skus);
		return this;
	}
}
