// Stand-in for the ROM's SDK: its PreferenceActivity is a plain Android PreferenceActivity here.
package miui.preference;

public class PreferenceActivity extends android.preference.PreferenceActivity {
}
