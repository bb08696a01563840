/*
 * Robolectric tests that go from the start screen into the picker screens as a user would. open
 * clicks a start screen row and builds the activity from the intent it starts. click finds a
 * preference's row by identity and idles the main looper so the dialogs it posts appear. dialog
 * and tapRow act on the latest dialog. Two launcher apps are installed before each test, one with
 * a plain label and one with a styled label. Each test then checks the stored preferences, the
 * last broadcast, the latest toast or the summaries.
 */
package software.fensario.xmiui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.SpannedString;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import software.fensario.preference.SliderPreference;

/** The Lock screen, Hardware keys, Quick dial, Launcher and Icons shadow screens, which pick apps, widgets or numbers. */
@RunWith(RobolectricTestRunner.class)
public class PickerScreensTest {
    /**
     * The flattened component name (package/class) of the first installed app, as the pickers
     * store it.
     */
    private static final String APP = "com.example/com.example.Main";

    @Before
    public void installTwoApps() {
        install("com.example.Main", "Example");
        install("com.example.Styled", new SpannedString("Styled")); // a styled label is no String
    }

    private static void install(String name, CharSequence label) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example";
        app.activityInfo.name = name;
        // The label is set on both the ResolveInfo and the ActivityInfo, so it is found whichever
        // of them the code loads it from.
        app.activityInfo.nonLocalizedLabel = app.nonLocalizedLabel = label;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The app is registered for the MAIN/LAUNCHER query the pickers make, and as an activity
        // so it can also be resolved by its component.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(app.activityInfo);
    }

    /** Opens the entry of the start screen at that position, as a user taps it. */
    private static PreferenceActivity open(int entry) {
        // setupActivity runs the lifecycle through resume, so the list view holds its rows before
        // the click.
        MainActivity start = Robolectric.setupActivity(MainActivity.class);
        // Positions are those of pref_main's list; each test that opens a screen by number depends
        // on that order.
        shadowOf(start.getListView()).performItemClick(entry);
        return next(start);
    }

    private static PreferenceActivity open(PreferenceActivity from, String key) {
        click(from, key);
        return next(from);
    }

    private static PreferenceActivity next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // The class comes from the started intent's component; a non-activity class fails in
            // asSubclass, and a non-preference screen fails in the cast.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return (PreferenceActivity) Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void click(PreferenceActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        ListView list = screen.getListView();
        // Rows are matched by identity with the Preference object; if there is no match, nothing
        // is clicked but the looper still idles.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == preference)
                shadowOf(list).performItemClick(i);
        // Idling runs the dialogs and activity starts the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a row of the latest dialog's list: rows of the app lists take their own clicks. */
    private static void tapRow(int position) {
        ListView list = dialog().getListView();
        // A new row is built from the adapter with no recycled view, and the row's own click
        // listener runs, so getView must attach one.
        list.getAdapter().getView(position, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent lastBroadcast() {
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Throws when nothing was broadcast at all, because the index is then -1.
        return sent.get(sent.size() - 1);
    }

    private static SharedPreferences prefs(PreferenceActivity screen) {
        // The preferences of the screen's own PreferenceManager, the same ones the screen writes
        // to.
        return screen.getPreferenceScreen().getSharedPreferences();
    }

    @Test
    public void keyguardTimePinAsksBeforeItTurnsOn() {
        // The first click only opens a confirmation dialog; the box stays unchecked until OK is
        // pressed.
        PreferenceActivity keyguard = open(1);
        assertEquals(ModKeyguardSettingsFragment.class, keyguard.getClass());
        click(keyguard, "pref_cat_keyguard_time_pin");
        CheckBoxPreference timePin = (CheckBoxPreference) keyguard.findPreference("pref_cat_keyguard_time_pin");
        assertFalse(timePin.isChecked());
        // OK checks the box, stores it, sends MOD_KEYGUARD_APPLY with time_pin = true and shows
        // the "Applied" toast.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(timePin.isChecked());
        assertTrue(prefs(keyguard).getBoolean("pref_cat_keyguard_time_pin", false));
        assertEquals("software.fensario.xmiui.MOD_KEYGUARD_APPLY", lastBroadcast().getAction());
        assertTrue(lastBroadcast().getBooleanExtra("time_pin", false));
        assertEquals("Applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyguardWidgetWithASetupScreenIsStoredWhenTheSetupEnds() {
        // A widget provider that has a setup activity; the test picks it at row 1 of the widget
        // picker.
        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        clock.provider = new ComponentName("com.example", "com.example.Clock");
        clock.configure = new ComponentName("com.example", "com.example.ClockSetup");
        clock.label = "Clock";
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvider(clock);
        PreferenceActivity keyguard = open(1);
        click(keyguard, "pref_cat_keyguard_show_widget");
        AlertDialog picker = dialog();
        shadowOf(picker.getListView()).performItemClick(1);
        // Choosing a widget that has a setup screen starts that screen and leaves the picker open
        // until the result comes back.
        Intent setup = shadowOf(keyguard).getNextStartedActivity();
        assertEquals(clock.configure, setup.getComponent());
        assertTrue(picker.isShowing());

        // The id the settings allocated and passed to the setup screen; -1 here would make the
        // later id checks fail.
        int id = setup.getIntExtra("appWidgetId", -1);
        // RESULT_OK with the same id closes the picker, stores the id, broadcasts the flattened
        // provider as show_widget and enables the width slider.
        shadowOf(keyguard).receiveResult(setup, Activity.RESULT_OK, new Intent().putExtra("appWidgetId", id));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        assertEquals(id, prefs(keyguard).getInt("pref_cat_keyguard_widget_id", -1));
        assertEquals(clock.provider.flattenToString(), lastBroadcast().getStringExtra("show_widget"));
        Preference width = keyguard.findPreference("pref_cat_keyguard_widget_width");
        assertTrue(width.isEnabled());
        // the preview shows the view that the settings' widget host made for that id
        ViewGroup preview = (ViewGroup) ((ViewGroup) width.getView(null, keyguard.getListView())).getChildAt(2);
        AppWidgetHostView widget = (AppWidgetHostView) ((ViewGroup) preview.getChildAt(0)).getChildAt(0);
        assertEquals(id, widget.getAppWidgetId());
        // This host id must equal the one KeyguardMod.LockWidgetView creates its AppWidgetHost
        // with, so that both sides use the same widget ids.
        assertEquals(1262836039, shadowOf(shadowOf(widget).getHost()).getHostId());
    }

    @Test
    public void hwKeysLaunchAppOpensThePickerAndStoresTheApp() {
        PreferenceActivity keys = open(2);
        click(keys, "pref_cat_keys_home_longpress_action");
        ListView actions = dialog().getListView();
        // Row 14 is the launch app action: the test expects "14" to be stored and a summary ending
        // in "Launch app: Example". Choosing it opens the app picker, and row 0 there is the
        // Example app.
        shadowOf(actions).performItemClick(14);
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(0);
        SharedPreferences prefs = prefs(keys);
        assertEquals("14", prefs.getString("pref_cat_keys_home_longpress_action", "0"));
        assertEquals(APP, prefs.getString("pref_cat_keys_home_longpress_action_component_name", ""));
        // The chosen component goes out as "val" on MOD_HWKEYS_APPLY.
        assertEquals("software.fensario.xmiui.MOD_HWKEYS_APPLY", lastBroadcast().getAction());
        assertEquals(APP, lastBroadcast().getStringExtra("val"));
        assertTrue(keys.findPreference("pref_cat_keys_home_longpress_action").getSummary().toString().endsWith("Launch app: Example"));
    }

    @Test
    public void quickDialStoresTheNumberAndSim() {
        PreferenceActivity contacts = open(3);
        // Quick dial is a sub-screen opened from the screen at position 3.
        PreferenceActivity quickDial = open(contacts, "pref_cat_contacts_quick_dial");
        click(quickDial, "pref_cat_contacts_quick_dial_2");
        ((TextView) dialog().findViewById(R.id.phone_number)).setText("12345");
        // Pressing the preferred SIM button is stored as SIM 1 under the slot key + "_sim".
        dialog().findViewById(R.id.preferred_sim_button).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = prefs(quickDial);
        assertEquals("12345", prefs.getString("pref_cat_contacts_quick_dial_2", ""));
        assertEquals(1, prefs.getInt("pref_cat_contacts_quick_dial_2_sim", 0));
        assertTrue(quickDial.findPreference("pref_cat_contacts_quick_dial_2").getSummary().toString().endsWith(" 12345"));
        // Changes to quick dial ask for the contacts app to restart through the restart_contacts
        // extra.
        assertTrue(lastBroadcast().getBooleanExtra("restart_contacts", false));

        // an empty number is stored as it is: the slot dials nothing
        click(quickDial, "pref_cat_contacts_quick_dial_2");
        ((TextView) dialog().findViewById(R.id.phone_number)).setText("");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The empty number is stored as an empty string, not removed, so the null default is never
        // returned.
        assertEquals("", prefs.getString("pref_cat_contacts_quick_dial_2", null));
    }

    @Test
    public void launcherStoresHiddenAppsAndTheSearchApp() {
        PreferenceActivity launcher = open(4);
        click(launcher, "pref_cat_launcher_hidden_apps");
        // Hidden apps is a multi-choice list: tapping row 0 marks the Example app, and OK stores
        // each chosen component followed by ";", here "com.example/com.example.Main;".
        tapRow(0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(launcher, "pref_cat_launcher_replace_search_component");
        // The search app picker stores its choice on the tap itself, with no OK.
        tapRow(0);
        SharedPreferences prefs = prefs(launcher);
        assertEquals(APP + ";", prefs.getString("pref_cat_launcher_hidden_apps", ""));
        assertEquals(APP, prefs.getString("pref_cat_launcher_replace_search_component", ""));
        // Launcher changes are not broadcast at once; the toast asks for Apply or a reboot.
        assertEquals("Press Apply or reboot to apply", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iconsShadowShowsItsPreview() {
        // The icons shadow screen is reached from the screen at position 4.
        PreferenceActivity shadow = open(open(4), "icons_shadow_settings");
        assertEquals(LauncherIconsShadowSettingsFragment.class, shadow.getClass());
        ImageView icon = shadow.findViewById(R.id.mirror_icons).findViewById(R.id.icon_icon);
        assertNotNull(icon.getDrawable());
        // The preview icon is sized to the dp60 dimen.
        assertEquals(shadow.getResources().getDimensionPixelSize(R.dimen.dp60), icon.getLayoutParams().width);
        // A shadow size is stored before the drag, so the mirror change happens with a non-zero
        // shadow.
        prefs(shadow).edit().putInt("pref_cat_launcher_icon_shadow_size", 4).commit();
        // the mirror slider dragged to its left end still leaves a reflection to draw
        SliderPreference mirror = (SliderPreference) shadow.findPreference("pref_cat_launcher_icon_mirror_factor");
        // Progress 0 from the user sets the slider to its min; onStopTrackingTouch then asks the
        // change listener and persists the value, and the toast shows the listener accepted it.
        mirror.onProgressChanged(null, 0, true);
        mirror.onStopTrackingTouch(null);
        assertEquals("Press Apply or reboot to apply", ShadowToast.getTextOfLatestToast());
    }
}
