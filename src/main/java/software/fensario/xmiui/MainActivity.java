package software.fensario.xmiui;

import android.os.Bundle;

/**
 * The start screen: each entry opens a settings screen, Help or About by its intent, and the
 * language list sets the locale that xMIUIApp applies when the app starts.
 */
public class MainActivity extends SettingsActivity {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_main);

        // Summaries are filled once from the stored values; later changes reach them through the
        // change listener.
        updateSummaries(getPreferenceScreen());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so it is never registered twice.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
