/*
 * Lock-screen settings screen that turns preference edits into broadcasts for other parts of the
 * program, and lets the user pick, configure and place an app widget for the lock screen. The
 * widget picker is filled from the installed widget providers. Choosing one allocates and binds a
 * widget id through an AppWidgetHost, going through the provider's configure activity and
 * onActivityResult when it has one. A shared slider listener draws a live preview of the widget's
 * size and margins. onSharedPreferenceChanged maps each key to an intent on one of three APPLY
 * actions and shows a toast, and runs only between onStart and onStop.
 */
package software.fensario.xmiui;

import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

import software.fensario.preference.IconListPreference;
import software.fensario.preference.SliderPreference;

/**
 * Relies on the inherited prefs and the listener methods of SettingsActivity, and registers itself
 * as the change listener for the picker, the time-pin box and the shared preferences.
 */
public class ModKeyguardSettingsFragment extends SettingsActivity {
    /**
     * Entry 0 is the "none" choice, and entry i + 1 maps to widgetProviders index i.
     * onPreferenceChange depends on this offset.
     */
    IconListPreference widgetPicker;
    /**
     * The order must stay the same as the picker entries built in onCreate, because
     * onPreferenceChange looks providers up by picker index minus one.
     */
    List<AppWidgetProviderInfo> widgetProviders;

    /**
     * Flattened component name of a widget whose configure activity is running. onPreferenceChange
     * sets it and onActivityResult writes it into the picker once configuration succeeds.
     */
    String selectedWidgetName;
    /**
     * Source of the widget ids stored under pref_cat_keyguard_widget_id.
     */
    AppWidgetHost appWidgetHost;
    AppWidgetManager appWidgetManager;
    Method bindAppWidgetIdMethod = null;

    /**
     * All five sliders share sliderListener, which tells them apart by object identity.
     */
    SliderPreference widthPreference, heightPreference;
    ListPreference gravityPreference;
    SliderPreference topMarginPreference, leftMarginPreference, rightMarginPreference;
    Preference hideWhenNotificationsPreference;

    CheckBoxPreference timePinPreference;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without an Intent is ignored entirely, so the picker keeps its previous value
        // and the allocated id is not stored.
        if (data == null) return;
        switch (requestCode) {
            // Request code 1 is the one passed to startActivityForResult for the widget configure
            // activity.
            case 1: {
                if (resultCode != RESULT_CANCELED) {
                    // onPreferenceChange returned false for this selection, so the value is
                    // written only here, after configuration finished.
                    widgetPicker.setValue(selectedWidgetName);
                    widgetPicker.getDialog().dismiss();
                    int appWidgetId = data.getIntExtra("appWidgetId", -1);
                    // The configure activity hands back the id it was started with. It defaults to
                    // -1, the same value used for "no widget".
                    prefs.edit().putInt("pref_cat_keyguard_widget_id", appWidgetId).commit();
                    updateSummary(widgetPicker);
                    // setValue above may already have fired the listener, but that happened before
                    // the new id was committed. This call re-sends the widget settings so the
                    // broadcast carries the new id.
                    onSharedPreferenceChanged(prefs, "pref_cat_keyguard_show_widget");
                }
                break;
            }
        }
    }

    /**
     * Draws a preview of the widget's box and moves it as sliders change. onValueChanged relies on
     * onBindPreview having already set widgetFrame and resources.
     */
    SliderPreference.SliderListener sliderListener = new SliderPreference.SliderListener() {
        FrameLayout widgetFrame;
        Resources resources;

        int widthValue, heightValue, gravityValue;
        LinearLayout parentLayout;

        @Override
        public void onValueChanged(int value, SliderPreference preference) {
            // The cast holds because onBindPreview adds widgetFrame to a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)widgetFrame.getLayoutParams();
            if (preference == widthPreference) {
                // Each slider value is in dp and is converted to pixels before being applied. The
                // frame is then re-laid out with the updated params.
                layoutParams.width = MiuiUtils.dpToPx(resources, value);
            } else if (preference == heightPreference) {
                layoutParams.height = MiuiUtils.dpToPx(resources, value);
            } else if (preference == topMarginPreference) {
                layoutParams.topMargin = MiuiUtils.dpToPx(resources, value);
            } else if (preference == leftMarginPreference) {
                layoutParams.leftMargin = MiuiUtils.dpToPx(resources, value);
            } else if (preference == rightMarginPreference) {
                layoutParams.rightMargin = MiuiUtils.dpToPx(resources, value);
            }
            widgetFrame.setLayoutParams(layoutParams);
        }

        @Override
        public void onBindPreview(LinearLayout layout) {
            parentLayout = layout;

            // These defaults (320, 160, "1", 8, 0, 0, -1, "") match the ones used in
            // onSharedPreferenceChanged, so the preview and the broadcast agree on a fresh
            // install.
            widthValue = prefs.getInt("pref_cat_keyguard_widget_width", 320);
            heightValue = prefs.getInt("pref_cat_keyguard_widget_height", 160);
            // The gravity list stores its value as a string, so it is parsed here. A non-numeric
            // stored value would throw NumberFormatException.
            gravityValue = Integer.parseInt(prefs.getString("pref_cat_keyguard_widget_gravity", "1"));
            int topMarginValue = prefs.getInt("pref_cat_keyguard_widget_margin_top", 8);
            int leftMarginValue = prefs.getInt("pref_cat_keyguard_widget_margin_left", 0);
            int rightMarginValue = prefs.getInt("pref_cat_keyguard_widget_margin_right", 0);
            int appWidgetId = prefs.getInt("pref_cat_keyguard_widget_id", -1);
            String widgetName = prefs.getString("pref_cat_keyguard_show_widget", "");

            resources = getResources();
            // The preview frame is built from the stored widget id and component name, the same
            // values the lock screen receives.
            widgetFrame = new KeyguardMod.LockWidgetView(ModKeyguardSettingsFragment.this, appWidgetId, widgetName);
            GradientDrawable gradientDrawable = new GradientDrawable();
            // The translucent fill and border mark the widget's bounds inside the preview.
            gradientDrawable.setColor(0x20ff0000);
            gradientDrawable.setStroke(2, 0x20000000);
            widgetFrame.setBackground(gradientDrawable);
            layout.addView(widgetFrame);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) widgetFrame.getLayoutParams();
            // Gravity values follow the list: 0 is left, 1 is centered and 2 is right. Any other
            // value leaves the layout's gravity unchanged. The default "1" centers the frame.
            if (gravityValue == 0) {
                layout.setGravity(Gravity.LEFT);
            } else if (gravityValue == 1) {
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
            } else if (gravityValue == 2) {
                layout.setGravity(Gravity.RIGHT);
            }
            // Stored values are converted from dp to pixels. The frame must be added to the layout
            // before this point, otherwise getLayoutParams would not yet be LinearLayout params.
            layoutParams.width = MiuiUtils.dpToPx(resources, widthValue);
            layoutParams.height = MiuiUtils.dpToPx(resources, heightValue);
            layoutParams.topMargin = MiuiUtils.dpToPx(resources, topMarginValue);
            layoutParams.leftMargin = MiuiUtils.dpToPx(resources, leftMarginValue);
            layoutParams.rightMargin = MiuiUtils.dpToPx(resources, rightMarginValue);
            widgetFrame.setLayoutParams(layoutParams);

            // The preview area gets a fixed 340 dp height, whatever the widget height, so margins
            // and overflow stay visible.
            layout.getLayoutParams().height = MiuiUtils.dpToPx(resources, 340.0F);
            layout.setClipChildren(false);
            layout.setClipToPadding(false);
            layout.setBackgroundColor(0x200000ff);

            // let the preview overflow the preference row by disabling clipping on a few ancestors
            layout.getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
                @Override
                public void onWindowAttached() {
                    // The listener removes itself so the ancestor changes happen on the first
                    // attach only.
                    parentLayout.getViewTreeObserver().removeOnWindowAttachListener(this);
                    ViewGroup parent = (ViewGroup)parentLayout.getParent();
                    // Walks up at most three ancestors, stopping early at a null parent. Each one
                    // stops clipping and loses its left and right padding so the preview can use
                    // the full width.
                    for (int i = 0; i < 3 && parent != null; i++, parent = (ViewGroup)parent.getParent()) {
                        parent.setClipChildren(false);
                        parent.setClipToPadding(false);
                        parent.setPadding(0, parent.getPaddingTop(), 0, parent.getPaddingBottom());
                    }
                }
                @Override
                public void onWindowDetached() {
                }
            });

            layout.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The mode must be set before the preference XML is loaded so the shared preferences are
        // opened with it.
        getPreferenceManager().setSharedPreferencesMode(MODE_WORLD_READABLE);
        addPreferencesFromResource(R.xml.pref_keyguard);

        appWidgetManager = AppWidgetManager.getInstance(this);
        // Every widget id allocated in onPreferenceChange comes from this host, which is
        // identified by the number passed here.
        appWidgetHost = new AppWidgetHost(this, 1262836039);
        widgetProviders = appWidgetManager.getInstalledProviders();

        // The reflective lookup may fail on some builds. The exception is only printed and the
        // field stays null.
        try {
            bindAppWidgetIdMethod = appWidgetManager.getClass().getDeclaredMethod("bindAppWidgetId", int.class, ComponentName.class);
        } catch (Exception e) {e.printStackTrace();}

        // Widget picker
        PackageManager pm = getPackageManager();
        // Sized one larger than the provider list to make room for the "none" entry at index 0.
        // For example, 5 providers give 6 entries, and icons[0] stays null.
        CharSequence[] labels = new CharSequence[widgetProviders.size() + 1];
        CharSequence[] values = new CharSequence[widgetProviders.size() + 1];
        Drawable[] icons = new Drawable[widgetProviders.size() + 1];
        labels[0] = getString(R.string.none);
        values[0] = "";
        for (int i = 0; i < widgetProviders.size(); i++) {
            AppWidgetProviderInfo item = widgetProviders.get(i);
            labels[i + 1] = item.label;
            // The value is the flattened provider component. onPreferenceChange turns it back into
            // a ComponentName for binding.
            values[i + 1] = item.provider.flattenToString();
            icons[i + 1] = pm.getDrawable(item.provider.getPackageName(), item.icon, null);
        }
        widgetPicker = (IconListPreference)findPreference("pref_cat_keyguard_show_widget");
        widgetPicker.setEntries(labels);
        widgetPicker.setEntryValues(values);
        widgetPicker.setEntryIcons(icons);
        widgetPicker.setDefaultValue("");
        widgetPicker.setOnPreferenceChangeListener(this);

        widthPreference = (SliderPreference)findPreference("pref_cat_keyguard_widget_width");
        heightPreference = (SliderPreference)findPreference("pref_cat_keyguard_widget_height");
        gravityPreference = (ListPreference)findPreference("pref_cat_keyguard_widget_gravity");
        topMarginPreference = (SliderPreference)findPreference("pref_cat_keyguard_widget_margin_top");
        leftMarginPreference = (SliderPreference)findPreference("pref_cat_keyguard_widget_margin_left");
        rightMarginPreference = (SliderPreference)findPreference("pref_cat_keyguard_widget_margin_right");
        hideWhenNotificationsPreference = findPreference("pref_cat_keyguard_hide_widget_when_notifications_exist");

        widthPreference.setSliderListener(sliderListener);
        heightPreference.setSliderListener(sliderListener);
        topMarginPreference.setSliderListener(sliderListener);
        leftMarginPreference.setSliderListener(sliderListener);
        rightMarginPreference.setSliderListener(sliderListener);
        // With no widget chosen, the placement options are disabled. onSharedPreferenceChanged
        // applies the same rule whenever the widget choice changes.
        if (TextUtils.isEmpty(widgetPicker.getValue())) {
            widthPreference.setEnabled(false);
            heightPreference.setEnabled(false);
            gravityPreference.setEnabled(false);
            hideWhenNotificationsPreference.setEnabled(false);
            topMarginPreference.setEnabled(false);
            leftMarginPreference.setEnabled(false);
            rightMarginPreference.setEnabled(false);
        }

        timePinPreference = (CheckBoxPreference)findPreference("pref_cat_keyguard_time_pin");
        timePinPreference.setOnPreferenceChangeListener(this);

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // The fingerprint preference is removed entirely on devices without fingerprint hardware.
        if (!MiuiUtils.hasFingerprintHardware(getApplicationContext())) {
            preferenceScreen.removePreference(findPreference("pref_cat_keyguard_fingerprint"));
        }
        updateSummaries(getPreferenceScreen());
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        // The return value decides whether the new value is saved: true saves it now, false leaves
        // the old value until the code saves it itself.
        if (preference == widgetPicker) {
            final String selectedWidget = (String) newValue;
            int index = widgetPicker.findIndexOfValue(selectedWidget);
            // Index 0 ("none") and -1 (unknown value) skip binding and fall through to return
            // true. onSharedPreferenceChanged then resets the stored id to -1.
            if (index > 0) {
                selectedWidgetName = selectedWidget;
                // Picker index minus one gives the provider. For example, picking the third entry
                // (index 2) uses widgetProviders.get(1).
                AppWidgetProviderInfo widgetInfo = widgetProviders.get(index - 1);
                // A provider with a configure activity is bound first and then configured.
                // Returning false defers saving the choice until onActivityResult reports success.
                if (widgetInfo.configure != null) {
                    int appWidgetId = appWidgetHost.allocateAppWidgetId();
                    appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, widgetInfo.provider, null);
                    Intent configureWidget = new Intent("android.appwidget.action.APPWIDGET_CONFIGURE");
                    configureWidget.setComponent(widgetInfo.configure);
                    configureWidget.putExtra("appWidgetId", appWidgetId);
                    startActivityForResult(configureWidget, 1);
                    return false;
                } else {
                    int appWidgetId = appWidgetHost.allocateAppWidgetId();
                    ComponentName componentName = ComponentName.unflattenFromString(selectedWidgetName);

                    // A provider without a configure activity is bound right away, with the
                    // keyguard widget category passed as a bind option.
                    Bundle options = new Bundle();
                    options.putInt("appWidgetCategory", AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
                    appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, componentName, options);
                    appWidgetManager.getAppWidgetInfo(appWidgetId);

                    // The id is committed before returning true, so the listener call fired by
                    // saving the picker value broadcasts the new id. The id-only change itself is
                    // handled quietly by onSharedPreferenceChanged.
                    prefs.edit().putInt("pref_cat_keyguard_widget_id", appWidgetId).commit();
                    return true;
                }
            }
        } else if (preference == timePinPreference) {
            // The warning appears only when the box is being switched on. Switching it off falls
            // through to return true and is saved directly.
            if (!prefs.getBoolean("pref_cat_keyguard_time_pin", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.warning);
                builder.setMessage(Html.fromHtml(getString(R.string.pref_cat_keyguard_time_pin_warning)));
                builder.setNegativeButton(android.R.string.cancel, null);
                // Tapping OK writes the preference and checks the box. The listener then
                // broadcasts time_pin.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("pref_cat_keyguard_time_pin", true).commit();
                        timePinPreference.setChecked(true);
                    }
                });
                builder.create().show();
                return false; // user must tap OK to enable this mod
            }
        }

        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        // Only the apply entry acts here. It asks the receiver to restart and closes all of this
        // task's activities.
        if (!TextUtils.isEmpty(key) && key.equals("pref_cat_keyguard_apply")) {
            Intent restartIntent = new Intent();
            restartIntent.setAction("software.fensario.xmiui.MOD_KEYGUARD_APPLY");
            restartIntent.putExtra("restart", true);
            sendBroadcast(restartIntent);
            finishAffinity();
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The parent class handles the change before the key-specific broadcasts below.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Keys handled below keep the "applied" toast. Unhandled keys reach the final branch and
        // ask the user to apply or reboot instead.
        int messageId = R.string.applied;

        if (key.equals("pref_cat_keyguard_show_next_alarm")) { // keyguard
            Intent intent = new Intent("software.fensario.xmiui.MOD_KEYGUARD_APPLY");
            intent.putExtra("show_next_alarm", sharedPreferences.getBoolean(key, false));
            sendBroadcast(intent);
        } else if (key.equals("pref_cat_keyguard_show_statusbar_clock")) { // systemui
            Intent intent = new Intent("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
            intent.putExtra("keyguard_show_statusbar_clock", sharedPreferences.getBoolean(key, false));
            sendBroadcast(intent);

        } else if (key.equals("pref_cat_keyguard_show_widget") ||
                key.equals("pref_cat_keyguard_widget_width") ||
                key.equals("pref_cat_keyguard_widget_height") ||
                key.equals("pref_cat_keyguard_widget_gravity") ||
                key.equals("pref_cat_keyguard_widget_margin_top") ||
                key.equals("pref_cat_keyguard_widget_margin_left") ||
                key.equals("pref_cat_keyguard_widget_margin_right")) {

            // An empty widget choice resets the stored id to -1. That commit re-enters this method
            // with the widget_id key and returns without a toast.
            if (TextUtils.isEmpty(sharedPreferences.getString("pref_cat_keyguard_show_widget", ""))) {
                this.prefs.edit().putInt("pref_cat_keyguard_widget_id", -1).commit();

                widthPreference.setEnabled(false);
                heightPreference.setEnabled(false);
                gravityPreference.setEnabled(false);
                hideWhenNotificationsPreference.setEnabled(false);
                topMarginPreference.setEnabled(false);
                leftMarginPreference.setEnabled(false);
                rightMarginPreference.setEnabled(false);
            } else {
                widthPreference.setEnabled(true);
                heightPreference.setEnabled(true);
                gravityPreference.setEnabled(true);
                hideWhenNotificationsPreference.setEnabled(true);
                topMarginPreference.setEnabled(true);
                leftMarginPreference.setEnabled(true);
                rightMarginPreference.setEnabled(true);
            }

            // Every widget key sends the full widget state, not just the changed value, so the
            // receiver always gets a consistent set.
            Intent intent = new Intent("software.fensario.xmiui.MOD_KEYGUARD_APPLY");
            intent.putExtra("show_widget", sharedPreferences.getString("pref_cat_keyguard_show_widget", ""));
            intent.putExtra("widget_id", sharedPreferences.getInt("pref_cat_keyguard_widget_id", -1));
            intent.putExtra("widget_width", sharedPreferences.getInt("pref_cat_keyguard_widget_width", 320));
            intent.putExtra("widget_height", sharedPreferences.getInt("pref_cat_keyguard_widget_height", 160));
            intent.putExtra("widget_gravity", Integer.parseInt(sharedPreferences.getString("pref_cat_keyguard_widget_gravity", "1")));
            intent.putExtra("widget_margin_top", sharedPreferences.getInt("pref_cat_keyguard_widget_margin_top", 8));
            intent.putExtra("widget_margin_left", sharedPreferences.getInt("pref_cat_keyguard_widget_margin_left", 0));
            intent.putExtra("widget_margin_right", sharedPreferences.getInt("pref_cat_keyguard_widget_margin_right", 0));
            sendBroadcast(intent);

        } else if (key.equals("pref_cat_keyguard_widget_id")) {
            // don't show toast
            return;
        } else if (key.equals("pref_cat_keyguard_time_pin")) {
            Intent intent = new Intent("software.fensario.xmiui.MOD_KEYGUARD_APPLY");
            intent.putExtra("time_pin", sharedPreferences.getBoolean("pref_cat_keyguard_time_pin", false));
            sendBroadcast(intent);

        } else if (key.equals("pref_cat_keyguard_back_longpress_to_unlock")) { // hwkeys
            Intent intent = new Intent("software.fensario.xmiui.MOD_HWKEYS_APPLY");
            intent.putExtra("key", key);
            intent.putExtra("val", sharedPreferences.getBoolean(key, false));
            sendBroadcast(intent);
        } else if (key.equals("pref_cat_keyguard_back_longpress_to_unlock_delay")) {
            Intent intent = new Intent("software.fensario.xmiui.MOD_HWKEYS_APPLY");
            intent.putExtra("key", key);
            // The delay defaults to 5 when it has never been set.
            intent.putExtra("val", sharedPreferences.getInt(key, 5));
            sendBroadcast(intent);

        } else if (key.equals("pref_cat_keyguard_hide_notifications_details")) { // systemui
            Intent intent = new Intent("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
            intent.putExtra("hide_keyguard_notifications_details", sharedPreferences.getBoolean(key, false));
            sendBroadcast(intent);

        } else if (key.equals("pref_cat_keyguard_swipe_to_dismiss_notifications")) { // keyguard
            Intent intent = new Intent("software.fensario.xmiui.MOD_KEYGUARD_APPLY");
            intent.putExtra("swipe_to_dismiss_notifications", sharedPreferences.getBoolean(key, false));
            // The dismiss mode is read from a separate list key and sent alongside the switch. A
            // change to the mode key alone is not matched here and falls to the final branch.
            intent.putExtra("mode", Integer.valueOf(sharedPreferences.getString("pref_cat_keyguard_swipe_to_dismiss_notifications_mode", "0")));
            sendBroadcast(intent);

        } else if (key.equals("pref_cat_keyguard_enable_google_smartlock")) { // keyguard
            Intent intent = new Intent("software.fensario.xmiui.MOD_KEYGUARD_APPLY");
            intent.putExtra("enable_google_smartlock", sharedPreferences.getBoolean(key, false));
            sendBroadcast(intent);
        } else if (key.equals("pref_cat_keyguard_shuffle_pin")) {
            Intent intent = new Intent("software.fensario.xmiui.MOD_KEYGUARD_APPLY");
            intent.putExtra("shuffle_pin", sharedPreferences.getBoolean(key, false));
            sendBroadcast(intent);
        } else if (key.equals("pref_cat_keyguard_hide_widget_when_notifications_exist")) {
            Intent intent = new Intent("software.fensario.xmiui.MOD_KEYGUARD_APPLY");
            intent.putExtra("hide_widget_when_notifications_exist", sharedPreferences.getBoolean(key, false));
            sendBroadcast(intent);

        } else if (key.equals("pref_cat_keyguard_disable_power_menu_on_lock_screen")) { // hwkeys
            Intent intent = new Intent("software.fensario.xmiui.MOD_HWKEYS_APPLY");
            intent.putExtra("key", key);
            intent.putExtra("val", sharedPreferences.getBoolean(key, false));
            sendBroadcast(intent);

        } else if (key.equals("pref_cat_keyguard_lock_phone_immediately")) { // keyguard
            Intent intent = new Intent("software.fensario.xmiui.MOD_KEYGUARD_APPLY");
            intent.putExtra("lock_phone_immediately", sharedPreferences.getBoolean(key, false));
            sendBroadcast(intent);
        } else if (key.equals("pref_cat_keyguard_hide_standard_clock")) {
            Intent intent = new Intent("software.fensario.xmiui.MOD_KEYGUARD_APPLY");
            intent.putExtra("hide_standard_clock", sharedPreferences.getBoolean(key, false));
            sendBroadcast(intent);

        } else if (key.equals("pref_cat_keyguard_fingerprint_unlock_mode")) {
            Intent intent = new Intent("software.fensario.xmiui.MOD_KEYGUARD_APPLY");
            // The list stores numbers as strings. Integer.valueOf turns "0" into 0 and throws on
            // non-numeric text.
            intent.putExtra("fingerprint_unlock_mode", Integer.valueOf(sharedPreferences.getString(key, "0")));
            sendBroadcast(intent);
        } else if (key.equals("pref_cat_keyguard_fingerprint_unlock_error_vibrate_mode")) {
            Intent intent = new Intent("software.fensario.xmiui.MOD_KEYGUARD_APPLY");
            intent.putExtra("fingerprint_unlock_error_vibrate_mode", Integer.valueOf(sharedPreferences.getString(key, "0")));
            sendBroadcast(intent);
        } else if (key.equals("pref_cat_keyguard_fingerprint_unlock_success_vibrate_mode")) {
            Intent intent = new Intent("software.fensario.xmiui.MOD_KEYGUARD_APPLY");
            intent.putExtra("fingerprint_unlock_success_vibrate_mode", Integer.valueOf(sharedPreferences.getString(key, "0")));
            sendBroadcast(intent);
        } else if (key.equals("pref_cat_keyguard_unlock_fingerprint_always")) {
            Intent intent = new Intent("software.fensario.xmiui.MOD_KEYGUARD_APPLY");
            intent.putExtra("fingerprint_unlock_always", sharedPreferences.getBoolean(key, false));
            sendBroadcast(intent);

        } else if (key.equals("pref_cat_keyguard_show_statusbar_carrier")) { // systemui
            Intent intent = new Intent("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
            // Unlike the other switches, the carrier setting defaults to true.
            intent.putExtra("keyguard_show_statusbar_carrier", sharedPreferences.getBoolean(key, true));
            sendBroadcast(intent);

        } else {
            messageId = R.string.need_apply_or_reboot;
        }

        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Broadcasts happen only while the screen is started, so changes made while it is stopped
        // are not sent from here.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
