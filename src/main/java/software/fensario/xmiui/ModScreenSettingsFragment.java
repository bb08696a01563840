/*
 * Screen settings: while the screen is started, each preference change is matched by key or key
 * prefix and turned into an apply broadcast. The broadcast carries the current value of every
 * setting in that key's group, so one message holds the whole group. Dim-layer and round-corner
 * keys go to the SystemUI action, the three lockscreen and dim-ratio options go together to the
 * screen action, and handy mode size goes to SystemUI with its enable flag. Matched keys toast
 * "applied", and unmatched keys toast "apply or reboot".
 */
package software.fensario.xmiui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class ModScreenSettingsFragment extends SettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getPreferenceManager().setSharedPreferencesMode(Context.MODE_WORLD_READABLE);
        addPreferencesFromResource(R.xml.pref_screen);

        updateSummaries(getPreferenceScreen());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        int res = R.string.applied;

        if (key.equals("pref_cat_systemui_dim_layer_enable")) {
            Intent i = new Intent("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
            i.putExtra("dim_enabled", sharedPreferences.getBoolean(key, false));
            sendBroadcast(i);
        }
        else if (key.equals("pref_cat_systemui_dim_layer_color")) {
            Intent i = new Intent("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
            i.putExtra("dim_color", sharedPreferences.getInt(key, 0));
            sendBroadcast(i);
        }
        else if (key.equals("pref_cat_systemui_dim_layer_power")) {
            Intent i = new Intent("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
            i.putExtra("dim_power", sharedPreferences.getInt(key, 0));
            sendBroadcast(i);
        }
        else if (key.startsWith("pref_cat_systemui_round_screen_corners")) {
            Intent i = new Intent("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");

            i.putExtra("round_screen_corners", 1);
            i.putExtra("enable", sharedPreferences.getBoolean("pref_cat_systemui_round_screen_corners", false));
            i.putExtra("radius", sharedPreferences.getInt("pref_cat_systemui_round_screen_corners_radius", 80));
            sendBroadcast(i);
        }
        else if (key.startsWith("pref_cat_screen_lockscreen_off_timeout") || key.startsWith("pref_cat_screen_lockscreen_dim_ratio") || key.startsWith("pref_cat_screen_dim_ratio")) {
            Intent i = new Intent("software.fensario.xmiui.MOD_SCREEN_APPLY");
            i.putExtra("lockscreen_off_timeout_enable", sharedPreferences.getBoolean("pref_cat_screen_lockscreen_off_timeout_enable", false));
            i.putExtra("lockscreen_dim_ratio_enable", sharedPreferences.getBoolean("pref_cat_screen_lockscreen_dim_ratio_enable", false));
            i.putExtra("screen_dim_ratio_enable", sharedPreferences.getBoolean("pref_cat_screen_dim_ratio_enable", false));
            i.putExtra("lockscreen_off_timeout", sharedPreferences.getInt("pref_cat_screen_lockscreen_off_timeout", 20));
            i.putExtra("lockscreen_dim_ratio", sharedPreferences.getInt("pref_cat_screen_lockscreen_dim_ratio", 20));
            i.putExtra("screen_dim_ratio", sharedPreferences.getInt("pref_cat_screen_dim_ratio", 20));
            sendBroadcast(i);
        }
        else if (key.startsWith("pref_cat_screen_handy_mode_size")) {
            Intent i = new Intent("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
            i.putExtra("handy_mode_size", sharedPreferences.getInt("pref_cat_screen_handy_mode_size", 45));
            i.putExtra("handy_mode_size_enabled", sharedPreferences.getBoolean("pref_cat_screen_handy_mode_size_enable", false));
            sendBroadcast(i);
        }
        else {
            // Only keys matched by none of the branches above get this message.
            res = R.string.need_apply_or_reboot;
        }

        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so broadcasts are sent only while started.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
