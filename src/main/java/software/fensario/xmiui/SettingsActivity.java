/*
 * Settings screen that appends the current value of a preference to its summary, as an extra line
 * below whatever description the summary already holds. onCreate stores the localized value label
 * and world-readable SharedPreferences. updateSummaries walks a preference tree to fill every
 * summary, and onSharedPreferenceChanged refreshes a single preference after an edit. The label
 * lives in a static field set in onCreate, so summaries are built correctly only after onCreate
 * has run.
 */
package software.fensario.xmiui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MenuItem;

import miui.preference.PreferenceActivity;

import software.fensario.preference.SliderPreference;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
    /**
     * Set by onCreate and again by initSharedPreferences; the plain-Preference branch of
     * updateSummary does nothing while it is null.
     */
    protected SharedPreferences prefs = null;
    protected PackageManager packageManager;
    
    /**
     * Localized prefix placed before each value; it also marks where an earlier value line starts
     * when that line is stripped, so it must stay the same between calls.
     */
    private static String currentValueLabel;

    /**
     * Picks the value text according to the preference type, then rewrites the summary as the
     * original description plus one line of label and value; preference screens and unhandled
     * types leave the summary untouched.
     */
    @SuppressWarnings("deprecation")
	public void updateSummary(Preference updatedPreference) {
        boolean changed = false;
        String newSummary = "";

        if (updatedPreference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) updatedPreference;
            String value = listPreference.getValue();
            int index = listPreference.findIndexOfValue(value);
            // A value that is not among the entries, or a null value, gives -1, and the summary is
            // left as it is.
            if (index == -1)
                return;

            newSummary = (String) listPreference.getEntries()[index];
            changed = true;

            String key = updatedPreference.getKey();
            if (key.endsWith("_action")) {
                // entry 14 of an action list: append the label of the stored component
                if (index == 14) {
                    // Reads the companion key, for example "x_action" reads
                    // "x_action_component_name"; the label is appended directly after the entry
                    // text with no separator.
                    String cn = prefs.getString(key + "_component_name", "");
                    newSummary += MiuiUtils.getActivityLabel(cn, packageManager);
                }
            }
        } else if (updatedPreference instanceof EditTextPreference) {
            EditTextPreference textPreference = (EditTextPreference) updatedPreference;
            changed = true;
            newSummary = textPreference.getText();
        } else if (updatedPreference instanceof SliderPreference) {
            SliderPreference sliderPreference = (SliderPreference) updatedPreference;
            int value = sliderPreference.getValue();
            int scale = sliderPreference.getScale();
            // Scale 1 shows the raw integer; any other scale shows value/scale with one decimal in
            // the default locale's format, for example value 25 with scale 10 gives "2.5".
            newSummary = scale == 1 ? String.valueOf(value) : String.format("%.1f", (float) value / scale);
            changed = true;
        } else if (updatedPreference instanceof PreferenceScreen) {
            changed = false;
        } else if (updatedPreference instanceof Preference) {
        	// Any error here, such as a null key, is swallowed and the summary stays unchanged.
        	try {
	            String key = updatedPreference.getKey();
	            if (prefs != null) {
		            if (key.equals("pref_cat_launcher_replace_search_component")) {
		                String cn = prefs.getString(key, "");
		                newSummary = MiuiUtils.getActivityLabel(cn, packageManager);
		                changed = true;
		            } else if (key.equals("pref_cat_contacts_quick_dial_2") || key.equals("pref_cat_contacts_quick_dial_3") ||
		            		key.equals("pref_cat_contacts_quick_dial_4") || key.equals("pref_cat_contacts_quick_dial_5") ||
		            		key.equals("pref_cat_contacts_quick_dial_6") || key.equals("pref_cat_contacts_quick_dial_7") ||
		            		key.equals("pref_cat_contacts_quick_dial_8") || key.equals("pref_cat_contacts_quick_dial_9")) {
		            	newSummary = prefs.getString(key, "");
		                changed = true;
		            }
	            }
        	} catch (Throwable t) {
        	}
        }

        if (changed) {
            String oldSummary = (String) updatedPreference.getSummary();
            if (TextUtils.isEmpty(oldSummary))
                oldSummary = " ";

            // Strips the previous value line so repeated updates don't stack, for example
            // "Desc\nLabel 5" becomes "Desc"; an empty summary was turned into " " above, which
            // puts the label line at index 1 on the next call so that it is stripped.
            int idx = oldSummary.indexOf("\n" + SettingsActivity.currentValueLabel);
            if (idx > 0)
                oldSummary = oldSummary.substring(0, idx);

            updatedPreference.setSummary(oldSummary + "\n" + SettingsActivity.currentValueLabel + " " + newSummary);
        }
    }

    /**
     * Depth-first: updates each child, recurses into child groups, then updates the group itself,
     * so every nested group goes through updateSummary twice, once as a child and once at the end
     * of its own call.
     */
    protected void updateSummaries(Preference p) {
        if (p instanceof PreferenceGroup) {
            int count = ((PreferenceGroup) p).getPreferenceCount();
            for (int i = 0; i < count; i++) {
                Preference sub = ((PreferenceGroup) p).getPreference(i);
                updateSummary(sub);
                if (sub instanceof PreferenceGroup) {
                    updateSummaries(sub);
                }
            }
        }
        updateSummary(p);
    }

    /**
     * Takes the preferences from the current preference screen instead of the manager, so a screen
     * must already be set before this is called.
     */
    public void initSharedPreferences() {
        prefs = getPreferenceScreen().getSharedPreferences();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        packageManager = getPackageManager();
        
        setContentView(R.layout.settings);
        // Read once here into the static field that every later summary uses.
        SettingsActivity.currentValueLabel = getString(R.string.pref_current_value);
        PreferenceManager prefsMgr = getPreferenceManager();
        // The mode must be set before getSharedPreferences so the file is opened world-readable,
        // which lets other processes read these settings.
        prefsMgr.setSharedPreferencesMode(Context.MODE_WORLD_READABLE);
        prefs = prefsMgr.getSharedPreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The action-bar home button behaves like Back.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Accepts every change; summaries are refreshed from the SharedPreferences callback
        // instead.
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        try {
            // A key that is not on this screen gives null, which matches no branch of
            // updateSummary and so changes nothing.
            Preference p = findPreference(key);
            updateSummary(p);
        } catch (Exception e) {
        }
    }
}
