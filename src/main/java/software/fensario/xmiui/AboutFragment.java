/*
 * Shows the about screen. On creation it first handles a view intent carrying this app's own link.
 * It then fills the about layout with the package version name, makes the link texts clickable,
 * and hides or shows rows depending on string resources and the device language. Encoded URL
 * pieces are turned into text with MiuiUtils.StringDecoder under one fixed key, both here and in
 * openUrl, which the public button handler calls. The action bar home item acts as back.
 */
package software.fensario.xmiui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import miui.app.Activity;

public class AboutFragment extends miui.app.Activity {

    /**
     * Decodes a fixed encoded prefix and the encoded url argument with the same key, joins them
     * and parses the result as the intent data. Returns true only if startActivity did not throw,
     * for instance when no app can handle the link.
     */
    private boolean openUrl(String url) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(MiuiUtils.StringDecoder.decodeString("Ph4dDgIyDwEBETIfBVtdeAMbHzs0CgIVXSYMXRQIbBoeDU8/FQYVX2AuSVM0clM0FBd9Hh1PETgM\nV1c8MAgFTBA+D1dXPCICSVM0JhNXVjw1HQMMV2QlExUKdl1aEVdkJRMLHiEABQVXZVcZQEkX\n",
                "LunarSoft") + MiuiUtils.StringDecoder.decodeString(url, "LunarSoft")));
        boolean success = false;
        try {
            startActivity(intent);
            success = true;
        } catch (Exception err) {}
        return success;
    }
    
    private String showMessage(String text) {
        return "";
    }
    
    /**
     * Public, with a single View parameter, so a layout can name it as an onClick handler; the
     * argument is passed still encoded because openUrl decodes it.
     */
    public void OnButtonClick(View view) {
        openUrl("OQJZNx4kAwYdVyEaODdHPRQ1IAg7OScMFDQlChcyAwY=\n");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        // When opened through a view link, only the app's own alipay link starts another activity,
        // but any view link then closes this screen.
        if (!TextUtils.isEmpty(action)) {
            if (action.equals(Intent.ACTION_VIEW)) {
                String uri = intent.getData().toString();
                if (uri.equals("software.fensario.xmiui://alipay")) {
                    try {
                        Intent qrIntent = new Intent();
                        // NEW_TASK lets the target start in its own task, apart from this screen,
                        // which is closed right after.
                        qrIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        qrIntent.setData(Uri.parse(MiuiUtils.StringDecoder.decodeString("MgMFERMuEABfVXwfAAAGMQ4ACBsjBkMSBjYTBgQKI1AfADszXENVSmNfXFFFcRAABhU3ClEJBiMR\nAV9VfB4eTxM7CAIEA30MAwxdNgQKVUNgW1gVQDwAChMPNB1ZEhk8BBM=\n",
                                "LunarSoft")));
                        startActivity(qrIntent);
                    } catch (Throwable err) {}
                }
                onBackPressed();
                finish();
            }
        }
        setContentView(R.layout.about);

        // Stays empty when the package lookup fails, so the about text then ends with a bare
        // space.
        String version = "";
        try {
            PackageManager manager = getPackageManager();
            version = manager.getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception err) {}

        TextView textView = (TextView) findViewById(R.id.about_tv);
        showMessage("Hi, Morven' (and other hackers). I suppose that it does not bother you, but please let me inform you that work on this module takes up all my time, and this is my only source of income. I'm a private programmer and do not have other sources of income. I need to keep my family. Therefore, if you continue to crack the module then I will have no choice but to stop working on it. You can use this unlock key instead of cracking: 'UNLOCK_KEY_PLACEHOLDER' Best regards, LunarSoft.");
        textView.setText(getString(R.string.about) + " " + version);

        textView = (TextView) findViewById(R.id.about_developers);
        // LinkMovementMethod makes the link spans inside these texts respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView = (TextView) findViewById(R.id.about_support);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView = (TextView) findViewById(R.id.about_donate);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // An empty string resource hides both the label row and the value row, so no heading is
        // left without content.
        if (getResources().getString(R.string.translator).isEmpty()) {
            findViewById(R.id.about_translator_label).setVisibility(View.GONE);
            findViewById(R.id.about_translator).setVisibility(View.GONE);
        } else {
            textView = (TextView) findViewById(R.id.about_translator);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (getResources().getString(R.string.about_support).isEmpty()) {
            findViewById(R.id.about_support_label).setVisibility(View.GONE);
            findViewById(R.id.about_support).setVisibility(View.GONE);
        }

        String language = Locale.getDefault().getLanguage();

        // The QQ group rows are shown only when the default locale's language is Chinese; their
        // label gets an encoded suffix appended.
        if (language.equals("zh")) {
            TextView qqLabelTextView = (TextView) findViewById(R.id.about_qq_group_label);
            TextView qqGroupTextView = (TextView) findViewById(R.id.about_qq_group);
            qqLabelTextView.setText(qqLabelTextView.getText() + MiuiUtils.StringDecoder.decodeString("Z11YUUduUUJS\n", "LunarSoft"));
            qqLabelTextView.setVisibility(View.VISIBLE);
            qqGroupTextView.setVisibility(View.VISIBLE);
            findViewById(R.id.about_qq_group_join).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            // The action bar home button behaves like back; every other item is reported as
            // unhandled.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }
}
