// Stand-in for MIUI's System UI app (com.android.systemui), which the module's hooks look up:
// the ticker's icon view, a plain ImageView.
package com.android.systemui.statusbar;

import android.content.Context;
import android.widget.ImageView;

public class AnimatedImageView extends ImageView {
	public AnimatedImageView(Context context) {
		super(context);
	}
}
