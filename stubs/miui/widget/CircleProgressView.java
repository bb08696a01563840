// Stand-in for the ROM's SDK: its round progress view is a plain ProgressBar here.
package miui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircleProgressView extends ProgressBar {
	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgressResource(int resId) {
		setProgressDrawable(getContext().getDrawable(resId));
	}
}
