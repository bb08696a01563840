/*
 * Loads the module into the host as the system UI package would and checks the hooks' static
 * fields. It checks first the settings read at load, then the values pushed by the settings
 * screens after the status bar has registered its receiver, then a badge broadcast. Running the
 * hooked makeStatusBarView is what registers that receiver, so it must come before the later
 * changes are made. Two further tests call helpers directly: the rounded corner bitmap and the
 * network speed text.
 */
package software.fensario.xmiui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;

import java.time.Duration;
import java.util.Map;

import com.android.systemui.statusbar.phone.PhoneStatusBar;

import de.robv.android.xposed.ExampleHost;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class SystemUiHooksTest {
    @Test
    public void statusBarTakesTheSettingsAndThenTheirLiveChanges() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        // The settings are written to the module's shared preference file before the load, because
        // the load reads them.
        context.getSharedPreferences("software.fensario.xmiui_preferences", Context.MODE_WORLD_READABLE).edit()
                .putInt("pref_cat_systemui_dim_layer_color", 0x123456)
                .putInt("pref_cat_systemui_dim_layer_power", 255).commit();
        // loadModule creates the module, and loadPackage runs its hooks for the system UI package.
        ExampleHost.loadPackage(ExampleHost.loadModule(), "com.android.systemui");
        // the power becomes the alpha byte, at most 200
        assertEquals(0xC8123456, XposedHelpers.getStaticIntField(SystemUiHooks.class, "dimLayerColor"));

        try {
            // Calls makeStatusBarView through its hook so the hook's added work runs.
            XposedBridge.callHookedMethod(PhoneStatusBar.class.getDeclaredMethod("makeStatusBarView"), new PhoneStatusBar(context));
        } catch (Resources.NotFoundException e) {
            // the ROM's own colours, read once the receiver is registered, are not in this host
        }
        // the settings screens send the changes
        ModSystemUISettingsFragment ui = Robolectric.setupActivity(ModSystemUISettingsFragment.class);
        ((CheckBoxPreference) ui.findPreference("pref_cat_systemui_statusbar_notification_tickers_on_keyguard")).setChecked(true);
        // a change that asks the ROM's UI to reload its theme
        ((CheckBoxPreference) ui.findPreference("pref_cat_systemui_dark_notifications_icons")).setChecked(true);
        ((CheckBoxPreference) ui.findPreference("pref_cat_systemui_show_expanded_statusbar_carrier")).setChecked(false);
        ((CheckBoxPreference) ui.findPreference("pref_cat_systemui_color_ext_reboot")).setChecked(true);
        // The power is written straight into the shared preferences. 0x40 becomes the alpha over
        // the same 0x123456, giving 0x40123456.
        Robolectric.setupActivity(ModScreenSettingsFragment.class).getPreferenceScreen().getSharedPreferences().edit()
                .putInt("pref_cat_systemui_dim_layer_power", 0x40).commit();
        // Idling delivers the queued changes to the registered receiver before the fields are
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(XposedHelpers.getStaticBooleanField(SystemUiHooks.class, "showTickersOnKeyguard"));
        assertTrue(XposedHelpers.getStaticBooleanField(SystemUiHooks.class, "darkNotificationIcons"));
        assertEquals(0x40123456, XposedHelpers.getStaticIntField(SystemUiHooks.class, "dimLayerColor"));
        assertFalse(XposedHelpers.getStaticBooleanField(SystemUiHooks.class, "showExpandedStatusbarCarrier"));
        // The reboot colour extension is passed on as a system property rather than a static
        // field.
        assertEquals("true", SystemProperties.get("sys.is_color_power_menu"));

        // an app's badge whose count is no number counts none
        context.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", "many").putExtra("badge_count_package_name", "com.example"));
        // Idling delivers the badge broadcast before the map is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((Map<?, ?>) XposedHelpers.getStaticObjectField(SystemUiHooks.class, "badgeCounts")).get("com.example"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundedScreenCornersAreOpaqueAndTheInsideShowsTheDimColour() {
        // Builds a 100 by 60 bitmap with radius 20, opaque black corners and a dim colour with
        // alpha 0x40 inside.
        Bitmap bitmap = SystemUiHooks.createRoundedBitmap(100, 60, 20, 0xff000000, 0x40123456);
        assertEquals(0xff000000, bitmap.getPixel(0, 0));
        assertEquals(0xff000000, bitmap.getPixel(99, 59));
        // The unsigned shift takes the alpha byte, 0x40 at the centre pixel.
        assertEquals(0x40, bitmap.getPixel(50, 30) >>> 24);
    }

    @Test
    public void networkSpeedTextShowsTheTrafficOfBothDirectionsInTheirUnits() {
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(0);
        // The first call below sees zero totals and records them as the base for the next call.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        SystemUiHooks.NetworkSpeedText.getSpeedText(3);
        ShadowTrafficStats.setTotalTxBytes(2048);
        ShadowTrafficStats.setTotalRxBytes(512);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // After one second, 2048 bytes sent give 2.00 K/s upward and 512 bytes received give
        // 512.00 B/s downward.
        assertEquals("2.00 K/s \u25b2\n512.00 B/s \u25bc", SystemUiHooks.NetworkSpeedText.getSpeedText(3).toString());
    }
}
