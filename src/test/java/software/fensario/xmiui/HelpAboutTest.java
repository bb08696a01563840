/*
 * Robolectric checks of the Help and About screens. Help must show its text with exactly one
 * inline image that has a non-zero width. About must show the name with its version and keep the
 * translator line hidden. About must also finish at once when started with a VIEW intent whose URI
 * uses the app's package as its scheme.
 */
package software.fensario.xmiui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {
    @Test
    public void helpShowsTheTextWithItsImages() {
        HelpFragment help = Robolectric.setupActivity(HelpFragment.class);
        TextView text = help.findViewById(R.id.help_tv);
        assertTrue(text.getText().toString().contains("How to use"));
        ImageSpan[] images = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, images.length);
        // A zero width would mean the image's drawable never got bounds and would draw nothing.
        assertTrue(images[0].getDrawable().getBounds().width() > 0);
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutFragment about = Robolectric.setupActivity(AboutFragment.class);
        assertEquals("About xMIUI 1.0", ((TextView) about.findViewById(R.id.about_tv)).getText().toString());
        assertEquals(android.view.View.GONE, about.findViewById(R.id.about_translator).getVisibility());
    }

    @Test
    public void aboutClosesOnAViewLink() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("software.fensario.xmiui://other"));
        // Only create runs, so the screen must finish itself from onCreate.
        AboutFragment about = Robolectric.buildActivity(AboutFragment.class, link).create().get();
        assertTrue(about.isFinishing());
    }
}
