/*
 * Builds a settings screen that maps the menu, home, back and sensor keys' single tap, double tap
 * and long press to actions, and relays each stored change to other components as a
 * MOD_HWKEYS_APPLY broadcast. onCreate loads the preferences from XML and makes this screen their
 * change listener. Choosing action value "14" first opens a launcher-app picker. The picked
 * component travels through the shared selectedComponent field from the row click handler to the
 * dialog's dismiss listener. That listener stores the value and a matching "_component_name"
 * entry. The shared-preference listener is active only between onStart and onStop.
 */
package software.fensario.xmiui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

public class ModHwKeysSettingsFragment extends SettingsActivity {

    /**
     * Each action preference is assigned in onCreate by casting findPreference, so every key must
     * exist in pref_hwkeys as a ListPreference or onCreate throws.
     */
    ListPreference menuSingleTapPref;
    ListPreference menuDoubleTapPref;
    ListPreference menuLongPressPref;

    ListPreference homeSingleTapPref;
    ListPreference homeDoubleTapPref;
    ListPreference homeLongPressPref;

    ListPreference backSingleTapPref;
    ListPreference backDoubleTapPref;
    ListPreference backLongPressPref;

    ListPreference sensorSingleTapPref;
    ListPreference sensorDoubleTapPref;
    ListPreference sensorLongPressPref;

    private AlertDialog appPickerDialog;
    /**
     * Carries the picked "package/activity" string from AppListAdapter.onClick to the dismiss
     * listener; an empty value means nothing was picked.
     */
    private String selectedComponent = "";

    public void showAppPicker(final ListPreference pref)
    {
        PackageManager pm = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activityList = pm.queryIntentActivities(mainIntent, 0);
        AppEntry[] entries = new AppEntry[activityList.size()];
        // Cleared here so a pick left over from an earlier dialog cannot be stored for this
        // preference.
        selectedComponent = "";
        for (int pos = 0; pos < activityList.size(); pos++)
        {
            ResolveInfo appInfo = activityList.get(pos);
            String label = appInfo.loadLabel(pm).toString();
            Drawable icon = appInfo.loadIcon(pm);
            // Builds a "package/activity" string, for example "com.example/com.example.Main",
            // which is later stored as the component name.
            String componentName = appInfo.activityInfo.packageName+"/"+appInfo.activityInfo.name ;
            entries[pos] = new AppEntry(componentName, label, icon);
        }
        // Sorts by AppEntry.compareTo, which compares labels only.
        Arrays.sort(entries);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_apps_title));
        ListAdapter adapter = new AppListAdapter(this, entries);
        // Passing no click listener leaves row clicks to AppListAdapter.onClick, which records the
        // pick and dismisses the dialog itself.
        builder.setAdapter(adapter, null);
        builder.setNegativeButton(android.R.string.no, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Cancelling with the negative button or tapping outside the dialog leaves
                // selectedComponent empty, so nothing is stored and the previous action stays.
                if (TextUtils.isEmpty(selectedComponent))
                {
                    return;
                }
                // setValue persists "14" directly without calling onPreferenceChange, so the
                // picker is not reopened. The component name is then committed under the
                // preference key plus "_component_name", and each write reaches
                // onSharedPreferenceChanged.
                pref.setValue("14");
                String prefKey = pref.getKey();
                prefs.edit().putString(prefKey + "_component_name", selectedComponent).commit();
                // Reset so that the next choice of "14" opens the picker again instead of passing
                // straight through onPreferenceChange.
                selectedComponent = "";
                updateSummary(pref);
            }
        });
        appPickerDialog = builder.create();
        appPickerDialog.show();
        ListView list = appPickerDialog.getListView();
        if (list != null)
        {
            // Rows draw their own gradient divider, so the list's built-in separators are removed.
            list.setDivider(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before addPreferencesFromResource so the preference file is opened with
        // world-readable mode.
        getPreferenceManager().setSharedPreferencesMode(MODE_WORLD_READABLE);

        addPreferencesFromResource(R.xml.pref_hwkeys);

        menuSingleTapPref = (ListPreference) findPreference("pref_cat_keys_menu_singletap_action");
        menuSingleTapPref.setOnPreferenceChangeListener(this);
        menuDoubleTapPref = (ListPreference) findPreference("pref_cat_keys_menu_doubletap_action");
        menuDoubleTapPref.setOnPreferenceChangeListener(this);
        menuLongPressPref = (ListPreference) findPreference("pref_cat_keys_menu_longpress_action");
        menuLongPressPref.setOnPreferenceChangeListener(this);

        homeSingleTapPref = (ListPreference) findPreference("pref_cat_keys_home_singletap_action");
        homeSingleTapPref.setOnPreferenceChangeListener(this);
        homeDoubleTapPref = (ListPreference) findPreference("pref_cat_keys_home_doubletap_action");
        homeDoubleTapPref.setOnPreferenceChangeListener(this);
        homeLongPressPref = (ListPreference) findPreference("pref_cat_keys_home_longpress_action");
        homeLongPressPref.setOnPreferenceChangeListener(this);

        backSingleTapPref = (ListPreference) findPreference("pref_cat_keys_back_singletap_action");
        backSingleTapPref.setOnPreferenceChangeListener(this);
        backDoubleTapPref = (ListPreference) findPreference("pref_cat_keys_back_doubletap_action");
        backDoubleTapPref.setOnPreferenceChangeListener(this);
        backLongPressPref = (ListPreference) findPreference("pref_cat_keys_back_longpress_action");
        backLongPressPref.setOnPreferenceChangeListener(this);

        sensorSingleTapPref = (ListPreference) findPreference("pref_cat_keys_sensor_singletap_action");
        sensorSingleTapPref.setOnPreferenceChangeListener(this);
        sensorDoubleTapPref = (ListPreference) findPreference("pref_cat_keys_sensor_doubletap_action");
        sensorDoubleTapPref.setOnPreferenceChangeListener(this);
        sensorLongPressPref = (ListPreference) findPreference("pref_cat_keys_sensor_longpress_action");
        sensorLongPressPref.setOnPreferenceChangeListener(this);

        // On KitKat the action at index 13 is removed from the menu/home/back key lists
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            String[] keyList = {
                    "pref_cat_keys_back_singletap_action",
                    "pref_cat_keys_back_doubletap_action",
                    "pref_cat_keys_back_longpress_action",
                    "pref_cat_keys_home_singletap_action",
                    "pref_cat_keys_home_doubletap_action",
                    "pref_cat_keys_home_longpress_action",
                    "pref_cat_keys_menu_singletap_action",
                    "pref_cat_keys_menu_doubletap_action",
                    "pref_cat_keys_menu_longpress_action",
            };
            Resources resources = getResources();
            String[] allEntries = resources.getStringArray(R.array.keys_actions_ent);
            String[] allValues = resources.getStringArray(R.array.keys_actions_val);
            // Both arrays are sized from the entries array, and the loop reads allValues at the
            // same index, so the values array must be at least as long as the entries array.
            String[] trimmedEntries = new String[allEntries.length - 1];
            String[] trimmedValues = new String[allEntries.length - 1];
            // k trails i by one after index 13, so each later entry moves down one slot while its
            // value string stays the same, and stored values keep their meaning.
            for (int i = 0, k = 0; i < allEntries.length; i++) {
                if (i != 13) {
                    trimmedEntries[k] = allEntries[i];
                    trimmedValues[k] = allValues[i];
                    k++;
                }
            }
            for (String key : keyList) {
                ListPreference target = (ListPreference) findPreference(key);
                target.setEntries(trimmedEntries);
                target.setEntryValues(trimmedValues);
            }
        }
        updateSummaries(getPreferenceScreen());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Value "14" needs a launcher component picked before it is stored
        if (newValue.equals("14") && TextUtils.isEmpty(selectedComponent))
        {
            showAppPicker((ListPreference) preference);
            return false;
        }

        return super.onPreferenceChange(preference, newValue);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        // Clicks on preferences without a key, or with any key other than the apply button's, are
        // ignored. True is still returned for them, so they count as handled.
        String key = preference.getKey();
        if (!TextUtils.isEmpty(key))
        {
            if (key.equals("pref_cat_keys_apply"))
            {
                Intent apply = new Intent();
                apply.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
                apply.putExtra("restart", true);
                // Asks for a system UI restart with "restart" set to true, then closes every
                // activity in this task.
                sendBroadcast(apply);
                finishAffinity();
            }
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Matched keys keep the "applied" toast. The navigation bar mode and any unmatched key
        // switch it to need_apply_or_reboot.
        int message = R.string.applied;
        // Action keys and their "_component_name" companions contain one of these four prefixes,
        // so they land here. For "pref_cat_keys_menu_singletap_action_component_name", "enable" is
        // absent, so the component string is read with getString.
        if (key.contains("pref_cat_keys_menu") || key.contains("pref_cat_keys_home") ||
                key.contains("pref_cat_keys_back") || key.contains("pref_cat_keys_sensor") ||
                key.contains("key_enable"))
        {
            Intent apply = new Intent("software.fensario.xmiui.MOD_HWKEYS_APPLY");
            apply.putExtra("key", key);

            if (key.contains("enable") || key.contains("disable"))
                apply.putExtra("val", sharedPreferences.getBoolean(key, false));
            else
                apply.putExtra("val", sharedPreferences.getString(key, "0"));

            sendBroadcast(apply);
        }
        else if (key.equals("pref_cat_keys_doubletap_timeout"))
        {
            Intent apply = new Intent("software.fensario.xmiui.MOD_HWKEYS_APPLY");
            apply.putExtra("key", key);
            // Read as an int with a default of 300.
            apply.putExtra("val", sharedPreferences.getInt(key, 300));
            sendBroadcast(apply);
        }
        else if (key.equals("pref_cat_keys_switch_track_by_vol_keys") || key.equals("pref_cat_settings_swap_volume_keys") ||
                key.equals("pref_cat_settings_allow_recents_during_incall") || key.equals("pref_cat_settings_turn_on_flashlight_by_power_key"))
        {
            Intent apply = new Intent("software.fensario.xmiui.MOD_HWKEYS_APPLY");
            apply.putExtra("key", key);
            apply.putExtra("val", sharedPreferences.getBoolean(key, false));
            sendBroadcast(apply);
        }
        else if (key.equals("pref_cat_settings_move_cursor_by_vol_keys_type"))
        {
            Intent apply = new Intent("software.fensario.xmiui.MOD_HWKEYS_APPLY");
            apply.putExtra("key", key);
            // The list stores its value as a string, so it is parsed here. A non-numeric stored
            // value would throw NumberFormatException.
            apply.putExtra("val", Integer.valueOf(sharedPreferences.getString(key, "0")));
            sendBroadcast(apply);
        }
        else if(key.equals("pref_cat_settings_show_naviagation_bar_mode")) {
            Intent apply = new Intent("software.fensario.xmiui.MOD_HWKEYS_APPLY");
            // Unlike the other branches, this broadcast carries no "key" extra. The mode rides
            // under its own extra name.
            apply.putExtra("show_navigation_bar_mode", Integer.valueOf(sharedPreferences.getString(key, "0")));
            sendBroadcast(apply);
            message = R.string.need_apply_or_reboot;
        }
        else if (key.endsWith("_action") || key.equals("pref_cat_keys_answer_icoming_call")
                ||  key.equals("pref_cat_keys_decline_icoming_call") || key.equals("pref_cat_keys_silence_icoming_call_ringer"))
        {
            Intent apply = new Intent("software.fensario.xmiui.MOD_HWKEYS_APPLY");
            // The three incoming-call keys send their own key with a parsed int. Any other
            // "_action" key sends its companion "_component_name" key and string instead.
            if(key.equals("pref_cat_keys_answer_icoming_call")
                    ||  key.equals("pref_cat_keys_decline_icoming_call") || key.equals("pref_cat_keys_silence_icoming_call_ringer")) {
                apply.putExtra("key", key);
                apply.putExtra("val", Integer.valueOf(sharedPreferences.getString(key, "0")));
            }
            else {
                apply.putExtra("key", key + "_component_name");
                apply.putExtra("val", sharedPreferences.getString(key + "_component_name", ""));
            }
            sendBroadcast(apply);
        }else
            message = R.string.need_apply_or_reboot;
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Registered only while started, so changes made while this screen is stopped produce no
        // broadcast or toast from here.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Shows launcher apps as rows with icon and label and turns a row tap into a selection for the
     * open picker dialog.
     */
    public class AppListAdapter extends ArrayAdapter implements View.OnClickListener
    {
        AppEntry[] entries;
        LayoutInflater inflater;
        Drawable dividerDrawable;
        int dividerSize;

        public AppListAdapter(Context context, AppEntry[] entries)
        {
            super(context, R.layout.apps_checklist_item, entries);
            this.entries = entries;
            this.inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            // The first and last colours have a zero alpha byte, so the line fades out toward both
            // ends.
            this.dividerDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0x404040, 0xC6C6C6C6, 0x404040});
            // Thickness is worked out from 0.67 dp through MiuiUtils.dpToPx.
            this.dividerSize = MiuiUtils.dpToPx(context, 0.67F);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            if (view == null)
            {
                view = inflater.inflate(R.layout.apps_checklist_item, parent, false);
                // The click listener and divider are set once, when a row is inflated, and stay
                // with the view as it is recycled.
                view.setOnClickListener(this);
                ImageView divider = (ImageView) view.findViewById(R.id.divider);
                divider.setImageDrawable(dividerDrawable);
            }

            // Set on every bind because a recycled view may still carry the position of the row it
            // showed before.
            view.setTag(position);

            ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
            TextView title = (TextView) view.findViewById(android.R.id.title);
            CheckBox checkbox = (CheckBox) view.findViewById(android.R.id.checkbox);

            // The shared row layout includes a checkbox, which the single-choice picker hides.
            checkbox.setVisibility(View.GONE);
            icon.setImageDrawable(entries[position].icon);
            title.setText(entries[position].label);
            return view;
        }

        @Override
        public void onClick(View view)
        {
            // The tag holds the row position, which indexes entries in the same sorted order the
            // adapter displays.
            int position = (Integer) view.getTag();

            selectedComponent = entries[position].componentName;

            // Dismissing triggers the dismiss listener in showAppPicker, which stores the
            // selection.
            appPickerDialog.dismiss();
        }
    }

    public class AppEntry implements Comparable
    {
        String componentName;
        String label;
        Drawable icon;

        public AppEntry(String componentName, String label, Drawable icon)
        {
            this.componentName = componentName;
            this.label = label;
            this.icon = icon;
        }

        /**
         * String.compareTo is case-sensitive, so for example "Zoom" sorts before "camera" because
         * uppercase letters have lower code points.
         */
        public int compareByLabel(AppEntry another)
        {
            return label.compareTo(another.label);
        }

        @Override
        public int compareTo(Object object)
        {
            // Any object that is not an AppEntry causes a ClassCastException.
            return compareByLabel((AppEntry) object);
        }
    }
}
