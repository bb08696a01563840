/*
 * A volume settings screen that loads a preference layout chosen by MIUI version. Whenever a
 * stored preference changes, it broadcasts the new value with the MOD_VOLUME_APPLY action and
 * shows a toast. Recognised keys give an applied message. Unrecognised keys, and the
 * unlink-notification key on KitKat with MIUI 8, give only the reboot message. Change callbacks
 * are registered only between onStart and onStop.
 */
package software.fensario.xmiui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.util.Set;

public class ModVolumeSettingsFragment extends SettingsActivity {
	
	/**
	 * Computed once when the class is initialised and shared by all instances.
	 */
	static int miuiVersion = MiuiUtils.getMiuiVersion();
	   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        // Set before addPreferencesFromResource so the inflated preferences read and write the
        // world-readable file.
        this.getPreferenceManager().setSharedPreferencesMode(MODE_WORLD_READABLE);

        // Only versions 7 and 8 load a layout; any other version leaves the screen empty, and the
        // summaries are still updated.
        if (miuiVersion == 7) {
        	this.addPreferencesFromResource(R.xml.pref_volume7);
        } else if (miuiVersion == 8) {
        	this.addPreferencesFromResource(R.xml.pref_volume8);
        }
        this.updateSummaries(getPreferenceScreen());
    }

    
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    	return true;
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// Keys that match no branch below keep this reboot message.
		int msgId = R.string.need_reboot;
		
		// Each branch builds a fresh intent carrying only the changed value, under an extra name
		// of its own.
		if (key.equals("pref_cat_volume_use_volume_panels")) {
    		Intent completeIntent = new Intent("software.fensario.xmiui.MOD_VOLUME_APPLY");
			completeIntent.putExtra("use_volume_panels", sharedPreferences.getBoolean(key, false));
			this.sendBroadcast(completeIntent);
			msgId = R.string.applied;
		} else if (key.equals("pref_cat_volume_unlink_notification")) {
			// KITKAT is API level 19. In this combination no broadcast is sent, and only the
			// reboot message is shown.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && miuiVersion == 8) {
				msgId = R.string.need_reboot;
			} else {
	    		Intent completeIntent = new Intent("software.fensario.xmiui.MOD_VOLUME_APPLY");
				completeIntent.putExtra("unlink_notification_volume", sharedPreferences.getBoolean(key, false));
				this.sendBroadcast(completeIntent);
		    	// MIUI 8 also gets a SystemUI broadcast asking for a restart.
		    	if (miuiVersion == 8) {
		        	Intent uiIntent = new Intent("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
		    		uiIntent.putExtra("restart", true);
		    		this.sendBroadcast(uiIntent);
		    	}
				msgId = R.string.applied;
			}
		} else if (key.equals("pref_cat_volume_panel_timeout")) {
    		Intent completeIntent = new Intent("software.fensario.xmiui.MOD_VOLUME_APPLY");
			// Falls back to 3000 when the value is absent.
			completeIntent.putExtra("volume_panel_timeout", sharedPreferences.getInt(key, 3000));
			this.sendBroadcast(completeIntent);
			msgId = R.string.applied;
		} else if (key.equals("pref_cat_volume_panels")) {
    		Intent completeIntent = new Intent("software.fensario.xmiui.MOD_VOLUME_APPLY");
    		Set<String> set = sharedPreferences.getStringSet(key, null);
			// The set is copied into a String array, sized to the set, for the extra.
			completeIntent.putExtra("volume_panels", set.toArray(new String[set.size()]));
			this.sendBroadcast(completeIntent);
			msgId = R.string.applied;
		} else if (key.endsWith("_max")) {
			Intent completeIntent = new Intent("software.fensario.xmiui.MOD_VOLUME_APPLY");
    		completeIntent.putExtra("volume_override_max", sharedPreferences.getBoolean("pref_cat_volume_override_max", false));
			completeIntent.putExtra("ringer_volume_max", sharedPreferences.getInt("pref_cat_volume_ringer_max", 7));
			completeIntent.putExtra("notifications_volume_max", sharedPreferences.getInt("pref_cat_volume_notifications_max", 7));
			completeIntent.putExtra("media_volume_max", sharedPreferences.getInt("pref_cat_volume_media_max", 15));
			completeIntent.putExtra("alarm_volume_max", sharedPreferences.getInt("pref_cat_volume_alarm_max", 7));
			completeIntent.putExtra("call_volume_max", sharedPreferences.getInt("pref_cat_volume_call_max", 7));
			completeIntent.putExtra("bluetooth_volume_max", sharedPreferences.getInt("pref_cat_volume_bluetooth_max", 15));
			this.sendBroadcast(completeIntent);
			msgId = R.string.applied;
		} else if (key.equals("pref_cat_volume_panel_top")) {
    		Intent completeIntent = new Intent("software.fensario.xmiui.MOD_VOLUME_APPLY");
			completeIntent.putExtra("volume_panel_top", sharedPreferences.getInt(key, 0));
			this.sendBroadcast(completeIntent);
			msgId = R.string.applied;
		} else if (key.equals("pref_cat_settings_always_adjust_media_volume")) {
    		Intent completeIntent = new Intent("software.fensario.xmiui.MOD_VOLUME_APPLY");
			completeIntent.putExtra("always_adjust_media_volume", sharedPreferences.getBoolean(key, false));
			this.sendBroadcast(completeIntent);
			msgId = R.string.applied;
		} else if (key.equals("pref_cat_settings_disable_volume_adjust_sound")) {
    		Intent completeIntent = new Intent("software.fensario.xmiui.MOD_VOLUME_APPLY");
			completeIntent.putExtra("disable_volume_adjust_sound", sharedPreferences.getBoolean(key, false));
			this.sendBroadcast(completeIntent);
			msgId = R.string.applied;
		} else if (key.equals("pref_cat_settings_disable_volume_adjust_vibrate")) {
    		Intent completeIntent = new Intent("software.fensario.xmiui.MOD_VOLUME_APPLY");
			completeIntent.putExtra("disable_volume_adjust_vibration", sharedPreferences.getBoolean(key, false));
			this.sendBroadcast(completeIntent);
			msgId = R.string.applied;
		} else if (key.equals("pref_cat_settings_show_volume_panel_expanded")) {
    		Intent completeIntent = new Intent("software.fensario.xmiui.MOD_VOLUME_APPLY");
			completeIntent.putExtra("show_volume_panel_expanded", sharedPreferences.getBoolean(key, false));
			this.sendBroadcast(completeIntent);
			msgId = R.string.applied;
		} else if (key.equals("disable_safe_media_volume_warning")) {
    		Intent completeIntent = new Intent("software.fensario.xmiui.MOD_VOLUME_APPLY");
			completeIntent.putExtra("disable_safe_media_volume_warning", sharedPreferences.getBoolean(key, false));
			this.sendBroadcast(completeIntent);
			msgId = R.string.applied;
		}
		
        // A toast is shown for every change, including unrecognised keys.
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
	}

	
    @Override
	protected void onStart() {
		super.onStart();
        // Pairing this with the removal in onStop limits change callbacks to while the screen is
        // started.
        prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
	}      
}
