/*
 * Drives the launcher settings screen: it loads the preference XML, wires four sliders to a live
 * preview of one workspace cell, and opens two app-picker dialogs from preference clicks. Both
 * dialogs list launchable activities as "package/activity" strings sorted by label, and both
 * render them through one adapter. That adapter either toggles check marks in an array it shares
 * with the dialog, or records a single choice and dismisses the dialog. Selections are written
 * with commit() to the shared prefs. While the screen is started, every changed key outside the
 * "pref_cat_launcher_icon_" prefix shows a toast, and the badge fix is also broadcast at once.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import software.fensario.preference.SliderPreference;

public class ModLauncherSettingsFragment extends SettingsActivity {
    /**
     * Held as a field because the adapter's row click in single-choice mode must dismiss the
     * dialog that hosts it.
     */
    private AlertDialog appDialog;
    /**
     * Carries the single-choice result from the adapter's click to the dismiss listener; an empty
     * string means no app was picked, so a dismiss without a pick writes nothing.
     */
    private String selectedAppComponent = "";
    private Preference replaceSearchPreference;

    private SliderPreference iconSizeSlider, cellWidthSlider, cellHeightSlider, iconTextSizeSlider;

    /**
     * Keeps the last known cell width and height so that moving one cell slider resizes the
     * preview without losing the other dimension; icon and text size are read only at bind time
     * and are not tracked afterwards.
     */
    SliderPreference.SliderListener sliderChangeListener = new SliderPreference.SliderListener() {
        WorkspacePreview preview;

        boolean showLabels, multiline;
        int iconSize, cellWidth, cellHeight, textSize;

        @Override
        public void onValueChanged(int value, SliderPreference preference) {
            // Sliders are told apart by identity against the fields set in onCreate. Example: with
            // cellHeight 90, moving the width slider to 84 stores 84 and calls setCellSize(84,
            // 90).
            if (preference == iconSizeSlider)
                preview.setIconSize(value);
            else if (preference == cellWidthSlider)
                preview.setCellSize(cellWidth = value, cellHeight);
            else if (preference == cellHeightSlider)
                preview.setCellSize(cellWidth, cellHeight = value);
            else if (preference == iconTextSizeSlider)
                preview.setTextSize(value);
        }

        @Override
        public void onBindPreview(LinearLayout previewContainer) {
            // These defaults are used only when a key has never been stored.
            iconSize = prefs.getInt("pref_cat_launcher_workspace_icon_size", 60);
            cellWidth = prefs.getInt("pref_cat_launcher_workspace_cell_width", 78);
            cellHeight = prefs.getInt("pref_cat_launcher_workspace_cell_height", 90);
            textSize = prefs.getInt("pref_cat_launcher_workspace_icon_text_size", 12);
            multiline = prefs.getBoolean("pref_cat_launcher_multiline_icons_labels", false);
            showLabels = prefs.getBoolean("pref_cat_launcher_workspace_show_icons_labels", true);

            // The preview must exist before onValueChanged runs, because that method dereferences
            // it without a null check.
            preview = new WorkspacePreview(previewContainer);

            // With labels off the label view is GONE, and the later text-size and multiline calls
            // then change only an invisible view.
            if (!showLabels)
                preview.labelView.setVisibility(View.GONE);

            // These setters run after the constructor, which is what gives the icon and the
            // container the layout params they resize.
            preview.setIconSize(iconSize);
            preview.setCellSize(cellWidth, cellHeight);
            preview.setTextSize(textSize);
            preview.setMultiline(multiline);
        }
    };

    /**
     * Builds one bordered cell: an icon anchored top-centre and a label anchored bottom-centre,
     * both inside a FrameLayout that is added to the slider's preview container.
     */
    class WorkspacePreview {
        FrameLayout container = new FrameLayout(ModLauncherSettingsFragment.this);
        TextView labelView;
        ImageView iconView;
        Resources resources;

        public WorkspacePreview(LinearLayout previewContainer) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.TRANSPARENT);
            // The 2-pixel black stroke outlines the cell so its chosen width and height are
            // visible on screen.
            drawable.setStroke(2, Color.BLACK);
            container.setBackground(drawable);

            resources = getResources();

            int padding = MiuiUtils.dpToPx(resources, 4f);

            iconView = new ImageView(ModLauncherSettingsFragment.this);
            iconView.setImageResource(R.drawable.logo);
            iconView.setPadding(padding, padding, padding, 0);

            // setIconSize later reuses this same params object, which getLayoutParams returns once
            // addView has attached it.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            container.addView(iconView, params);

            labelView = new TextView(ModLauncherSettingsFragment.this);
            labelView.setText("Sample application");
            labelView.setPadding(MiuiUtils.dpToPx(resources, 5f), 0, MiuiUtils.dpToPx(resources, 5f), MiuiUtils.dpToPx(resources, 4f));
            labelView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            labelView.setGravity(Gravity.CENTER_VERTICAL);
            labelView.setSingleLine();

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            container.addView(labelView, params);

            previewContainer.addView(container);
            // The preview area gets a fixed 120 dp height whatever cell size is chosen.
            previewContainer.getLayoutParams().height = MiuiUtils.dpToPx(resources, 120f);
            previewContainer.setVisibility(LinearLayout.VISIBLE);
        }


        /**
         * Width and height get the same converted size, so the icon stays square; getLayoutParams
         * is non-null only because the constructor already added the view to the container.
         */
        void setIconSize(int size) {
            ViewGroup.LayoutParams params = iconView.getLayoutParams();
            params.width = params.height = MiuiUtils.dpToPx(resources, size);
            iconView.setLayoutParams(params);
        }

        /**
         * Resizes the outer FrameLayout, whose params exist only after the constructor has added
         * it to the preview container; both values are in dp and are converted to pixels here.
         */
        void setCellSize(int width, int height) {
            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.width = MiuiUtils.dpToPx(resources, width);
            params.height = MiuiUtils.dpToPx(resources, height);
            container.setLayoutParams(params);
        }

        /**
         * Multiline lets the label wrap and centres every line; single-line returns to a one-line
         * label with the marquee ellipsis set in the constructor, centred only vertically.
         */
        void setMultiline(boolean multiline) {
            if (multiline) {
                labelView.setSingleLine(false);
                labelView.setGravity(Gravity.CENTER);
            }
            else {
                labelView.setSingleLine(true);
                labelView.setGravity(Gravity.CENTER_VERTICAL);
            }
        }

        void setTextSize(int size) {
            // The slider value is applied in dip units, not sp, so the system font scale does not
            // enlarge it.
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
    }

    /**
     * One launchable activity as shown in a picker row; checked is the mutable selection flag that
     * the adapter toggles and the OK handler reads.
     */
    public class AppInfo implements Comparable {
        Drawable icon;
        String component, label;
        boolean checked = false;

        public AppInfo(String  component, String label, Drawable icon, boolean checked) {
            this.component = component;
            this.label = label;
            this.icon = icon;
            this.checked = checked;
        }

        /**
         * Uses plain String.compareTo, so the order is by UTF-16 code units and case-sensitive:
         * "Zebra" sorts before "apple".
         */
        public int compareByLabel(AppInfo app) {
            return label.compareTo(app.label);
        }

        @Override
        public int compareTo(Object o) {
            return compareByLabel((AppInfo)o);
        }

        @Override
        public boolean equals(Object o) {
            // equal to a String holding the same component name
            if (o != null && o instanceof String)
                return component.equals(o);

            return false;
        }
    }

    /**
     * Shows every launcher activity with a check box, pre-checked from the stored hidden list, and
     * rewrites that list only when OK is pressed.
     */
    public void showHiddenAppsDialog() {
        final PackageManager pm = getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
        final AppInfo[] appInfos = new AppInfo[list.size()];
        // The stored format is component strings each followed by ";", for example
        // "com.a/com.a.Main;com.b/com.b.Main;".
        String hiddenAppsPref = prefs.getString("pref_cat_launcher_hidden_apps", "");
        ArrayList<String> hiddenApps = new ArrayList<>();

        // split drops the trailing empty piece, and the emptiness check also skips empty pieces
        // from doubled separators such as ";;".
        if (!TextUtils.isEmpty(hiddenAppsPref)) {
            String[] hiddenAppsArray = hiddenAppsPref.split(";");
            for (int i2 = 0; i2 < hiddenAppsArray.length; i2++)
                if (!TextUtils.isEmpty(hiddenAppsArray[i2]))
                    hiddenApps.add(hiddenAppsArray[i2]);
        }

        for (int i2 = 0; i2 < list.size(); ++i2) {
            ResolveInfo ri = list.get(i2);
            String label = ri.loadLabel(pm).toString();
            Drawable icon = ri.loadIcon(pm);
            String componentName = ri.activityInfo.packageName + "/" + ri.activityInfo.name;
            // Matching is by the exact "package/activity" string, the same form the OK handler
            // writes.
            boolean hidden = hiddenApps.contains(componentName);

            appInfos[i2] = new AppInfo(componentName, label, icon, hidden);
        }

        // Sorted in place; the adapter and the OK handler share this array, so the check states
        // toggled in rows are what OK reads back.
        Arrays.sort(appInfos);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_apps_title));
        builder.setAdapter(new AppChecklistAdapter(this, appInfos, true), null);
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                StringBuilder sb = new StringBuilder(256);

                // Only activities in the current query can be written, so a stored entry whose
                // activity no longer appears is dropped on save; with nothing checked, an empty
                // string is stored.
                for (int i = 0; i < appInfos.length; ++i) {
                    if (appInfos[i].checked) {
                        sb.append(appInfos[i].component);
                        sb.append(";");
                    }
                }

                // commit writes synchronously; while the screen is started, the change also
                // reaches onSharedPreferenceChanged.
                prefs.edit().putString("pref_cat_launcher_hidden_apps", sb.toString()).commit();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // The dialog list's divider is removed because each row draws its own divider image.
        ListView lv = dialog.getListView();
        if (lv != null)
            lv.setDivider(null);
    }

    /**
     * Single-choice picker: tapping a row stores its component in selectedAppComponent and
     * dismisses the dialog, and the dismiss listener saves it under the given preference's key.
     */
    public void showSearchComponentDialog(final Preference preference) {
        final PackageManager pm = getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
        ArrayList<AppInfo> appInfos = new ArrayList<>();

        // Reset before the dialog is shown so a value left from an earlier dialog cannot be saved
        // by this one.
        selectedAppComponent = "";

        for (int i2 = 0; i2 < list.size(); ++i2) {
            ResolveInfo ri = list.get(i2);
            String label = ri.loadLabel(pm).toString();
            Drawable icon = ri.loadIcon(pm);
            String componentName = ri.activityInfo.packageName + "/" + ri.activityInfo.name;

            appInfos.add(new AppInfo(componentName, label, icon, false));
        }

        AppInfo[] appInfoArray = appInfos.toArray(new AppInfo[appInfos.size()]);

        Arrays.sort(appInfoArray);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_apps_title));
        builder.setAdapter(new AppChecklistAdapter(this, appInfoArray, false), null);
        builder.setNegativeButton(android.R.string.no, null);
        // Saving happens on dismiss rather than in the row click, so a pick, a cancel and the back
        // key all end here; cancel and back leave selectedAppComponent empty and write nothing.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!TextUtils.isEmpty(selectedAppComponent)) {
                    String key = preference.getKey();
                    prefs.edit().putString(key, selectedAppComponent).commit();
                    selectedAppComponent = "";
                    updateSummary(preference);
                }
            }
        });

        // Stored in the field before show so the adapter's click handler can dismiss this dialog.
        appDialog = builder.create();
        appDialog.show();
        ListView lv = appDialog.getListView();
        if (lv != null)
            lv.setDivider(null);
    }

    /**
     * Serves both pickers: checkable mode toggles AppInfo.checked in the shared array, and
     * non-checkable mode records one component and closes appDialog.
     */
    public class AppChecklistAdapter extends ArrayAdapter implements View.OnClickListener {
        LayoutInflater inflater;
        AppInfo[] apps;
        boolean checkable;
        Drawable dividerDrawable;
        int dividerHeight;

        public AppChecklistAdapter(Context context, AppInfo[] apps, boolean checkable) {
            super(context, R.layout.apps_checklist_item, apps);
            this.checkable = checkable;
            this.apps = apps;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // for drawing divider
            dividerDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{ 0x404040, 0xC6C6C6C6, 0x404040 });
            dividerHeight = MiuiUtils.dpToPx(context, 0.67f);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row;

            // The click listener and divider drawable are attached only when a row is inflated and
            // stay on recycled rows, which is why the single listener reads the position from the
            // tag.
            if (convertView == null) {
                row = inflater.inflate(R.layout.apps_checklist_item, parent, false);
                row.setOnClickListener(this);

                ImageView divider = row.findViewById(R.id.divider);
                divider.setImageDrawable(dividerDrawable);
            }
            else
                row = convertView;

            // Re-tagged on every bind because a recycled row may now show a different position.
            row.setTag(position);

            ImageView appIcon = row.findViewById(android.R.id.icon);
            TextView appTitle = row.findViewById(android.R.id.title);
            CheckBox appCheckBox = row.findViewById(android.R.id.checkbox);

            appIcon.setImageDrawable(apps[position].icon);
            appTitle.setText(apps[position].label);

            // In single-choice mode the check box is hidden again on every bind, including on
            // recycled rows.
            if (checkable)
                appCheckBox.setChecked(apps[position].checked);
            else
                appCheckBox.setVisibility(View.GONE);

            return row;
        }

        @Override
        public void onClick(View row) {
            // The tag is the Integer boxed in getView, unboxed here.
            int position = (int) row.getTag();

            if (checkable) {
                CheckBox appCheckBox = row.findViewById(android.R.id.checkbox);
                // Toggles the model first and then mirrors it to the visible check box, so the
                // state survives row recycling.
                apps[position].checked = !apps[position].checked;
                appCheckBox.setChecked(apps[position].checked);
            }
            else {
                selectedAppComponent = apps[position].component;
                appDialog.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before addPreferencesFromResource, which creates the screen's preferences through
        // this manager.
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_WORLD_READABLE);
        addPreferencesFromResource(R.xml.pref_mihome);

        iconSizeSlider = (SliderPreference) findPreference("pref_cat_launcher_workspace_icon_size");
        cellWidthSlider = (SliderPreference) findPreference("pref_cat_launcher_workspace_cell_width");
        cellHeightSlider = (SliderPreference) findPreference("pref_cat_launcher_workspace_cell_height");
        iconTextSizeSlider = (SliderPreference) findPreference("pref_cat_launcher_workspace_icon_text_size");

        // The listener must be attached after the slider fields are set, since onValueChanged
        // compares against them.
        iconSizeSlider.setSliderListener(sliderChangeListener);
        cellWidthSlider.setSliderListener(sliderChangeListener);
        cellHeightSlider.setSliderListener(sliderChangeListener);
        iconTextSizeSlider.setSliderListener(sliderChangeListener);

        replaceSearchPreference = findPreference("pref_cat_launcher_replace_search_component");

        // Fills summaries for the whole loaded screen once, after the slider fields are set.
        updateSummaries(getPreferenceScreen());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        String key = preference.getKey();

        if (!TextUtils.isEmpty(key)) {
            // The apply entry broadcasts a custom action, then finishes this activity and those
            // below it in the task that share its affinity.
            if (key.equals("pref_cat_launcher_apply")) {
                Intent i = new Intent();
                i.setAction("software.fensario.xmiui.MOD_LAUNCHER_APPLY");
                sendBroadcast(i);
                finishAffinity();
            } else if (key.equals("icons_shadow_settings")) {
                startActivity(new Intent(this, LauncherIconsShadowSettingsFragment.class));
            }
            else if (key.equals("pref_cat_launcher_hidden_apps")) {
                showHiddenAppsDialog();
            }
            else if (key.equals("pref_cat_launcher_replace_search_component")) {
                showSearchComponentDialog(replaceSearchPreference);
            }
        }

        // Every click, matched or not, is reported as handled.
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Keys with the icon_ prefix produce no feedback here; every other key shows the
        // apply-or-reboot toast, and the badge fix is also broadcast at once as a boolean extra.
        if (!key.startsWith("pref_cat_launcher_icon_")) {
            if (key.equals("pref_cat_launcher_fix_badges")) {
                Intent i = new Intent("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
                i.putExtra("fix_badges", sharedPreferences.getBoolean(key, false));
                sendBroadcast(i);
            }

            Toast.makeText(this, R.string.need_apply_or_reboot, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started and removed in onStop, so dialog commits trigger toasts
        // only while this screen is visible.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
