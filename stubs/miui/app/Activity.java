// Stand-in for the ROM's SDK: its Activity is a plain Android Activity here.
package miui.app;

public class Activity extends android.app.Activity {
}
