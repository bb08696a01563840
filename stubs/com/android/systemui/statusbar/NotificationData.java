// Stand-in for MIUI's System UI app (com.android.systemui), which the module's hooks look up:
// the class and its nested Entry, with no members.
package com.android.systemui.statusbar;

public class NotificationData {
	public static class Entry {
	}
}
