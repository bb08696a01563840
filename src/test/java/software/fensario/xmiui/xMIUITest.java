/*
 * Checks how the module starts and how the app applies its language. The host's loadModule must
 * create xMIUI, which records the ROM version from the property and its own package path.
 * ModPreferences then reads a value that the settings screen stored.
 */
package software.fensario.xmiui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import de.robv.android.xposed.ExampleHost;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class xMIUITest {
    @Test
    public void moduleStartsFromXposedInitAndReadsTheSettings() throws Throwable {
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V7");
        Object module = ExampleHost.loadModule();
        assertEquals(xMIUI.class, module.getClass());
        // The property "V7" is read as the number 7.
        assertEquals(7, xMIUI.miuiVersion);
        assertEquals(RuntimeEnvironment.getApplication().getPackageCodePath(), xMIUI.modulePath);

        MainActivity settings = Robolectric.setupActivity(MainActivity.class);
        // The value goes through the settings screen's own preferences, so ModPreferences must
        // read the same file.
        settings.getPreferenceScreen().getSharedPreferences().edit().putString("language", "en").commit();
        xMIUI.ModPreferences prefs = new xMIUI.ModPreferences();
        assertEquals("en", prefs.getString("language", "default"));
    }

    @Test
    public void appAppliesTheChosenLanguageAtStart() {
        Locale before = Locale.getDefault();
        xMIUIApp app = (xMIUIApp) RuntimeEnvironment.getApplication();
        // The file name is the package name plus "_preferences", the same file the settings screen
        // writes.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_WORLD_READABLE);
        prefs.edit().putString("language", "zh").commit();
        // Robolectric created the app before the test ran, so onCreate is run again once the
        // language is stored.
        app.onCreate();
        assertEquals("zh", Locale.getDefault().getLanguage());
        // The default locale is shared by the whole process, so it is put back for the tests that
        // follow.
        Locale.setDefault(before);
    }
}
