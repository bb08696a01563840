/*
 * Installs resource replacements and method hooks into the com.android.settings package.
 * initPackageResources makes the secure-lock timeout arrays read from the plain lock-timeout
 * arrays. initHooks hooks fragment and preference callbacks to set the toggles grid column count,
 * show the notification volume section, add a separate notification volume slider, and add a
 * security category when a preference asks for it. Most hooks call prefs.reloadPrefs() before
 * reading, so the values come from each call rather than from install time. The settingsFragment
 * field links two hooks: SecuritySettings.onResume stores it and the int-returning
 * SecuritySettings hook later reads it.
 */
package software.fensario.xmiui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XResForwarder;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.GridView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ModSettings {
    /**
     * Column count last read by the toggles hook, with 3 as the default; it is overwritten on
     * every onViewCreated call.
     */
    private static int columnCount;
    /**
     * Written by the smart lock hook on each call, from the pref of the same meaning.
     */
    private static boolean smartLockEnabled;
    /**
     * Set by the SecuritySettings.onResume before-hook. It stays null until the first onResume,
     * and while it is null the smart lock hook adds nothing.
     */
    private static PreferenceFragment settingsFragment;
    /**
     * Ends the current process when it gets the apply action with a "restart" extra. The apply
     * action without that extra only logs.
     */
    private static BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("software.fensario.xmiui.MOD_SETTINGS_APPLY")) {
                XposedBridge.log("ACTION_MOD_SETTINGS_APPLY: ");
                if (intent.hasExtra("restart")) {
                    XposedBridge.log("  restarting Settings");
                    // Exit the process; fall back to sending SIGKILL to ourselves
                    try {
                        // System.exit normally does not return. The catch handles a Throwable
                        // raised in its place by logging it and sending SIGKILL to this process's
                        // own pid.
                        System.exit(0);
                    } catch (Throwable t) {
                        XposedBridge.log(t);
                        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
                    }
                    XposedBridge.log("\n");
                }
            }
        }
    };
    private static int hookCount = 0;

    /**
     * Runs at resource-init time for the settings package, separately from initHooks.
     */
    protected static void initPackageResources(final xMIUI.ModPreferences prefs,
                                         final XC_InitPackageResources.InitPackageResourcesParam resparam) {
        XposedBridge.log("xMIUI: ModSettings->initResources()");
        prefs.reloadPrefs();

        int lock_screen_secure_after_timeout_entries_id = resparam.res.getIdentifier("lock_screen_secure_after_timeout_entries",
                "array", "com.android.settings");
        int lock_screen_secure_after_timeout_values_id = resparam.res.getIdentifier("lock_screen_secure_after_timeout_values",
                "array", "com.android.settings");
        int lock_after_timeout_entries_id = resparam.res.getIdentifier("lock_after_timeout_entries",
                "array", "com.android.settings");
        int lock_after_timeout_values_id = resparam.res.getIdentifier("lock_after_timeout_values",
                "array", "com.android.settings");
        // getIdentifier returns 0 for a missing resource, so nothing is replaced unless all four
        // arrays exist. This keeps entries and values replaced as a pair, so labels and values
        // stay matched.
        if (lock_screen_secure_after_timeout_entries_id > 0 && lock_screen_secure_after_timeout_values_id > 0 &&
                lock_after_timeout_entries_id > 0 && lock_after_timeout_values_id > 0) {
            // XResForwarder makes every lookup of the secure array id return the content of the
            // lock_after_timeout array instead.
            resparam.res.setReplacement(lock_screen_secure_after_timeout_entries_id,
                    new XResForwarder(resparam.res, lock_after_timeout_entries_id));
            resparam.res.setReplacement(lock_screen_secure_after_timeout_values_id,
                    new XResForwarder(resparam.res, lock_after_timeout_values_id));
        }
    }
    protected static void initHooks(final xMIUI.ModPreferences prefs,
                                    final XC_LoadPackage.LoadPackageParam lpparam) {
        XposedBridge.log("xMIUI: ModSettings->init()");
        prefs.reloadPrefs();

        // These three lookups are outside any try. If a class is missing, findClass throws and
        // initHooks stops before any hook below is installed.
        Class<?> MiuiSettingsClass = XposedHelpers.findClass("com.android.settings.MiuiSettings", lpparam.classLoader);
        Class<?> MiuiSettingsReceiverClass = XposedHelpers.findClass("com.android.settings.MiuiSettingsReceiver", lpparam.classLoader);
        Class<?> TogglePositionFragmentClass = XposedHelpers.findClass("com.android.settings.TogglePositionFragment", lpparam.classLoader);

        // Number of columns in Toggles Settings
        try {
            // After the fragment builds its view, args[0] is that root view. The grid is found by
            // its "dragGridView" id in the settings package. Example: a pref value of 4 gives
            // setNumColumns(4). With no stored value, 3 columns are used.
            XposedHelpers.findAndHookMethod(TogglePositionFragmentClass, "onViewCreated", new Object[]{View.class, Bundle.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    prefs.reloadPrefs();
                    columnCount = prefs.getInt("pref_cat_systemui_toggles_panel_columns", 3);
                    View view = (View) param.args[0];
                    Context context = view.getContext();
                    Resources res = context.getResources();
                    int gridViewId = res.getIdentifier("dragGridView", "id", "com.android.settings");
                    GridView mGridView = (GridView) view.findViewById(gridViewId);
                    // findViewById returns null when the layout has no such grid, so the column
                    // change is skipped then.
                    if (mGridView != null) {
                        mGridView.setNumColumns(columnCount);
                    }
                }
            }});

        } catch (Throwable t) {
            XposedBridge.log(t);
        }

        // Volume panel (volume bars and separate notification channel)
        try {
            Class<?> RingerVolumeFragmentClass = XposedHelpers.findClass("com.android.settings.sound.RingerVolumeFragment", lpparam.classLoader);
            // The section is only made visible when the pref is on. With the pref off the view is
            // left as the host built it.
            XposedHelpers.findAndHookMethod(RingerVolumeFragmentClass, "onViewCreated", new Object[]{View.class, Bundle.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    prefs.reloadPrefs();
                    if (prefs.getBoolean("pref_cat_volume_unlink_notification", false)) {
                        View view = (View) param.args[0];
                        Resources mResources = view.getResources();
                        // A fully qualified "package:type/name" string is used, so the type and
                        // package arguments are passed as null.
                        final View view_notification_section = view.findViewById(mResources.getIdentifier("com.android.settings:id/notification_section", null, null));

                        if (view_notification_section != null) {
                            // Unhide Notification category
                            view_notification_section.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }});
        } catch (Throwable t) {
        }

        try {
            // This is the dialog-preference form of the same section. Each form is hooked in its
            // own try, so if one class is absent the other hooks are still installed.
            Class<?> RingerVolumePreferenceClass = XposedHelpers.findClass("com.android.settings.RingerVolumePreference", lpparam.classLoader);
            XposedHelpers.findAndHookMethod(RingerVolumePreferenceClass, "onBindDialogView", new Object[]{View.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(final MethodHookParam param) {
                    prefs.reloadPrefs();
                    if (prefs.getBoolean("pref_cat_volume_unlink_notification", false)) {

                        View view = (View) param.args[0];
                        Resources mResources = view.getResources();
                        final View view_notification_section = view.findViewById(mResources.getIdentifier("com.android.settings:id/notification_section", null, null));

                        if (view_notification_section != null) {
                            // Unhide Notification category
                            view_notification_section.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }});
        } catch (Throwable t) {
        }

        try {
            Class<?> MiuiSoundSettingsClass = XposedHelpers.findClass("com.android.settings.MiuiSoundSettings", lpparam.classLoader);
            Class<?> VolumeSeekBarPreferenceClass = XposedHelpers.findClass("com.android.settings.sound.VolumeSeekBarPreference", lpparam.classLoader);
            final Constructor<?> VolumeSeekBarPreferenceCtor = XposedHelpers.findConstructorExact(VolumeSeekBarPreferenceClass, Context.class);

            // Searches for the host's preference-adding method by signature rather than by name:
            // either (String, int) or (String, int, int).
            java.lang.reflect.Method[] methods = MiuiSoundSettingsClass.getDeclaredMethods();
            final java.lang.reflect.Method addPreferenceMethod;
            final java.lang.reflect.Method addPreferenceWithIconMethod;
            java.lang.reflect.Method foundAddPreference, foundAddPreferenceWithIcon;
            foundAddPreference = foundAddPreferenceWithIcon = null;
            // The loop breaks at the first method that matches either signature. At most one of
            // the two found fields is then non-null, and which one depends on the order
            // getDeclaredMethods returns.
            for (java.lang.reflect.Method method : methods) {
                Class<?>[] paramTypes = method.getParameterTypes();
                if (paramTypes.length == 2 && paramTypes[0] == String.class && paramTypes[1] == int.class) { // mAddPreference(String key, int stream)
                    // setAccessible lets a non-public method be invoked later through reflection.
                    method.setAccessible(true);
                    foundAddPreference = method;
                    break;
                }
                if (paramTypes.length == 3 && paramTypes[0] == String.class && paramTypes[1] == int.class && paramTypes[2] == int.class) { // mAddPreference(String key, int stream, int iconResId)
                    method.setAccessible(true);
                    foundAddPreferenceWithIcon = method;
                    break;
                }
            }
            // Copied into final locals so the anonymous hook below can capture them.
            addPreferenceMethod = foundAddPreference;
            addPreferenceWithIconMethod = foundAddPreferenceWithIcon;
            // With neither signature found, onCreate is not hooked and no slider is added.
            if (addPreferenceMethod == null && addPreferenceWithIconMethod == null) {
                XposedBridge.log("  Error! Both methods not exist!");
                XposedBridge.log("\n");
            } else {
                // Hooked after onCreate, so the stock preferences, including ring_volume, are
                // already on the screen.
                XposedHelpers.findAndHookMethod(MiuiSoundSettingsClass, "onCreate", new Object[]{Bundle.class, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        prefs.reloadPrefs();
                        boolean mUnlinkNotification = prefs.getBoolean("pref_cat_volume_unlink_notification", false);

                        // Add a separate notification volume slider right after the ring volume
                        if (mUnlinkNotification) {
                            try {
                                PreferenceFragment f = (PreferenceFragment) param.thisObject;
                                // If ring_volume is absent, mRingVol is null. The next line then
                                // throws, and the catch below logs it.
                                Preference mRingVol = f.findPreference("ring_volume");
                                Context mUIContext = mRingVol.getContext();
                                Preference mNotificationVol = (Preference) VolumeSeekBarPreferenceCtor.newInstance(mUIContext);
                                mNotificationVol.setKey("notification_volume");
                                // The module's own context is used because R.drawable and R.string
                                // ids belong to this module, not to the settings package.
                                Context moduleContext = MiuiUtils.getModuleContext(mUIContext);
                                Resources res = moduleContext.getResources();
                                Drawable mNotificationIcon = res.getDrawable(R.drawable.ic_audio_notification);
                                mNotificationVol.setTitle(res.getString(R.string.notification_volume));

                                // Gives each top-level preference a consecutive order and reserves
                                // the slot right after ring_volume for the slider. Example: [a,
                                // ring_volume, b] gives a=0, ring_volume=1, slider=2, b=3. A
                                // ring_volume nested inside a category is not seen here, so the
                                // slider's order is left unset.
                                int shift = 0;
                                PreferenceScreen prefScreen = f.getPreferenceScreen();
                                for (int i = 0; i < prefScreen.getPreferenceCount(); i++) {
                                    Preference pref = prefScreen.getPreference(i);
                                    String k = pref.getKey();
                                    pref.setOrder(shift++);
                                    if (k != null && k.equals("ring_volume")) {
                                        mNotificationVol.setOrder(shift++);
                                    }
                                }
                                // Added only after the orders are assigned, so it appears in the
                                // reserved slot.
                                prefScreen.addPreference(mNotificationVol);

                                // Registers the new key with the host's own method for stream 5,
                                // the notification stream, so the host treats it like its other
                                // volume rows.
                                if (addPreferenceMethod != null) {
                                    // mAddPreference(key, AudioManager.STREAM_NOTIFICATION(5))
                                    addPreferenceMethod.invoke(param.thisObject, "notification_volume", AudioManager.STREAM_NOTIFICATION);
                                } else if (addPreferenceWithIconMethod != null) {
                                    // mAddPreference(key, AudioManager.STREAM_NOTIFICATION(5), icon)
                                    int ringVolumeIconId = mUIContext.getResources().getIdentifier("com.android.settings:drawable/ring_volume_icon", null, null);
                                    addPreferenceWithIconMethod.invoke(param.thisObject, "notification_volume", AudioManager.STREAM_NOTIFICATION, ringVolumeIconId);
                                }
                                // The module's notification icon is applied last, after the host
                                // method has run on the preference.
                                mNotificationVol.setIcon(mNotificationIcon);
                            } catch (Throwable t) {
                                XposedBridge.log(t);
                            }
                        }
                    }
                }});
            }
        } catch (Throwable t) {
        }

        // Errors in this block are logged, unlike the volume blocks, which discard them silently.
        try {
            // The smart lock hooks are installed only on API 21 and up, and only when
            // xMIUI.miuiVersion is 8.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && xMIUI.miuiVersion == 8)) {
                // "Enable smart lock" setting
                Class<?> SecuritySettingsClass = XposedHelpers.findClass("com.android.settings.SecuritySettings", lpparam.classLoader);
                Class<?> LockPatternUtilsClass = XposedHelpers.findClass("com.android.internal.widget.LockPatternUtils", lpparam.classLoader);

                // Finds every SecuritySettings method with the exact parameters (Context,
                // LockPatternUtils) and an int return type. All of them get the same callback.
                Method[] methods = XposedHelpers.findMethodsByExactParameters(SecuritySettingsClass, int.class, Context.class, LockPatternUtilsClass);

                if (methods.length > 0) {
                    XC_MethodHook canAppendByMiui = new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(final MethodHookParam param) {
                            prefs.reloadPrefs();
                            smartLockEnabled = prefs.getBoolean("pref_cat_keyguard_enable_google_smartlock", false);

                            // Both conditions are needed: the pref must be on, and onResume must
                            // already have stored a fragment.
                            if (smartLockEnabled && settingsFragment != null) {
                                PreferenceScreen root = settingsFragment.getPreferenceScreen();

                                // The category is added only when no "security_category" key
                                // exists, so repeated calls never add a second one.
                                Preference securityCategory = root.findPreference("security_category");
                                if (securityCategory == null) {
                                    Activity activity = settingsFragment.getActivity();
                                    PreferenceCategory category = new PreferenceCategory(activity);
                                    category.setKey("security_category");
                                    // The stock title string is used when the settings package has
                                    // it. Otherwise getIdentifier returns 0 and a literal title is
                                    // used.
                                    int title_res_id = activity.getResources().getIdentifier("security_settings_title", "string", "com.android.settings");
                                    if (title_res_id > 0) { // stock string
                                        category.setTitle(title_res_id);
                                    } else {
                                        category.setTitle("Security");
                                    }
                                    root.addPreference(category);
                                }
                            }
                        }
                    };
                    // Each matching method is hooked, so any overload of that shape triggers the
                    // category check.
                    for (int i=0; i<methods.length; i++) {
                        XposedBridge.hookMethod(methods[i], canAppendByMiui);
                    }
                } else {
                    XposedBridge.log("  Error! Can't find right method...");
                }

                // Installed even when no int-returning method was found. It runs before the
                // original onResume, so settingsFragment is already set when the host's resume
                // logic runs.
                XposedHelpers.findAndHookMethod(SecuritySettingsClass, "onResume", new Object[]{
                        new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                settingsFragment = (PreferenceFragment) param.thisObject;
                            }
                        }
                });

            }
        } catch (Throwable t) {
            XposedBridge.log(t);
        }

        // Logs a blank separator line once initHooks finishes; an earlier findClass failure skips
        // this.
        XposedBridge.log("\n");
    }
}
