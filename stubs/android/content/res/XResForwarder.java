// Stand-in for the Xposed framework's XResForwarder: a replacement that points at a resource of
// another Resources object.
package android.content.res;

public class XResForwarder {
	private final Resources res;
	private final int id;

	public XResForwarder(Resources res, int id) {
		this.res = res;
		this.id = id;
	}

	public Resources getResources() {
		return res;
	}

	public int getId() {
		return id;
	}
}
