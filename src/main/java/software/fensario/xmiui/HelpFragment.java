/*
 * Shows the help text: an HTML string resource rendered with Html.fromHtml, with clickable links
 * and with images looked up among this app's drawables through ResourceImageGetter.
 */
package software.fensario.xmiui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import miui.app.Activity;

public class HelpFragment extends miui.app.Activity  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        TextView textView = (TextView) findViewById(R.id.help_tv);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(getString(R.string.help_text), new ResourceImageGetter(), null));
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps an img source such as "arrow.png" to the drawable named "arrow" in this package, using
     * the text before the first ".png". A source without ".png" makes substring get -1 and throw.
     * An empty source or an unknown name returns null.
     */
    private class ResourceImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            if (!TextUtils.isEmpty(source))  {
                source = source.substring(0, source.indexOf(".png"));
                int resId = getResources().getIdentifier(source, "drawable", getPackageName());
                if (resId != 0) {
                    drawable = getResources().getDrawable(resId);
                    // The bounds are set to the intrinsic size because Html draws the image span
                    // within the drawable's bounds, and those start out empty.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
            }

            return drawable;
        }
    }
}
