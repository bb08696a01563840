// Stand-in for the billing library that xMIUIApp sets up (obfuscated names kept): a purchase
// verifier. It is never handed a purchase: billing answers unpaid.
package c.a.a.a;

public abstract class v {
}
