// Stand-in for the support library's ScrollerCompat (obfuscated names kept): hands the calls on
// to android.widget.OverScroller.
package a.a.a.b;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

public class a_2 {
	private final OverScroller scroller;

	private a_2(Context context, Interpolator interpolator) {
		scroller = new OverScroller(context, interpolator);
	}

	/** create */
	public static a_2 a(Context context) {
		return new a_2(context, null);
	}

	/** create */
	public static a_2 a(Context context, Interpolator interpolator) {
		return new a_2(context, interpolator);
	}

	/** startScroll */
	public void a(int startX, int startY, int dx, int dy, int duration) {
		scroller.startScroll(startX, startY, dx, dy, duration);
	}

	/** computeScrollOffset */
	public boolean c() {
		return scroller.computeScrollOffset();
	}

	/** getCurrX */
	public int b() {
		return scroller.getCurrX();
	}

	/** isFinished */
	public boolean a() {
		return scroller.isFinished();
	}
}
