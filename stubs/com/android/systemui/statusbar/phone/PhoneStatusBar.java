// Stand-in for MIUI's System UI app (com.android.systemui), which the module's hooks look up:
// the status bar, with the members its creation hook reads.
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

import com.android.systemui.statusbar.BaseStatusBar;

public class PhoneStatusBar extends BaseStatusBar {
	protected Context mContext;
	protected Object mBatteryController;
	protected Handler mHandler = new Handler();
	protected WindowManager mWindowManager;

	public PhoneStatusBar(Context context) {
		mContext = context;
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/** Builds the status bar's views; the hooks take over once it returns. */
	protected void makeStatusBarView() {
	}
}
