/*
 * Runs the module through ExampleHost as the Xposed framework would, then checks effects a test
 * can read: system properties set by the telecom hooks, static panel flags in ModVolume, and
 * InputMethodService's fullscreen result. Every test sets its preferences and the MIUI version
 * property before loadModule, because initZygote reads both. The static flags and the SDK level
 * are set by reflection, so each test fixes the state it depends on.
 */
package software.fensario.xmiui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.SystemProperties;

import de.robv.android.xposed.ExampleHost;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HooksTest {
    @Test
    public void eachPackageStartsItsHookClassWithTheSettingsAppsPrefs() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        // Written to the settings app's default preferences file (package + "_preferences"), which
        // XSharedPreferences opens; commit makes the file exist before the module loads.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_WORLD_READABLE).edit()
                .putBoolean("pref_cat_contacts_rising_ringer_volume", true)
                .putInt("pref_cat_contacts_rising_ringer_volume_time", 10)
                .putStringSet("pref_cat_volume_panels", new HashSet<>(Arrays.asList("ringer", "media")))
                .commit();
        // Must come before loadModule, because initZygote reads the MIUI version once.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V7");
        Object module = ExampleHost.loadModule();

        ExampleHost.loadPackage(module, "com.android.server.telecom");
        // Loading telecom publishes the stored ringer settings as system properties, which this
        // test reads back.
        assertEquals("true", SystemProperties.get("sys.isrrv"));
        assertEquals("500", SystemProperties.get("sys.ivd"));

        ExampleHost.loadPackage(module, "com.android.systemui");
        // The stored set {"ringer", "media"} turns on those two flags; "alarm" is not in the set
        // and stays false.
        assertTrue(XposedHelpers.getStaticBooleanField(ModVolume.class, "ringerPanel"));
        assertTrue(XposedHelpers.getStaticBooleanField(ModVolume.class, "mediaPanel"));
        assertFalse(XposedHelpers.getStaticBooleanField(ModVolume.class, "alarmPanel"));
    }

    @Test
    public void onKitKatMiui7sVolumePanelsAreHookedInTheSystemProcess() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_WORLD_READABLE).edit()
                .putStringSet("pref_cat_volume_panels", new HashSet<>(Arrays.asList("alarm"))).commit();
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V7");
        // The flag starts at false, so the assertions show which package load set it.
        ReflectionHelpers.setStaticField(ModVolume.class, "alarmPanel", false);
        // With MIUI 7 and SDK 19, xMIUI hooks the volume panel in "android" instead of SystemUI,
        // so the SystemUI load leaves the flag false.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        // A fresh module for each load makes initZygote read the preferences again.
        ExampleHost.loadPackage(ExampleHost.loadModule(), "com.android.systemui");
        assertFalse(XposedHelpers.getStaticBooleanField(ModVolume.class, "alarmPanel"));
        ExampleHost.loadPackage(ExampleHost.loadModule(), "android");
        assertTrue(XposedHelpers.getStaticBooleanField(ModVolume.class, "alarmPanel"));
    }

    @Test
    @Config(qualifiers = "land")
    public void inputMethodHookKeepsTheKeyboardOutOfFullscreen() throws Throwable {
        // These properties are read when onShowInputRequested runs, not when the module loads, so
        // changing them later in the test still takes effect.
        ShadowSystemProperties.override("sys.mcvk", "0");
        ShadowSystemProperties.override("sys.dfk", "true");
        ExampleHost.loadModule();
        InputMethodService ime = Robolectric.setupService(InputMethodService.class);
        Method evaluate = InputMethodService.class.getMethod("onEvaluateFullscreenMode");
        assertTrue(ime.onEvaluateFullscreenMode());

        // callHookedMethod runs the method with its hooks; after this call the hooked fullscreen
        // check returns false.
        XposedBridge.callHookedMethod(InputMethodService.class.getMethod("onShowInputRequested", int.class, boolean.class), ime, 0, false);
        assertEquals(false, XposedBridge.callHookedMethod(evaluate, ime));

        // a cursor key mode that is no number still lets the fullscreen setting be read
        ShadowSystemProperties.override("sys.mcvk", "");
        ShadowSystemProperties.override("sys.dfk", "false");
        // Here the empty sys.mcvk is no number, yet sys.dfk = false is still read and fullscreen
        // stays true.
        XposedBridge.callHookedMethod(InputMethodService.class.getMethod("onShowInputRequested", int.class, boolean.class), ime, 0, false);
        assertEquals(true, XposedBridge.callHookedMethod(evaluate, ime));
    }
}
