// Stand-in for the ROM's SDK: its sliding switch is a plain compound button here.
package miui.widget;

import android.content.Context;
import android.widget.CompoundButton;

public class SlidingButton extends CompoundButton {
	public SlidingButton(Context context) {
		super(context);
	}

	public void animateToggle() {
		toggle();
	}
}
