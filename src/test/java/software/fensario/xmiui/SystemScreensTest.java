/*
 * Drives each settings screen as a user would. Every test opens the screen by tapping its entry on
 * a fresh start screen, then taps rows, dialog buttons and sliders. It then checks what was stored
 * in the shared preferences, the row's summary, the most recent broadcast and the toast. A
 * preference key becomes a list position by scanning the list adapter, and that position then
 * feeds either a click or a freshly built row view. Tests that depend on the ROM override the
 * version property before opening the screen, because the screen decides which rows it keeps as it
 * is created.
 */
package software.fensario.xmiui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/** The System UI, clock format, Screen, Power, Volume and Other screens, opened from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class SystemScreensTest {
    /**
     * Action of the broadcast that most settings changes here are expected to end with;
     * lastBroadcast asserts it on the newest sent intent.
     */
    private static final String SYSTEMUI_APPLY = "software.fensario.xmiui.MOD_SYSTEMUI_APPLY";

    @Test
    public void systemUiOnMiui7StoresAListAndApplies() {
        // On V7 the screen drops the toggles list-columns row, which the next line checks.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V7");
        PreferenceActivity ui = open("System UI", ModSystemUISettingsFragment.class);
        assertNull(ui.findPreference("pref_cat_systemui_toggles_list_columns"));
        String key = "pref_cat_systemui_statusbar_clock_pos";
        click(ui, key);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second entry of the list dialog, so position 1 and id 1.
        list.getListView().performItemClick(null, 1, 1);
        // the list posts its dismissal to a window that the host never attaches
        list.dismiss();
        // Runs what the pick and the dismissal posted to the main looper, so the store, the
        // summary, the broadcast and the toast exist before the checks read them.
        ShadowLooper.idleMainLooper();
        // The list entry's value is stored as a string, so picking index 1 stores "1", not an int.
        assertEquals("1", ui.getPreferenceScreen().getSharedPreferences().getString(key, null));
        assertTrue(ui.findPreference(key).getSummary().toString().endsWith("Current value: Center"));
        assertEquals(1, lastBroadcast(SYSTEMUI_APPLY).getIntExtra("clock_position", -1));
        assertEquals("Applied", ShadowToast.getTextOfLatestToast());

        // The apply row both asks for a restart in its broadcast and finishes the screen.
        click(ui, "pref_cat_systemui_apply");
        assertTrue(lastBroadcast(SYSTEMUI_APPLY).getBooleanExtra("restart", false));
        assertTrue(ui.isFinishing());
    }

    @Test
    public void systemUiTogglesSliderRebuildsItsPreview() {
        PreferenceActivity ui = open("System UI", ModSystemUISettingsFragment.class);
        // Child 1 of the row view is the seek bar and child 2 the preview; its first child is a
        // grid whose rows hold one cell per column.
        ViewGroup slider = (ViewGroup) viewOf(ui, "pref_cat_systemui_toggles_panel_columns");
        ViewGroup preview = (ViewGroup) slider.getChildAt(2);
        assertEquals(View.VISIBLE, preview.getVisibility());
        ViewGroup grid = (ViewGroup) preview.getChildAt(0);
        assertEquals(3, grid.getChildCount());
        assertEquals(3, ((ViewGroup) grid.getChildAt(0)).getChildCount());

        // Step 2 yields 4 columns, so the steps do not count columns directly.
        drag((SeekBar) slider.getChildAt(1), 2);
        // The same grid object now has 4 cells in its first row, so the preview is rebuilt in
        // place rather than replaced.
        assertEquals(4, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        assertEquals(4, lastBroadcast(SYSTEMUI_APPLY).getIntExtra("toggles_columns", -1));
        assertTrue(ui.findPreference("pref_cat_systemui_toggles_panel_columns").getSummary().toString().endsWith("Current value: 4"));
    }

    @Test
    public void clockFormatBuildsRefusesAndAppliesAPattern() {
        PreferenceActivity ui = open("System UI", ModSystemUISettingsFragment.class);
        click(ui, "pref_cat_systemui_statusbar_clock_format");
        // The tap starts the editor without building it, so the intent is taken from the shadow.
        // The controller is kept so the editor's lifecycle can be ended later.
        Intent next = Shadows.shadowOf(ui).getNextStartedActivity();
        ActivityController<ModSystemUIClockFormat> controller = Robolectric.buildActivity(ModSystemUIClockFormat.class, next).setup();
        Activity editor = controller.get();
        EditText format = editor.findViewById(R.id.date_format);
        Button apply = editor.findViewById(R.id.apply);
        // Hour, colon, minute and dot give "HH:mm.", and backspace then removes the dot.
        for (int id : new int[] { R.id.hour_in_day_0_23, R.id.colon, R.id.minute_in_hour, R.id.dot, R.id.backspace })
            editor.findViewById(id).performClick();
        assertEquals("HH:mm", format.getText().toString());
        // The sample shows the current time in the pattern, so "HH:mm" gives five characters.
        assertEquals(5, ((TextView) editor.findViewById(R.id.date_sample)).getText().length());

        // With the q appended the editor refuses the text by disabling apply. Removing the q and
        // applying stores the pattern, broadcasts it and closes the editor.
        format.append("q");
        assertFalse(apply.isEnabled());
        editor.findViewById(R.id.backspace).performClick();
        apply.performClick();
        assertEquals("HH:mm", ui.getPreferenceScreen().getSharedPreferences().getString("pref_cat_systemui_statusbar_clock_format", null));
        assertEquals("HH:mm", lastBroadcast(SYSTEMUI_APPLY).getStringExtra("clock_format"));
        assertTrue(editor.isFinishing());
        // the closed editor's sample stops ticking
        controller.pause().stop().destroy();
        // Lets two seconds of looper time pass. Nothing may remain scheduled afterwards, which
        // shows the sample's tick was removed when the editor was destroyed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
    }

    @Test
    public void screenCheckableSliderStoresBothAndBroadcasts() {
        PreferenceActivity screen = open("Screen", ModScreenSettingsFragment.class);
        String key = "pref_cat_screen_handy_mode_size";
        ViewGroup slider = (ViewGroup) viewOf(screen, key);
        ((CheckBox) ((ViewGroup) slider.findViewById(android.R.id.widget_frame)).getChildAt(0)).performClick();
        // Step 15 stores 50, and the summary shows that 50 as 5.0.
        drag((SeekBar) slider.getChildAt(1), 15);
        assertEquals(50, screen.getPreferenceScreen().getSharedPreferences().getInt(key, 0));
        assertTrue(screen.findPreference(key).getSummary().toString().endsWith("Current value: 5.0"));
        // A single broadcast carries both the size and its enabled flag.
        Intent sent = lastBroadcast(SYSTEMUI_APPLY);
        assertEquals(50, sent.getIntExtra("handy_mode_size", 0));
        assertTrue(sent.getBooleanExtra("handy_mode_size_enabled", false));
        assertEquals("Applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void colourRowsStoreTheColourTheirDialogReadsAndBroadcastIt() {
        PreferenceActivity screen = open("Screen", ModScreenSettingsFragment.class);
        // The dim colour's dialog first shows #00000000. The too-short "#12" is refused, so the
        // stored value stays 0 instead of the -1 default.
        assertEquals("#00000000", enterColour(screen, "pref_cat_systemui_dim_layer_color", "#12"));
        assertEquals(0, screen.getPreferenceScreen().getSharedPreferences().getInt("pref_cat_systemui_dim_layer_color", -1));
        // The count taken here lets the next lines prove that empty text sends nothing.
        int broadcasts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        enterColour(screen, "pref_cat_systemui_dim_layer_color", "");
        // Empty text leaves the stored colour at 0, sends no broadcast and keeps the screen open.
        assertEquals(0, screen.getPreferenceScreen().getSharedPreferences().getInt("pref_cat_systemui_dim_layer_color", -1));
        assertEquals(broadcasts, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        assertFalse(screen.isFinishing());
        // A full #AARRGGBB text is stored as that int: alpha 0x80, red 0x33, green 0x66, blue
        // 0x99.
        enterColour(screen, "pref_cat_systemui_dim_layer_color", "#80336699");
        assertEquals(0x80336699, screen.getPreferenceScreen().getSharedPreferences().getInt("pref_cat_systemui_dim_layer_color", 0));
        assertEquals(0x80336699, lastBroadcast(SYSTEMUI_APPLY).getIntExtra("dim_color", 0));

        PreferenceActivity ui = open("System UI", ModSystemUISettingsFragment.class);
        // The status bar dark colour's dialog starts from #A6000000, a different default from the
        // dim layer's, yet it stores and sends the typed colour the same way.
        assertEquals("#A6000000", enterColour(ui, "pref_cat_systemui_statusbar_dark_color", "#80336699"));
        assertEquals(0x80336699, ui.getPreferenceScreen().getSharedPreferences().getInt("pref_cat_systemui_statusbar_dark_color", 0));
        assertEquals(0x80336699, lastBroadcast(SYSTEMUI_APPLY).getIntExtra("color_dark", 0));
    }

    /** Opens the colour row's dialog, types the text over what it shows, taps OK; gives what it showed. */
    private static String enterColour(PreferenceActivity activity, String key, String colour) {
        click(activity, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is expected to be the EditText itself.
        EditText text = (EditText) Shadows.shadowOf(dialog).getView();
        String shown = text.getText().toString();
        text.setText(colour);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the OK tap posted, so the caller's checks see the stored value and the
        // broadcast.
        ShadowLooper.idleMainLooper();
        // Returns the text the dialog showed before it was overwritten.
        return shown;
    }

    @Test
    public void powerSwitchSendsTheCorners() {
        PreferenceActivity power = open("Power", ModPowerSettingsFragment.class);
        // One tap on the switch row sends the corner flag, enable true and a radius of 80
        // together.
        click(power, "pref_cat_systemui_round_screen_corners");
        Intent sent = lastBroadcast(SYSTEMUI_APPLY);
        assertEquals(1, sent.getIntExtra("round_screen_corners", 0));
        assertTrue(sent.getBooleanExtra("enable", false));
        assertEquals(80, sent.getIntExtra("radius", 0));
        assertEquals("Applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volumeOnMiui8UnlinksAndRestartsTheSystemUi() {
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V8");
        PreferenceActivity volume = open("Volume", ModVolumeSettingsFragment.class);
        // On V8 the volume panels row is absent.
        assertNull(volume.findPreference("pref_cat_volume_panels"));
        click(volume, "pref_cat_volume_unlink_notification");
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The unlink tap sends two broadcasts: the volume apply second to last, then the system UI
        // apply with restart last.
        Intent unlink = sent.get(sent.size() - 2);
        assertEquals("software.fensario.xmiui.MOD_VOLUME_APPLY", unlink.getAction());
        assertTrue(unlink.getBooleanExtra("unlink_notification_volume", false));
        assertTrue(lastBroadcast(SYSTEMUI_APPLY).getBooleanExtra("restart", false));
        assertEquals("Applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherOnMiui7DropsTheFontsPatch() {
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V7");
        PreferenceActivity other = open("Other", ModOtherSettingsFragment.class);
        // On V7 the theme manager fonts patch row is removed.
        assertNull(other.findPreference("pref_cat_patch_theme_manager_fonts"));
        click(other, "pref_cat_other_silent_timepicker");
        assertTrue(lastBroadcast("software.fensario.xmiui.MOD_VOLUME_APPLY").getBooleanExtra("silent_timepicker", false));
        assertEquals("Applied", ShadowToast.getTextOfLatestToast());
        // The theme manager patch is not applied live; its tap only asks for a reboot in the
        // toast.
        click(other, "pref_cat_patch_theme_manager");
        assertEquals("Reboot to apply", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the start screen's entry of this title, as a tap on it does. */
    private static PreferenceActivity open(String title, Class<? extends PreferenceActivity> screen) {
        // A new start screen is built on each call, so no earlier test's started intents are
        // taken.
        MainActivity start = Robolectric.setupActivity(MainActivity.class);
        PreferenceGroup entries = start.getPreferenceScreen();
        for (int i = 0; i < entries.getPreferenceCount(); i++)
            if (title.contentEquals(entries.getPreference(i).getTitle()))
                Shadows.shadowOf(start.getListView()).performItemClick(i);
        Intent next = Shadows.shadowOf(start).getNextStartedActivity();
        // Checks that the entry opens the expected screen class before building it from the same
        // intent.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static int position(PreferenceActivity activity, String key) {
        // Scans the adapter's rows rather than the preference tree, so the index is the list
        // position that a click or a row view needs. A key with no row fails with the key as the
        // message.
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (key.equals(((Preference) adapter.getItem(i)).getKey()))
                return i;
        throw new AssertionError(key);
    }

    private static void click(PreferenceActivity activity, String key) {
        Shadows.shadowOf(activity.getListView()).performItemClick(position(activity, key));
    }

    private static View viewOf(PreferenceActivity activity, String key) {
        // Passing no view to reuse makes the adapter build a new view for the row.
        return activity.getListView().getAdapter().getView(position(activity, key), null, activity.getListView());
    }

    /** Drags the slider to this step and lets go. */
    private static void drag(SeekBar seekBar, int progress) {
        // Calls the listener in the order a touch drag does. The change is reported with fromUser
        // true so the code reacts as it would to a user, and the stop call comes last for code
        // that acts on release.
        SeekBar.OnSeekBarChangeListener listener = Shadows.shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onProgressChanged(seekBar, progress, true);
        listener.onStopTrackingTouch(seekBar);
    }

    private static Intent lastBroadcast(String action) {
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked, so a test fails if anything else was sent after
        // the expected one.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(action, last.getAction());
        return last;
    }
}
