/*
 * Builds the settings screen for the SystemUI tweaks and forwards each change to SystemUI as a
 * broadcast. onCreate loads the preference XML, collects the toggle ids that ToggleManager knows,
 * removes preferences that do not apply to the running MIUI version or SDK level, and sets icons
 * taken from SystemUI's own resources. Between onStart and onStop, onSharedPreferenceChanged maps
 * each changed key to an intent with the action "software.fensario.xmiui.MOD_SYSTEMUI_APPLY" and
 * its extras, then shows a toast saying the change was applied or needs a reboot. The slider
 * listener draws a live preview of the toggle grid. It reads toggleIds, which onCreate fills, and
 * the current rows and columns values. darkIconsPreference is enabled by the same rule on creation
 * and whenever the icon style changes.
 */
package software.fensario.xmiui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import miui.app.ToggleManager;

import software.fensario.preference.SliderPreference;

/**
 * The class registers itself as a SharedPreferences listener and calls
 * super.onSharedPreferenceChanged, so SettingsActivity must provide both the listener role and the
 * inherited prefs field that this class reads.
 */
public class ModSystemUISettingsFragment extends SettingsActivity {

	/**
	 * Holds the ids from 0 to 29 for which ToggleManager.getName returned nonzero, in ascending
	 * order. The preview fills its cells in this order, and any cells beyond the list's size stay
	 * without an image or text.
	 */
	ArrayList<Integer> toggleIds;
	/**
	 * Both sliders are compared by reference in onValueChanged to tell which one moved, so each
	 * must be the exact instance returned by findPreference.
	 */
	SliderPreference columnsPreference;
	SliderPreference rowsPreference;
	/**
	 * Kept as a field so onSharedPreferenceChanged can enable or disable it when the icon style
	 * changes. It is enabled only for styles 1 and 2.
	 */
	Preference darkIconsPreference;
	
	/**
	 * Resolves a drawable by name inside the "com.android.systemui" package. getIdentifier returns
	 * 0 when no resource has that name, so the method returns null, and the callers pass that null
	 * straight to setIcon.
	 */
	private Drawable loadSystemUiDrawable(String name, Resources res) {
		// res must be the Resources of the SystemUI package context, as onCreate passes it, so
		// that the id it returns belongs to that package's resource table.
		int id = res.getIdentifier(name, "drawable", "com.android.systemui");
		if (id > 0)
			return res.getDrawable(id);
		return null;
	}
	
	/**
	 * Runs in four stages: inflate and summarize, collect the toggles and attach the sliders,
	 * remove preferences that do not apply, then set icons and the dark-icons enabled state. The
	 * findPreference calls for the sliders and the dark-icons preference expect those keys to be
	 * present in pref_systemui; a missing key gives null and the next call on it throws.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_WORLD_READABLE);
		// Inflating must come before updateSummaries and every findPreference call below, because
		// until then the screen holds no preferences.
		addPreferencesFromResource(R.xml.pref_systemui);
		updateSummaries(getPreferenceScreen());
		
		/* set up toggle panel preference */
		toggleIds = new ArrayList<>();
		// The try wraps the whole loop, so the first exception from ToggleManager ends the
		// probing, and toggleIds keeps only the ids found before it. For example, if id 5 returns
		// 0, the list jumps from 4 to 6.
		try {
			for(int i = 0; i < 30; i++)  // skip if toggle is missing in current miui version
				if (ToggleManager.getName(i) != 0)
					toggleIds.add(i);
		} catch (Exception e) {}

		// Both casts assume the XML declares these keys as SliderPreference; any other type throws
		// ClassCastException here.
		columnsPreference = (SliderPreference) findPreference("pref_cat_systemui_toggles_panel_columns");
		rowsPreference = (SliderPreference) findPreference("pref_cat_systemui_toggles_panel_rows");

		// One listener serves both sliders, so moving either slider redraws a single shared
		// preview with the latest value of each.
		columnsPreference.setSliderListener(sliderListener);
		rowsPreference.setSliderListener(sliderListener);
		PreferenceScreen screen = getPreferenceScreen();

		// PreferenceGroup.removePreference searches only direct children, so these keys must sit
		// directly under the root screen. A key nested in a category would stay in place, and the
		// call would return false.
		if (MiuiUtils.getMiuiVersion() == 7) { 
			screen.removePreference(findPreference("pref_cat_systemui_notification_panel_background_color"));
			screen.removePreference(findPreference("pref_cat_systemui_replace_notification_panel_background"));
			screen.removePreference(findPreference("pref_cat_systemui_toggles_list"));
			screen.removePreference(findPreference("pref_cat_systemui_statusbar_blur_background"));
			screen.removePreference(findPreference("pref_cat_systemui_statusbar_weather_type"));
			screen.removePreference(findPreference("pref_cat_systemui_show_expanded_statusbar_clock"));
		}

		// KITKAT is API 19, so these two preferences appear only on API 20 and higher.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			screen.removePreference(findPreference("pref_cat_systemui_disable_keyboard_notifications"));
			screen.removePreference(findPreference("pref_cat_systemui_fix_next_alarm_type"));
		}
		
		// CONTEXT_IGNORE_SECURITY lets this app load SystemUI's resources. If the package is
		// missing, createPackageContext throws NameNotFoundException. Because a single catch
		// covers every setIcon call, a failure partway through leaves the icons already set and
		// skips the rest.
		try {
			/* Set status icons preferences icons */
			Context c = createPackageContext("com.android.systemui", Context.CONTEXT_IGNORE_SECURITY);
			Resources res = c.getResources();
			// Each icon uses the "_darkmode" variant of the SystemUI drawable. A name that this
			// SystemUI build lacks gives a null icon for that preference only.
			findPreference("pref_cat_systemui_status_icons_alarm").setIcon(loadSystemUiDrawable("stat_sys_alarm_darkmode", res));
			findPreference("pref_cat_systemui_status_icons_bluetooth").setIcon(loadSystemUiDrawable("stat_sys_data_bluetooth_darkmode", res));
			findPreference("pref_cat_systemui_status_icons_bluetooth_handsfree_battery").setIcon(loadSystemUiDrawable("stat_sys_bluetooth_handsfree_battery_darkmode", res));
			findPreference("pref_cat_systemui_status_icons_headset").setIcon(loadSystemUiDrawable("stat_sys_headset_darkmode", res));
			findPreference("pref_cat_systemui_status_icons_gps").setIcon(loadSystemUiDrawable("stat_sys_gps_on_darkmode", res));
			findPreference("pref_cat_systemui_status_icons_nfc").setIcon(loadSystemUiDrawable("stat_sys_data_nfc_darkmode", res));
			findPreference("pref_cat_systemui_status_icons_sync_active").setIcon(loadSystemUiDrawable("stat_sys_sync_active_darkmode", res));
			findPreference("pref_cat_systemui_status_icons_sync_error").setIcon(loadSystemUiDrawable("stat_sys_sync_error_darkmode", res));
			findPreference("pref_cat_systemui_status_icons_ringer_silent").setIcon(loadSystemUiDrawable("stat_sys_ringer_silent_darkmode", res));
			findPreference("pref_cat_systemui_status_icons_quiet_mode").setIcon(loadSystemUiDrawable("stat_sys_quiet_mode_darkmode", res));
			findPreference("pref_cat_systemui_status_icons_roaming_cdma").setIcon(loadSystemUiDrawable("stat_sys_roaming_cdma_0_darkmode", res));
		} catch (Exception e) {}

		darkIconsPreference = findPreference("pref_cat_systemui_dark_notifications_icons");
		// List preferences store their values as strings, so the style is parsed here. A missing
		// value falls back to "0", which disables the dark-icons option. This rule must match the
		// one in the notifications_icons_style branch of onSharedPreferenceChanged.
		switch (Integer.valueOf(prefs.getString("pref_cat_systemui_notifications_icons_style", "0"))) {
		case 1:
		case 2:
			darkIconsPreference.setEnabled(true);
			break;
		default:
			darkIconsPreference.setEnabled(false);
			break;
		}
	}

	/**
	 * Handles two keys. "apply" broadcasts a restart request and then closes the activity stack.
	 * "clock_format" opens ModSystemUIClockFormat. The method returns true for every click,
	 * handled or not, and never calls the superclass.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		final String key = preference.getKey();
		// Preferences without a key, such as categories, give a null or empty key, and they are
		// skipped here before any equals call.
		if (!TextUtils.isEmpty(key)) {
			if (key.equals("pref_cat_systemui_apply")) {
				Intent i = new Intent();
				i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
				i.putExtra("restart", true);
				// The broadcast goes out before finishAffinity, so the restart request is sent
				// even though this activity and the other activities below it with the same
				// affinity are closed right after.
				sendBroadcast(i);
				finishAffinity();
			} else if (key.equals("pref_cat_systemui_statusbar_clock_format")) {
				startActivity(new Intent(this, ModSystemUIClockFormat.class));
			}
		}
		return true;
	}
	
	/**
	 * Registration lives in onStart and removal in onStop, so only changes made while the screen
	 * is started are broadcast. The register and unregister calls must stay paired to avoid a
	 * listener left behind.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
 
	@Override
	public void onStop() { 
		super.onStop();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * The super call runs first, then an else-if chain tests the key in order, and only the first
	 * match sends its intent. Each branch reads the stored value with the default it passes, which
	 * is what is sent if the key has no value. stringId starts as "applied". It becomes
	 * "need_reboot" for the blur radius branch and for any key that no branch matches.
	 */
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		int stringId = R.string.applied;
		// Both the angle key and the enable key send the full pair, so the receiver always gets a
		// consistent state whichever one changed.
		if (key.equals("pref_cat_systemui_recents_animation_angle") ||
				key.equals("pref_cat_systemui_recents_animation_enable")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("recents_animation_apply", true);
			i.putExtra("enable", sharedPreferences.getBoolean("pref_cat_systemui_recents_animation_enable", false));
			i.putExtra("angle", sharedPreferences.getInt("pref_cat_systemui_recents_animation_angle", 0));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_allow_hide_statusbar_clock")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("hide_statusbar_clock_apply", true);
			// This key and a few others, such as the expanded carrier and statusbar search keys,
			// default to true instead of false.
			i.putExtra("allow", sharedPreferences.getBoolean(key, true));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_notification_tickers")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("notification_ticker", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_notification_tickers_text_size")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("notification_ticker_text_size", sharedPreferences.getInt(key, 11));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_notification_tickers_on_keyguard")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("ticker_show_on_keyguard", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_notification_ticker_segment_delay")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("ticker_segment_delay", sharedPreferences.getInt(key, 3000));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_expand_notifications_mode")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			// The value is stored as a string and parsed with Integer.valueOf. A stored string
			// that is not a number throws NumberFormatException out of this callback before the
			// toast is shown. The same applies to every branch that parses a string.
			i.putExtra("expand_notifications_mode", Integer.valueOf(sharedPreferences.getString(key, "0")));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_toggles_panel_rows")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("toggles_rows", sharedPreferences.getInt(key, 3));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_toggles_panel_columns")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("toggles_columns", sharedPreferences.getInt(key, 3));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_toggles_list_columns")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("toggles_list_columns", sharedPreferences.getInt(key, 4));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_toggles_list_rows")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("toggles_list_rows", sharedPreferences.getInt(key, 3));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_toggles_list_hide_edit_toggle")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("toggles_list_hide_edit_toggle", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_weather_type")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("statusbar_weather_type", Integer.valueOf(sharedPreferences.getString(key, "0")));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_show_expanded_statusbar_clock")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("expanded_statusbar_clock", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_clock_pos")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("clock_position", Integer.valueOf(sharedPreferences.getString(key, "0")));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_clock_text_size")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("clock_text_size", sharedPreferences.getInt(key, 11));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_signal_cluster_pos")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("signal_cluster_position", Integer.valueOf(sharedPreferences.getString(key, "2")));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_battery_pos")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("battery_position", Integer.valueOf(sharedPreferences.getString(key, "2")));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_battery_dimens_mult")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("battery_dimens_mult", sharedPreferences.getInt(key, 100));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_battery_text_size")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("battery_text_size", sharedPreferences.getInt(key, 10));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_hide_battery_percent_sign")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("battery_hide_percent_sign", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_status_icons_pos")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("status_icons_position", Integer.valueOf(sharedPreferences.getString(key, "2")));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_status_icons_dimens_mult")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("status_icons_dimens_mult", sharedPreferences.getInt(key, 100));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_network_speed_pos")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("network_speed_position", Integer.valueOf(sharedPreferences.getString(key, "2")));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_network_speed_text_size")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("network_speed_text_size", sharedPreferences.getInt(key, 11));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_hide_network_speed_when_zero")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("hide_network_speed_when_zero", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_notification_icons_pos")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("notifications_icons_position", Integer.valueOf(sharedPreferences.getString(key, "0")));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_notification_icons_dimens_mult")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("notification_icons_dimens_mult", sharedPreferences.getInt(key, 100));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_right_wifi_icon")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("right_wifi_icon", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_battery_text_pos")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("battery_text_pos", Integer.valueOf(sharedPreferences.getString(key, "2")));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_omni_network_speed")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("omni_network_speed", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_network_speed_update_interval")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("network_speed_update_interval", sharedPreferences.getInt(key, 4000));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_signal_cluster_show")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("signal_cluster_show", Integer.valueOf(sharedPreferences.getString(key, "0")));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_signal_cluster_dimens_mult")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("signal_cluster_dimens_mult", sharedPreferences.getInt(key, 100));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_hide_traffic_arrows")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("hide_traffic_arrows", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_max_notification_icons_count") ||
				key.equals("pref_cat_systemui_statusbar_max_notification_icons_count_enable")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("max_notification_icons_count_enable", sharedPreferences.getBoolean("pref_cat_systemui_statusbar_max_notification_icons_count_enable", false));
			i.putExtra("max_notification_icons_count", sharedPreferences.getInt("pref_cat_systemui_statusbar_max_notification_icons_count", 10));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_autoexpand_notifications")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("autoexpand_notifications", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_hide_battery")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("battery_hide", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_shade_statusbar")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("shade_statusbar", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_custom_notifications_buttons_text_size") ||
				key.equals("pref_cat_systemui_statusbar_custom_notifications_buttons_text_size_enable")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("notifications_buttons_text_size_enable", sharedPreferences.getBoolean("pref_cat_systemui_statusbar_custom_notifications_buttons_text_size_enable", false));
			i.putExtra("notifications_buttons_text_size", sharedPreferences.getInt("pref_cat_systemui_statusbar_custom_notifications_buttons_text_size", 11));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_show_expanded_statusbar_carrier")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("show_expanded_statusbar_carrier", sharedPreferences.getBoolean(key, true));
			sendBroadcast(i);
		}  else if (key.equals("pref_cat_systemui_dark_notifications_icons")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("dark_notifications_icons", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_smart_notification_panel_mode")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("smart_notification_panel_mode", Integer.valueOf(sharedPreferences.getString(key, "0")));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_show_statusbar_search")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("show_statusbar_search", sharedPreferences.getBoolean(key, true));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_replace_notification_panel_background") ||
				key.equals("pref_cat_systemui_notification_panel_background_color")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("replace_notification_panel_background",
					sharedPreferences.getBoolean("pref_cat_systemui_replace_notification_panel_background", false));
			i.putExtra("notification_panel_background_color",
					sharedPreferences.getInt("pref_cat_systemui_notification_panel_background_color", 0xE0808080));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_custom_notifications_colors") ||
				key.equals("pref_cat_systemui_notifications_text_color") ||
				key.equals("pref_cat_systemui_notifications_buttons_color")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("custom_notifications_colors",
					sharedPreferences.getBoolean("pref_cat_systemui_custom_notifications_colors", false));
			i.putExtra("notifications_text_color",
					sharedPreferences.getInt("pref_cat_systemui_notifications_text_color", Color.WHITE));
			i.putExtra("notifications_buttons_color",
					sharedPreferences.getInt("pref_cat_systemui_notifications_buttons_color", Color.WHITE & 0x00FFFFFF));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_custom_statusbar_colors") ||
				key.equals("pref_cat_systemui_custom_statusbar_icons_colors") ||
				key.equals("pref_cat_systemui_statusbar_light_color") ||
				key.equals("pref_cat_systemui_statusbar_dark_color")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("custom_statusbar_colors",
					sharedPreferences.getBoolean("pref_cat_systemui_custom_statusbar_colors", false));
			i.putExtra("color_light", sharedPreferences.getInt("pref_cat_systemui_statusbar_light_color", 0xCCFFFFFF));
			i.putExtra("color_dark", sharedPreferences.getInt("pref_cat_systemui_statusbar_dark_color", 0xA6000000));
			i.putExtra("custom_icons_colors",
					sharedPreferences.getBoolean("pref_cat_systemui_custom_statusbar_icons_colors", false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_enable_blur_background")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			boolean enableBlur = sharedPreferences.getBoolean(key, false);
			i.putExtra("enable_blur_background", enableBlur);
			// When blur is turned off, the radius is forced to 0 in the same intent. When it is
			// on, the stored radius is sent, with 10 as the default.
			if (enableBlur)
				i.putExtra("blur_background_radius", sharedPreferences.getInt("pref_cat_systemui_statusbar_blur_background_radius", 10));
			else
				i.putExtra("blur_background_radius", 0);
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_blur_background_radius")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("blur_background_radius", sharedPreferences.getInt(key, 10));
			sendBroadcast(i);
			stringId = R.string.need_reboot;
		} else if (key.equals("pref_cat_systemui_statusbar_blur_background_shade_color")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("blur_background_shade_color", sharedPreferences.getInt(key, Color.BLACK));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_statusbar_blur_background_shade_power")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("blur_background_shade_power", sharedPreferences.getInt(key, 50));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_disable_fullscreen_keyboard")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("disable_fullscreen_keyboard", sharedPreferences.getBoolean(key, true));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_remove_notification_when_dismiss_floating_window")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("remove_notification_when_dismiss_floating_window", sharedPreferences.getBoolean(key, true));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_disable_keyboard_notifications")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("disable_keyboard_notifications", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_disable_play_charging_battery_sound")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("disable_charger_plugging_sound", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_disable_play_disconnect_battery_sound")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("disable_charger_unplugging_sound", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_disable_play_low_battery_sound")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("disable_low_battery_sound", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_disable_show_low_battery_warning")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("disable_low_battery_warning", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.startsWith("pref_cat_systemui_low_battery_warning_level")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("low_battery_warning_level_enable", sharedPreferences.getBoolean("pref_cat_systemui_low_battery_warning_level_enable", false));
			i.putExtra("low_battery_warning_level", sharedPreferences.getInt("pref_cat_systemui_low_battery_warning_level", 25));
			sendBroadcast(i);
		} else if (key.startsWith("pref_cat_systemui_critical_battery_warning_level")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("critical_battery_warning_level_enable", sharedPreferences.getBoolean("pref_cat_systemui_critical_battery_warning_level_enable", false));
			i.putExtra("critical_battery_warning_level", sharedPreferences.getInt("pref_cat_systemui_critical_battery_warning_level", 10));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_disable_wakeup_when_charger_plugged")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("disable_wakeup_when_charger_plugging", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_disable_wakeup_when_charger_unplugged")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("disable_wakeup_when_charger_unplugging", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else if (key.startsWith("pref_cat_systemui_status_icons_")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("status_icons_visibility_enable", 
					sharedPreferences.getBoolean("pref_cat_systemui_status_icons_visibility_enable", false));
			i.putExtra("status_icons_alarm", 
					sharedPreferences.getBoolean("pref_cat_systemui_status_icons_alarm", true));
			i.putExtra("status_icons_bluetooth", 
					sharedPreferences.getBoolean("pref_cat_systemui_status_icons_bluetooth", true));
			i.putExtra("status_icons_bluetooth_battery", 
					sharedPreferences.getBoolean("pref_cat_systemui_status_icons_bluetooth_handsfree_battery", true));
			i.putExtra("status_icons_headset", 
					sharedPreferences.getBoolean("pref_cat_systemui_status_icons_headset", true));
			i.putExtra("status_icons_gps", 
					sharedPreferences.getBoolean("pref_cat_systemui_status_icons_gps", true));
			i.putExtra("status_icons_nfc", 
					sharedPreferences.getBoolean("pref_cat_systemui_status_icons_nfc", true));
			i.putExtra("status_icons_sync_active", 
					sharedPreferences.getBoolean("pref_cat_systemui_status_icons_sync_active", true));
			i.putExtra("status_icons_sync_error", 
					sharedPreferences.getBoolean("pref_cat_systemui_status_icons_sync_error", true));
			i.putExtra("status_icons_ringer_silent", 
					sharedPreferences.getBoolean("pref_cat_systemui_status_icons_ringer_silent", true));
			i.putExtra("status_icons_quiet_mode", 
					sharedPreferences.getBoolean("pref_cat_systemui_status_icons_quiet_mode", true));
			i.putExtra("status_icons_roaming_cdma", 
					sharedPreferences.getBoolean("pref_cat_systemui_status_icons_roaming_cdma", true));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_fix_next_alarm_type")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("fix_next_alarm_type", Integer.valueOf(sharedPreferences.getString(key, "0")));
			sendBroadcast(i);
		} else if (key.equals("pref_cat_systemui_notifications_icons_style")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			int style = Integer.valueOf(sharedPreferences.getString(key, "0"));
			i.putExtra("notifications_icons_style", style);
			sendBroadcast(i);
			// The intent goes out first, then the same style rule used in onCreate updates
			// darkIconsPreference, so the option follows the style while the screen is open.
			switch (style) {
			case 1:
			case 2:
				darkIconsPreference.setEnabled(true);
				break;
			default:
				darkIconsPreference.setEnabled(false);
				break;
			}
		} else if (key.equals("pref_cat_systemui_color_ext_reboot")) {
			Intent i = new Intent();
			i.setAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
			i.putExtra("color_ext_reboot", sharedPreferences.getBoolean(key, false));
			sendBroadcast(i);
		} else
			stringId = R.string.need_reboot;

		// Shown after every change that reaches this point. A key with no branch shows
		// "need_reboot". A parse failure above throws before this line, so no toast appears.
		Toast.makeText(this, stringId , Toast.LENGTH_SHORT).show();
    }

	/* builds a preview of the toggles panel for the columns and rows sliders */
	SliderPreference.SliderListener sliderListener = new SliderPreference.SliderListener() {

		// Pixel sizes for the stock 3x3 layout, converted from dp in onBindPreview and scaled for
		// the current grid on each rebuild.
		int toggleWidth, toggleHeight, spacing, sidePadding, bottomPadding;
		LinearLayout column;
		Resources res;
		// These hold the latest value of each slider. Moving the rows slider therefore keeps the
		// column count last set, and the reverse.
		int rows, columns;

		// Only the slider identified by reference updates its field. A slider that is neither one
		// still triggers a rebuild with the unchanged values.
		@Override
		public void onValueChanged(int value, SliderPreference sliderPreference) {
			if (sliderPreference == rowsPreference) {
				rows = value;
			} else if (sliderPreference == columnsPreference) {
				columns = value;
			}
			// The sizes are scaled so the stock 3x3 grid keeps its base values; with 4 columns the
			// width passed is toggleWidth*3/4, so each cell shrinks as columns grow. Integer
			// division truncates, and a 0 from the slider would throw ArithmeticException.
			buildToggleGrid(column, columns,
					toggleWidth * 3 / columns,
					rows, toggleHeight * 3 / rows,
					spacing * 3 / columns);
			// The bottom padding is scaled the same way as the row height. For example, with a
			// bottom padding of 60 px and 4 rows, 60 * 3 / 4 gives 45 px.
			column.setPadding(0, 0, 0, bottomPadding * 3 / rows);
		}

		// Clears the container, then adds rowCount horizontal rows of height rowHeight. Each row
		// gets columnCount cells that share its width equally, and the cells are filled from
		// toggleIds in row-major order.
		private void buildToggleGrid(LinearLayout linearLayout, int columnCount, int cellWidth,
			int rowCount, int rowHeight, int cellSpacing) {
			linearLayout.removeAllViews();
			// A negative count leaves the preview empty after it is cleared. A count of 0
			// continues and builds rows that have no cells.
			if (columnCount < 0) {
				return;
			}
			Context context = linearLayout.getContext();
			// The index keeps counting across rows, so with 3 columns the second row starts at
			// toggleIds entry 3. With 7 ids on a 3x3 grid, the last two cells get no toggle.
			int toggleIdsIndex = 0;
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			Resources miuiRomResources = null;
			try {
				PackageManager pm = context.getPackageManager();
				// The toggle images and names are resource ids inside the "com.miui.rom" package,
				// so they are resolved through that package's Resources. The lookup runs on every
				// rebuild.
				miuiRomResources = pm.getResourcesForApplication("com.miui.rom");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			for (int i = 0; i < rowCount; i++) {
				LinearLayout rowLayout = new LinearLayout(context);
				LayoutParams rowLayoutParams = new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					rowHeight);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout.setPadding(sidePadding, 0, sidePadding, 0);
				linearLayout.addView(rowLayout, rowLayoutParams);
				for (int j = 0; j < columnCount; j++) {
					View view = layoutInflater.inflate(R.layout.status_bar_expanded_toggle, null);
					if (toggleIdsIndex < toggleIds.size()) {
						ImageView imageView = (ImageView) view.findViewById(R.id.toggle_image);
						TextView textView = (TextView) view.findViewById(R.id.toggle);
						// Assumes miuiRomResources is non-null; when the "com.miui.rom" lookup above
						// failed, it stays null and this call throws a NullPointerException while the
						// preview is built.
						Drawable drawable = miuiRomResources.getDrawable(ToggleManager.getImageResource(toggleIds.get(toggleIdsIndex), false)).mutate();
						// mutate gives this drawable its own state, so the black SRC_IN filter
						// tints only this preview copy and leaves other uses of the same resource
						// unchanged. SRC_IN keeps the drawable's shape and replaces its color with
						// black.
						drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
						imageView.setImageDrawable(drawable);
						textView.setText(miuiRomResources.getText(ToggleManager.getName(toggleIds.get(toggleIdsIndex))));
						// Image and text are made visible only for cells that have a toggle. Cells
						// past the end of toggleIds keep the visibility set in the layout.
						imageView.setVisibility(View.VISIBLE);
						textView.setVisibility(View.VISIBLE);
						toggleIdsIndex++;
					}
					// A width of 0 with weight 1.0 gives each cell an equal share of the row,
					// whatever the column count.
					rowLayout.addView(view, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
				}
			}
		}

		// Seeds rows and columns from the saved slider values, with 3 as the default for each. It
		// converts the base sizes from dp and builds the first grid into a new vertical
		// LinearLayout with the same formulas that onValueChanged uses.
		@Override
		public void onBindPreview(LinearLayout previewContainer) {
			columns = prefs.getInt("pref_cat_systemui_toggles_panel_columns", 3);
			rows = prefs.getInt("pref_cat_systemui_toggles_panel_rows", 3);
			res = getResources();
			toggleHeight = MiuiUtils.dpToPx(res, 95);
			bottomPadding = MiuiUtils.dpToPx(res, 25);
			spacing = MiuiUtils.dpToPx(res, 14.33f);
			toggleWidth = MiuiUtils.dpToPx(res, 130);
			sidePadding = MiuiUtils.dpToPx(res, 20);
			// column is kept in a field so onValueChanged can rebuild it. onValueChanged must not
			// run before onBindPreview, or column is still null.
			column = new LinearLayout(ModSystemUISettingsFragment.this);
			// The preview's outer size is fixed at 354x314 dp. Only the cells inside it are
			// scaled, so adding rows or columns makes each cell smaller.
			LayoutParams layoutParams = new LayoutParams(
				MiuiUtils.dpToPx(res, 354),
				MiuiUtils.dpToPx(res, 314));
			column.setOrientation(LinearLayout.VERTICAL);
			column.setPadding(0, 0, 0, bottomPadding * 3 / rows);
			// For the default 3x3 grid, each value * 3 / 3 leaves the base sizes unchanged. For
			// example, with 5 rows the row height is toggleHeight * 3 / 5.
			buildToggleGrid(
				column, columns,
				toggleWidth * 3 / columns,
				rows, toggleHeight * 3 / rows,
				spacing * 3 / columns);
			// The grid is added to the container first and the container is made visible
			// afterwards, so it never shows empty.
			previewContainer.addView(column, layoutParams);
			previewContainer.setVisibility(View.VISIBLE);
		}
	};
}
