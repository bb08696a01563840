/*
 * Power-related settings screen: while it is started, each preference change is either broadcast
 * at once to the SystemUI apply action or reported as needing a reboot. Dim colour and dim power
 * each send their single int value. Any key with the round-corners prefix sends both current
 * corner values together with round_screen_corners set to 1. The toast says "applied" for these
 * and "need reboot" for every other key.
 */
package software.fensario.xmiui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class ModPowerSettingsFragment extends SettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getPreferenceManager().setSharedPreferencesMode(Context.MODE_WORLD_READABLE);
        addPreferencesFromResource(R.xml.pref_power);

        updateSummaries(getPreferenceScreen());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Clicks are consumed without action.
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        int res = R.string.applied;

        if (key.equals("pref_cat_systemui_dim_layer_color")) {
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
        else {
            res = R.string.need_reboot;
        }

        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so changes are handled only while started.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
