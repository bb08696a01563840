// Stand-in for MIUI's System UI app (com.android.systemui), which the module's hooks look up:
// the class only, with no members.
package com.android.systemui.statusbar;

public class Icons {
}
