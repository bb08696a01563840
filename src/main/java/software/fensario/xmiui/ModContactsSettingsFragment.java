/*
 * Settings screen for contacts and dialer tweaks. It inflates its entries from XML, drops some of
 * them by MIUI version and system language, and turns each saved change into a broadcast that
 * carries the new value. Most broadcasts use the MOD_CONTACTS_APPLY action; some also ask for a
 * contacts restart. The change listener is attached only between onStart and onStop, so changes
 * are broadcast only while the screen is started. Clicks open the quick dial screen, or send a
 * full restart request and close the task.
 */
package software.fensario.xmiui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Locale;

/**
 * Extends SettingsActivity, so it runs as an Activity with its own lifecycle. The inherited prefs
 * field and updateSummaries come from that base class.
 */
public class ModContactsSettingsFragment extends SettingsActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the XML is inflated, because inflation opens the manager's SharedPreferences
		// and stores defaults there, and that file takes the mode that is set at this point.
		getPreferenceManager().setSharedPreferencesMode(MODE_WORLD_READABLE);
		addPreferencesFromResource(R.xml.pref_contacts);
		// onStart and onStop register the listener on the inherited prefs field, so this runs in
		// onCreate, before either of them.
		initSharedPreferences();

		final PreferenceScreen root = getPreferenceScreen();
		// On MIUI version 7 the two height-factor entries are taken off the root screen. The
		// change handler still matches those prefixes if the keys change by other means.
		if (MiuiUtils.getMiuiVersion() == 7) {
			root.removePreference(findPreference("pref_cat_contacts_dialpad_buttons_height_factor"));
			root.removePreference(findPreference("pref_cat_contacts_dialer_input_height_factor"));
		}
		// The Russian alphabet-indexer and T9 fixes stay only for the languages "ru" and "uk". For
		// example, a default language of "en" fails both checks, so both entries are removed.
		if(!Locale.getDefault().getLanguage().equals("ru") && !Locale.getDefault().getLanguage().equals("uk")){
			root.removePreference(findPreference("pref_cat_contacts_fix_russian_alphabet_indexer"));
			root.removePreference(findPreference("pref_cat_contacts_fix_russian_T9_search"));
		}

		// Runs after the removals, so it walks only the entries that remain on screen.
		updateSummaries(getPreferenceScreen());
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		final String key = preference.getKey();
		// A null or empty key skips both checks, and the click still counts as handled.
		if (!TextUtils.isEmpty(key)) {
			if (key.equals("pref_cat_contacts_apply")) {
				Intent i = new Intent();
				i.setAction("software.fensario.xmiui.MOD_CONTACTS_APPLY");
				i.putExtra("restart", true);
				sendBroadcast(i);
				// The restart request is sent first. finishAffinity then closes this activity and
				// the ones below it in the task that share its affinity.
				finishAffinity();
			}

			if (key.equals("pref_cat_contacts_quick_dial")) {
				startActivity(new Intent(this, ModContactsQuickDialPreferenceFragment.class));
			}
		}
		// Returns true for every click, so the default handling never runs.
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);

		// Starts as "applied". Only the final else changes it, when no branch recognises the key.
		int result = R.string.applied;
		// First match wins. This matters for the contains and startsWith branches further down,
		// which also catch companion keys such as "_enable", "_width" or "_color".
		if (key.equals("pref_cat_contacts_audio_route_by_proximity_sensor")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("audio_route", sharedPreferences.getBoolean(
					"pref_cat_contacts_audio_route_by_proximity_sensor", false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_call_answer_by_proximity_sensor") || key.equals("pref_cat_contacts_call_answer_by_proximity_sensor_delay")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("call_answer", sharedPreferences.getBoolean(
					"pref_cat_contacts_call_answer_by_proximity_sensor", false));
			i.putExtra("delay", sharedPreferences.getInt(
					"pref_cat_contacts_call_answer_by_proximity_sensor_delay", 500));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_turn_off_proximity_sensor_by_silence_ringer")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("turn_off_proximity_sensor_by_silence_ringer", sharedPreferences.getBoolean(
					key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_enable_custom_ringer_volume")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("custom_ringer_volume", sharedPreferences.getBoolean(
					key, false));
			i.putExtra("restart_contacts", true);
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_rising_ringer_volume")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("rising_ringer_volume", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_rising_ringer_volume_time")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("rising_ringer_volume_time", sharedPreferences.getInt(key, 15));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_disable_photo_crop")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("disable_photo_crop", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_top_photo_offset")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("top_photo_offset", sharedPreferences.getInt("pref_cat_contacts_top_photo_offset", 0));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_fix_contact_name_display_order")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("fix_contact_name_display_order", sharedPreferences.getBoolean(key, false));
			i.putExtra("restart_contacts", true);
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_multiline_incallui_contact_name")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("multiline_incallui_contact_name", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_incallui_display_number_type")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("display_number_type", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_incallui_display_contact_title_company")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("incallui_display_contact_title_company", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.contains("pref_cat_contacts_incallui_contact_name_size")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("incallui_contact_name_size", sharedPreferences.getInt("pref_cat_contacts_incallui_contact_name_size", 233));
			i.putExtra("enable", sharedPreferences.getBoolean("pref_cat_contacts_incallui_contact_name_size_enable", false));
			sendBroadcast(i);
		} else if (key.contains("pref_cat_contacts_incallui_contact_title_company_size")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("incallui_contact_title_company_size", sharedPreferences.getInt("pref_cat_contacts_incallui_contact_title_company_size", 140));
			i.putExtra("enable", sharedPreferences.getBoolean("pref_cat_contacts_incallui_contact_title_company_size_enable", false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_swipe_list_item") || key.equals("pref_cat_contacts_list_item_click_mode") || key.equals("pref_cat_contacts_hide_on_dialing") || 
				key.equals("pref_cat_contacts_hide_keyboard_on_start") || key.startsWith("pref_cat_contacts_dialpad_buttons_height_factor") || 
				key.startsWith("pref_cat_contacts_dialer_input_height_factor") || key.equals("pref_cat_contacts_contact_name_display_type") || key.equals("pref_cat_contacts_calllog_fix_call_type_icon") ||
				key.equals("pref_cat_contacts_enable_preferred_sim") || key.equals("pref_cat_contacts_dial_buttons_mode") || key.equals("pref_cat_contacts_enable_16_9_contacts_photo") || 
				key.equals("pref_cat_contacts_quick_dial") || key.equals("pref_cat_contacts_quick_dial_2") || key.equals("pref_cat_contacts_quick_dial_3") || key.equals("pref_cat_contacts_quick_dial_4") || key.equals("pref_cat_contacts_quick_dial_5") || key.equals("pref_cat_contacts_quick_dial_6") || key.equals("pref_cat_contacts_quick_dial_7") || 
				key.equals("pref_cat_contacts_quick_dial_8") || key.equals("pref_cat_contacts_quick_dial_9") || key.endsWith("_sim")) {
			// Reached by any key in the list, any key starting with either height-factor prefix,
			// or any other key ending in "_sim". It sends only restart_contacts and no setting
			// value.
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("restart_contacts", true);
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_max_brightness_on_incomming_call")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("max_brightness_on_incomming_call", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.startsWith("pref_cat_contacts_contact_name_stroke")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("contact_name_stroke", sharedPreferences.getBoolean("pref_cat_contacts_contact_name_stroke", false));
			i.putExtra("contact_name_stroke_width", sharedPreferences.getInt("pref_cat_contacts_contact_name_stroke_width", 20));
			i.putExtra("contact_name_stroke_color", sharedPreferences.getInt("pref_cat_contacts_contact_name_stroke_color", 0xa6000000));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_call_record_sampling_rate") || key.equals("pref_cat_contacts_call_record_bitrate")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("call_record_sampling_rate", Integer.valueOf(sharedPreferences.getString(
					"pref_cat_contacts_call_record_sampling_rate", "0")));
			i.putExtra("call_record_bitrate", Integer.valueOf(sharedPreferences.getString(
					"pref_cat_contacts_call_record_bitrate", "0")));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_incall_floating_notification_mode")) {
			// Stored as a string and parsed the same way, with a missing value giving 0.
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("incall_floating_notification_mode", Integer.valueOf(sharedPreferences.getString(
					"pref_cat_contacts_incall_floating_notification_mode", "0")));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_fix_russian_T9_search")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("fix_russian_t9_search", sharedPreferences.getBoolean(key, false));
			i.putExtra("restart_contacts", true);
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_extended_T9_search")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("extended_t9_search", sharedPreferences.getBoolean(key, false));
			i.putExtra("restart_contacts", true);
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_fix_russian_alphabet_indexer")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("fix_russian_alphabet_indexer", sharedPreferences.getBoolean(key, false));
			i.putExtra("restart_contacts", true);
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_lock_screen_when_call_ends_by_power_button")) {
			// The only branch that uses the MOD_HWKEYS_APPLY action. It passes the key name and
			// value as generic "key" and "val" extras instead of a named extra.
			Intent i = new Intent("software.fensario.xmiui.MOD_HWKEYS_APPLY");
			i.putExtra("key", key);
			i.putExtra("val", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_fix_filters")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("fix_filters", sharedPreferences.getBoolean(key, false));
			i.putExtra("restart_contacts", true);
			sendBroadcast(i);
		} else if (key.equals("pref_cat_contacts_incallui_call_info_margin_top")) {
			Intent i = new Intent("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			i.putExtra("call_info_margin_top", sharedPreferences.getInt(key, 0));
			sendBroadcast(i);
		} else {
			// Keys with no branch send nothing. The toast tells the user that Apply or a reboot is
			// needed.
			result = R.string.need_apply_or_reboot;
		}
		// One short toast follows every change, whether or not a broadcast was sent.
		Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered on start so that edits made on this screen are broadcast right away.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregistered on stop, matching onStart. Changes made while the screen is stopped produce
		// no broadcast or toast.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
}
