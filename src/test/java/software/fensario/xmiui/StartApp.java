// Starts the app under Robolectric as its launcher would and prints the start screen; with
// -Dopen=<entry title> it also opens that entry and prints the screen it shows. The ROM is MIUI 8
// unless -Dmiui=V7 asks for the other.
// Run it with: mvn test -Dtest=StartApp [-Dopen=Help] [-Dmiui=V7]
package software.fensario.xmiui;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Set before the activity is built so the start screen sees it while being created;
        // without -Dmiui the value is "V8".
        ShadowSystemProperties.override("ro.miui.ui.version.name", System.getProperty("miui", "V8"));
        // Uses the package manager's launch intent for this app's own package, so the activity
        // gets the intent a launcher sends.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup drives the activity through creation to resumed and visible, so its preference
        // screen and views exist before printing.
        Activity start = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        print(start);
        String open = System.getProperty("open");
        if (open == null)
            return;
        PreferenceGroup screen = ((PreferenceActivity) start).getPreferenceScreen();
        // Only top-level entries are searched, by exact title; the first match is opened and ends
        // the test.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (open.contentEquals(screen.getPreference(i).getTitle())) {
                // The click goes to the list row at the same index as the preference, so a row
                // index and an entry index are taken to match.
                Shadows.shadowOf(((PreferenceActivity) start).getListView()).performItemClick(i);
                // The click does not run the next activity here; the shadow only records its
                // intent, so the activity is built from that intent by hand.
                Intent next = Shadows.shadowOf(start).getNextStartedActivity();
                print(Robolectric.buildActivity(activityClass(next), next).setup().get());
                return;
            }
        }
        // Reached only when no top-level title matched; the run still passes.
        System.out.println("No entry titled " + open);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        if (activity instanceof PreferenceActivity)
            print(((PreferenceActivity) activity).getPreferenceScreen(), "");
        else
            print(activity.getWindow().getDecorView());
    }

    /**
     * Walks groups depth first, adding two spaces per level. A summary goes on its own line two
     * spaces further in, and its inner line breaks keep that indent: with indent "  ", summary
     * "a\nb" prints both lines at four spaces.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            System.out.println(indent + "- " + p.getTitle() + (p.getSummary() == null ? "" : "\n" + indent + "  " + p.getSummary().toString().replace("\n", "\n  " + indent)));
            if (p instanceof PreferenceGroup)
                print((PreferenceGroup) p, indent + "  ");
        }
    }

    /**
     * A view that is not visible is skipped with its whole subtree; only non-empty texts are
     * printed, in tree order.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
