/*
 * Checks that the start screen lists 12 entries and that a click on position 9 starts HelpFragment
 * by its explicit component.
 */
package software.fensario.xmiui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void entriesOpenTheirScreens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        PreferenceScreen screen = activity.getPreferenceScreen();
        // PickerScreensTest opens screens by these same positions, so adding or moving an entry in
        // pref_main breaks those tests too.
        assertEquals(12, screen.getPreferenceCount());
        Shadows.shadowOf(activity.getListView()).performItemClick(9);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpFragment.class.getName(), started.getComponent().getClassName());
    }
}
