/*
 * Settings screen for miscellaneous patches: it loads pref_other, drops the theme-manager fonts
 * entry when MiuiUtils reports version 7, and reacts to preference changes while started. Two keys
 * are broadcast right away as boolean extras, one to the SystemUI apply action and one to the
 * volume apply action. Every change then shows a toast: "applied" only for the silent time picker,
 * and "need reboot" otherwise.
 */
package software.fensario.xmiui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class ModOtherSettingsFragment extends SettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getPreferenceManager().setSharedPreferencesMode(Context.MODE_WORLD_READABLE);
        addPreferencesFromResource(R.xml.pref_other);

        if (MiuiUtils.getMiuiVersion() == 7)
            getPreferenceScreen().removePreference(findPreference("pref_cat_patch_theme_manager_fonts"));

        updateSummaries(getPreferenceScreen());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // Every click is reported as handled, with no action taken here.
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        if (key.equals("pref_cat_patch_theme_manager")) {

        }
        else if (key.equals("pref_cat_patch_theme_manager_fonts")) {

        }

        // Default message for every key, including the screenshots key, which is broadcast but
        // still reports a reboot.
        int res = R.string.need_reboot;

        if (key.equals("pref_cat_other_save_screenshots_to_pictures")) {
            Intent i = new Intent("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
            i.putExtra("save_screenshots_to_pictures", sharedPreferences.getBoolean(key, false));
            sendBroadcast(i);

            res = R.string.need_reboot;
        }
        else if (key.equals("pref_cat_other_silent_timepicker")) {
            Intent i = new Intent("software.fensario.xmiui.MOD_VOLUME_APPLY");
            i.putExtra("silent_timepicker", sharedPreferences.getBoolean(key, false));
            sendBroadcast(i);

            res = R.string.applied;
        }

        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener lives only between onStart and onStop.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
