// Stand-in for the support library's GestureDetectorCompat (obfuscated names kept): hands the
// events on to android.view.GestureDetector.
package a.a.a.a;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class a_2 {
	private final GestureDetector detector;

	public a_2(Context context, GestureDetector.OnGestureListener listener) {
		detector = new GestureDetector(context, listener);
	}

	/** onTouchEvent */
	public boolean a(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
