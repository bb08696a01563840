/*
 * Settings screen for quick-dial numbers on keys 2 to 9. Clicking one of those preferences opens a
 * dialog showing the stored number and a SIM choice. The dialog's contacts button launches a phone
 * picker, and onActivityResult fills the same dialog through the shared fields; OK then commits
 * both values. While the listener registered in onStart is active, every preference change,
 * including that commit, broadcasts MOD_CONTACTS_APPLY with restart_contacts set.
 */
package software.fensario.xmiui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ModContactsQuickDialPreferenceFragment extends SettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getPreferenceManager().setSharedPreferencesMode(MODE_WORLD_READABLE);

        addPreferencesFromResource(R.xml.pref_contacts_quickdial);

        initSharedPreferences();
        updateSummaries(getPreferenceScreen());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        if (!TextUtils.isEmpty(key)) {
            // Only these eight keys open the number dialog. Returning true marks every click as
            // handled, so no preference intent is launched.
            if (key.equals("pref_cat_contacts_quick_dial_2") || key.equals("pref_cat_contacts_quick_dial_3") || key.equals("pref_cat_contacts_quick_dial_4") || key.equals("pref_cat_contacts_quick_dial_5") || key.equals("pref_cat_contacts_quick_dial_6") || key.equals("pref_cat_contacts_quick_dial_7") || key.equals("pref_cat_contacts_quick_dial_8") || key.equals("pref_cat_contacts_quick_dial_9")) {
                showNumberDialog(key);
            }
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Sent for each changed key, so one OK that changes both the number and the SIM slot sends
        // two broadcasts and shows two toasts.
        Intent intent = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
        intent.putExtra("restart_contacts", true);
        sendBroadcast(intent);

        Toast.makeText(this, R.string.applied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the dialog for one quick-dial key. The number is stored under key and the slot under
     * key + "_sim", for example pref_cat_contacts_quick_dial_5_sim. Nothing is saved until OK, so
     * cancelling leaves preferences untouched even after a contact was picked. The shared fields
     * point at the most recently opened dialog, which lets onActivityResult update it.
     */
    private void showNumberDialog(final String key) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View content = getLayoutInflater().inflate(R.layout.input_phone_number, null);
        ImageView contactsButton = (ImageView)content.findViewById(R.id.contacts_button);
        simButton = (ImageView)content.findViewById(R.id.preferred_sim_button);
        phoneNumberView = (TextView)content.findViewById(R.id.phone_number);
        phoneNumberView.setText(prefs.getString(key, ""));
        // Slots 1 and 2 choose a SIM; any other value, including the default 0, shows the combined
        // icon.
        simSlot = prefs.getInt(key + "_sim", 0);
        if (simSlot == 1)
            simButton.setImageResource(R.drawable.sim1);
        else if (simSlot == 2)
            simButton.setImageResource(R.drawable.sim2);
        else
            simButton.setImageResource(R.drawable.sim12);
        contactsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // choose a contact
                Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                intent.setType("vnd.android.cursor.dir/phone_v2");
                // Request code 1 is the value onActivityResult checks; the picked contact arrives
                // there, not in this listener.
                startActivityForResult(intent, 1);
            }
        });
        simButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap cycles the slot 1 to 2 to 0 to 1; any value other than 1 or 2 moves to
                // 1.
                if (simSlot == 1) {
                    simButton.setImageResource(R.drawable.sim2);
                    simSlot = 2;
                } else if (simSlot == 2) {
                    simButton.setImageResource(R.drawable.sim12);
                    simSlot = 0;
                } else {
                    simButton.setImageResource(R.drawable.sim1);
                    simSlot = 1;
                }
            }
        });
        builder.setTitle(R.string.input_phone_number);
        builder.setView(content);
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // commit writes synchronously and calls onSharedPreferenceChanged once for each
                // value it changes.
                prefs.edit().putString(key, phoneNumberView.getText().toString()).putInt(key + "_sim", simSlot).commit();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();
                // The second column, "data10", is read as an int and used as the SIM slot, mapped
                // to icons as in showNumberDialog.
                String[] projection = new String[] { Phone.NUMBER, "data10" };
                Cursor c = getContentResolver().query(contactData, projection, null, null, null);
                // A failure reading the row, such as an empty cursor, is swallowed and leaves the
                // dialog as far as it got; the finally block closes the cursor.
                try {
                    c.moveToFirst();
                    phoneNumberView.setText(c.getString(0)); // phone number
                    simSlot = c.getInt(1);
                    if (simSlot == 1)
                        simButton.setImageResource(R.drawable.sim1);
                    else if (simSlot == 2)
                        simButton.setImageResource(R.drawable.sim2);
                    else
                        simButton.setImageResource(R.drawable.sim12);
                } catch (Throwable ex) {} finally {
                    c.close();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The contact picker stops this activity, but the OK commit happens after it returns, so
        // that change still reaches the listener.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * State of the open number dialog, shared with onActivityResult.
     */
    private ImageView simButton;
    private TextView phoneNumberView;
    private int simSlot;
}
