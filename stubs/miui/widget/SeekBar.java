// Stand-in for the ROM's SDK: its SeekBar is a plain Android SeekBar here.
package miui.widget;

import android.content.Context;

public class SeekBar extends android.widget.SeekBar {
	public SeekBar(Context context) {
		super(context);
	}
}
