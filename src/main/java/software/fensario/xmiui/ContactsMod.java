/*
 * Changes the behaviour of the stock Contacts and dialer app from inside its own process through
 * Xposed hooks. handleLoadPackage reads every preference into static fields once, then installs
 * hooks in groups, each gated by a preference and wrapped in its own try block so that one missing
 * class does not stop the later groups. The ContactsApplication.onCreate hook fills the shared
 * static state that the later hooks read: icons, strings, SIM slot ids, resource ids and the
 * MSimCardUtils instance. For the call log, bindView tags each row with its data id, contact id
 * and number. The onListItemClick hook copies those tags into static fields, and the
 * CallIntentBuilder.start hook reads them to swap the call for another action or to pick a
 * preferred SIM. Other hooks add the swipe menus, the per-number SIM selector and the ringer
 * volume entry in contact details, and change dialpad keys, name display, photo crop, T9 result
 * text and contact filters.
 */
package software.fensario.xmiui;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XModuleResources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.widget.SeekBar;
import miui.widget.SlidingButton;

import software.fensario.ui.menu.ActionMenuContext;
import software.fensario.ui.menu.ActionMenuView;
import software.fensario.ui.menu.SwipeItemView;

/**
 * Every field and method is static, so all hooks, listeners and hooked instances in the process
 * share one copy of this state. Each hook reads the values as they are when it fires, not as they
 * were when it was installed.
 */
public class ContactsMod {
	// call log item views are tagged with: data id, contact id, number
	private static final int TAG_DATA_ID = 0x7f000000;
	/**
	 * The same three keys are reused on the SIM selector icon in contact details. There
	 * TAG_DATA_ID holds the phone row's data Uri and TAG_CONTACT_ID holds that row's current slot
	 * value, not a contact id.
	 */
	private static final int TAG_CONTACT_ID = 0x7f000001;
	private static final int TAG_NUMBER = 0x7f000002;

	/**
	 * Pixel distances a finger must move before a gesture is classed as a scroll or a swipe. The
	 * defaults of 5 are replaced by MiuiUtils.dpToPx(context, 5.0f) whenever the list setup hook
	 * runs. Vertical movement is tested first, so a diagonal drag that passes both limits at once
	 * counts as a scroll.
	 */
	private static int scrollSlop = 5;
	private static int swipeSlop = 5;
	/**
	 * Coordinates of the latest ACTION_DOWN on the call log list. Each ACTION_MOVE measures dx and
	 * dy from this point, not from the previous move.
	 */
	private static float downX;
	private static float downY;
	// 0 = undecided, 1 = horizontal swipe, 2 = vertical scroll
	private static int touchMode;
	/**
	 * List position under the most recent ACTION_DOWN. The next down compares against it to tell
	 * whether the touch lands on the row whose menu is open. It is set to -1 when a swipe ends
	 * with the menu closed, so the next tap on that row is not treated as a repeat.
	 */
	private static int touchedPosition;
	private static boolean touchConsumed;
	/**
	 * The row that receives the current swipe gesture. The popup dismiss listener, the menu-open
	 * animation and the SMS and data click listeners all close this one row, which keeps at most
	 * one row menu in play at a time.
	 */
	private static SwipeItemView activeSwipeItem;
	/**
	 * Maps an account type string to that account type's display icon. It is built in the list
	 * setup hook, and its keys are compared with the account_type values that group
	 * contactDataCache entries.
	 */
	private static Map<String, Drawable> accountIcons;
	/**
	 * Maps a contact id to an ArrayMap of account type to ArrayList of DataEntry. A contact is
	 * queried only on its first bind, and the whole map is replaced each time the list setup hook
	 * runs. Changes to a contact's data are therefore not shown until the list is set up again.
	 */
	private static Map<Integer, ArrayMap> contactDataCache;
	private static Drawable smsIcon;
	private static Drawable callIcon;
	/**
	 * Pixel sizes for the swipe menus, all computed in the list setup hook. They stay 0 until that
	 * hook has run, and newView and bindView use them as they stand.
	 */
	private static int dividerWidth;
	private static int actionMargin;
	private static int actionIconSize;
	/**
	 * The call log ListView saved by the list setup hook. The menu-open listener uses it to find a
	 * row's position and to click that row.
	 */
	private static ListView callLogListView;
	/**
	 * Both listeners are shared by every row and take all their input from the clicked view's tag.
	 * bindView must therefore set the tag before the icon can be tapped.
	 */
	private static android.view.View.OnClickListener dataEntryClickListener;
	private static android.view.View.OnClickListener smsClickListener;
	private static boolean quickDialEnabled;
	private static int callSim1Id;
	/**
	 * Slot 0 belongs to dialpad key 2 and slot 7 to key 9. A SIM value of 1 or 2 picks simSlotId1
	 * or simSlotId2, and any other value leaves the call's slot at the app default. Both arrays
	 * exist only when quickDialEnabled is set, and they are read only by hooks installed under
	 * that same flag.
	 */
	private static String[] quickDialNumbers;
	private static int[] quickDialSims;
	private static boolean swipeListItem;
	/**
	 * Parsed from a string preference. 0 keeps the normal call on a call log row click. 1 opens
	 * the contact's quick contact card instead, and 2 opens the call history screen for the row's
	 * number.
	 */
	private static int listItemClickMode;
	/**
	 * 1 makes the dialer's SIM 1 button dial simSlotId1 and 2 makes it dial simSlotId2. Any other
	 * value installs no dial button hooks. The initial 1 is always overwritten in
	 * handleLoadPackage, where the preference default is "0".
	 */
	private static int dialButtonsMode = 1;
	/**
	 * While true, the call log touch listener returns false at once and the list handles every
	 * event on its own.
	 */
	private static boolean touchDisabled;
	/**
	 * True only while TwelveKeyDialerFragment.onListItemClick runs, so the call hooks can tell a
	 * call started by a row click from any other call.
	 */
	private static boolean isInOnListItemClick;
	/**
	 * Set by the menu-open listener just before it clicks the row, so that one call goes through
	 * even in click modes 1 and 2. The startVoiceMail or start hook that lets the call through
	 * clears it again.
	 */
	private static boolean isAllowOnceOnListItemClick;
	/**
	 * When set, the INCALLUI_STARTED broadcast sends the task of the activity returned by
	 * MiuiUtils.getCurrentActivity to the back.
	 */
	private static boolean hideOnDialing;
	private static boolean enablePreferredSim;
	private static boolean enableCustomRingerVolume;
	private static Drawable sim1Icon;
	private static Drawable sim2Icon;
	private static Drawable bothSimsIcon;
	private static Drawable ringerIcon;
	/**
	 * The MSimCardUtils instance from its static getInstance, created in the onCreate hook.
	 * hasDualSimCards and the slot id and slot key lookups all call into it, so they need that
	 * hook to have run first.
	 */
	private static Object msimCardUtils;
	/**
	 * Taken from ContactsUtils.supportDualSimCards, or from isMultiSimEnabled if the first call
	 * throws. It is set to true when both calls fail, which keeps the SIM features available.
	 */
	private static boolean supportDualSim;
	/**
	 * Slot ids reported by MSimCardUtils. A stored per-number preference of 1 maps to simSlotId1
	 * and a preference of 2 maps to simSlotId2.
	 */
	private static int simSlotId1;
	private static int simSlotId2;
	/**
	 * Values captured from the clicked call log row before onListItemClick and reset to -1 and
	 * null after it returns. They are only meaningful to a call that starts while onListItemClick
	 * is still running.
	 */
	private static int clickedDataId;
	private static int clickedContactId;
	private static View clickedView;
	/**
	 * True only while updateDialerButtonLayout runs on version 7. During that time the
	 * hasDualActiveSimCards hook reports false.
	 */
	private static boolean inUpdateDialerButtonLayout;
	private static int callSim2Id;
	private static int arrowRightId;
	private static int nameViewId;
	/**
	 * The most recently constructed DialerViewController, saved by a constructor hook on version
	 * 8. The quick dial listener uses it to clear the typed digits.
	 */
	private static Object dialerViewController;
	/**
	 * Resource ids of dialpad keys 2 to 9, looked up in the onCreate hook. The quick dial code
	 * matches them against the id of the long-pressed view.
	 */
	private static int twoId;
	private static int threeId;
	private static int fourId;
	private static int fiveId;
	private static int sixId;
	private static int sevenId;
	private static int eightId;
	private static int nineId;
	private static String ringerVolumeTitle;
	private static String defaultTitle;
	private static String customRingerVolumeTitle;
	private static ContentResolver contentResolver;
	/**
	 * Intent extra key from MSimCardUtils.getSimSlotKey. Putting simSlotId1 or simSlotId2 under
	 * this key selects the SIM for that intent.
	 */
	private static String simSlotKey;
	private static String[] displayNameAltProjection = new String[] {"display_name_alt"};
	/**
	 * 1 gives name views a single line with an endless marquee. 2 allows up to two lines with
	 * tighter spacing, and any other value leaves the views unchanged.
	 */
	private static int contactNameDisplayType;
	private static boolean fixContactNameDisplayOrder;
	private static boolean fixCallTypeIcon;
	private static boolean hideKeyboardOnStart;
	private static boolean forceHideDialpad;
	private static boolean enabledByDefault = true;
	private static boolean enable16x9ContactsPhoto;
	private static TextView t9NameView;
	/**
	 * Drawable the app uses for group photos, or null if the lookup threw. The filter bind hook
	 * shows it for filters of type -3.
	 */
	private static Drawable groupPhotoIcon;
	/**
	 * Set just before the filter loader loads accounts, then consumed by the first filter restore
	 * that follows.
	 */
	private static boolean filterLoadPending;
	/**
	 * Class, method and field names used only by the fixFilters hooks. They are all filled by
	 * initEncodedStrings before any hook is installed.
	 */
	private static String filterSourceClassName;
	private static String filterClassName;
	private static String filterViewClassName;
	private static String filterItemClassName;
	private static String filterLoaderClassName;
	private static String getFiltersMethodName;
	private static String createFilterMethodName;
	private static String restoreFilterMethodName;
	private static String filterTypeFieldName;
	private static String loadAccountsMethodName;
	private static String bindFilterMethodName;
	private static String filterFieldName;
	private static String filterIconFieldName;
	/**
	 * The same receiver is registered twice in the onCreate hook. The MOD_CONTACTS_APPLY
	 * registration requires ModConstants.applyPermission from the sender, while the
	 * INCALLUI_STARTED registration does not.
	 */
	private static BroadcastReceiver applyReceiver = new BroadcastReceiver () {
	  	    @Override
	        public void onReceive (Context context, Intent intent) {
	  	      String action = intent.getAction ();
	  	      if  (action.equals ("software.fensario.xmiui.MOD_CONTACTS_APPLY")) {
	  	    	  XposedBridge.log ("ACTION_MOD_CONTACTS_APPLY:");
	  	    	  // With the restart_contacts extra the process ends. Preferences are read only in
	  	    	  // handleLoadPackage, so new settings take effect when the process next starts.
	  	    	  if  (intent.hasExtra ("restart_contacts")) {
		  	    	    XposedBridge.log ("  restarting contacts app");
		  	    	    try {
			  	    	    System.exit (0);
		  	    	    } catch  (Throwable throwable) {
			  	    	    XposedBridge.log (throwable);
			  	    	    android.os.Process.sendSignal (android.os.Process.myPid (), android.os.Process.SIGNAL_KILL);
		  	    	    }
	  	    	  }
	  	      } else if  (action.equals ("software.fensario.xmiui.INCALLUI_STARTED")) {
	    	    // Nothing happens when hideOnDialing is off or no current activity is returned.
	    	    Activity activity = MiuiUtils.getCurrentActivity ();
	    	    if  (activity != null  &&  hideOnDialing) {
	    	    	activity.moveTaskToBack (true);
	    	    }
	  	      }
	  	    }
  	  };
  	private static class DataEntry {
  		int dataId;
  		String label;
  		String mimeType;

  	    public DataEntry (int dataId, String label, String mimeType) {
  	        this.dataId = dataId;
  	        this.label = label;
  	        this.mimeType = mimeType;
  	    }
  	}
  	
  	/**
  	 * Fills the filter names from MiuiUtils.decryptWithLicenseKey. handleLoadPackage calls it
  	 * before installing any hook, because the fixFilters block passes these names straight to
  	 * findClass and findAndHookMethod.
  	 */
  	static void initEncodedStrings () {
        filterSourceClassName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        filterClassName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        filterViewClassName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        filterItemClassName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        filterLoaderClassName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        getFiltersMethodName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        createFilterMethodName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        restoreFilterMethodName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        filterTypeFieldName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        loadAccountsMethodName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        bindFilterMethodName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        filterFieldName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        filterIconFieldName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
  	}
  	
    /**
     * Runs in the resource phase. It reloads the preferences and creates module resources against
     * the app's resources. The dialpad height values read here are applied later by the layout
     * hooks that handleLoadPackage installs.
     */
    protected static void initPackageResources (final xMIUI.ModPreferences modPreferences, XC_InitPackageResources.InitPackageResourcesParam resparam) {
        XposedBridge.log ("xMIUI: ModContacts->initResources()");
        
        modPreferences.reloadPrefs ();
        XModuleResources.createInstance (xMIUI.modulePath, resparam.res);
        modPreferences.getInt ("pref_cat_contacts_dialpad_buttons_height_factor", 1000);
        modPreferences.getBoolean ("pref_cat_contacts_dialpad_buttons_height_factor_enable", false);
      }

    /**
     * Reads the data10 column of one contact data row, which holds the preferred SIM: 1, 2, or
     * anything else for no preference. It returns 0 when the query gives no cursor, and also when
     * the row is missing, because getInt then throws and the error is swallowed. The cursor is
     * closed in both cases.
     */
    private static int readDataSimSlot (Context context, Uri uri) {
        int simSlot = 0;
    	Cursor cursor = context.getContentResolver ().query (uri, new String[] { "data10" }, null, null, null);
        if  (cursor != null) {
            try {
                cursor.moveToFirst ();
                simSlot = cursor.getInt (0);
            }
            catch  (Throwable t) {}
            cursor.close ();
        }
        return simSlot;
    }

    /**
     * Stores the preferred SIM value in data10 of the single data row that the Uri names. The
     * update uses no selection, so it touches that row only.
     */
    private static void writeDataSimSlot (Context context, Uri uri, int value) {
	    ContentValues contentValues = new ContentValues ();
        contentValues.put ("data10", Integer.valueOf (value));
        context.getContentResolver ().update (uri, contentValues, null, null);
    }

    /**
     * Tries the hasDualSimCards(Context) overload first and the no-argument overload second, to
     * cover both method shapes. It returns false and logs both errors when both calls fail.
     */
    private static boolean hasDualSimCards (Context context) {
        boolean dualSim = false;
        try {
        	dualSim = (Boolean) XposedHelpers.callMethod (msimCardUtils, "hasDualSimCards", context);
        }
        catch  (Throwable t) {
        	try {
            	dualSim = (Boolean) XposedHelpers.callMethod (msimCardUtils, "hasDualSimCards");
        	}
        	catch (Throwable t2) {
        		XposedBridge.log (t);
        		XposedBridge.log ("\n");
        		XposedBridge.log (t2);
        	}
        }
    	return dualSim;
    }
    
	/**
	 * The view's tag must be the ArrayList of DataEntry set by bindView on an account icon. The
	 * method builds one TextView per entry in a vertical layout and shows it as a dropdown under
	 * the icon. The popup is focusable and closes on an outside touch, and each time it closes the
	 * active swipe row's menu closes as well.
	 */
	private static void showNumberPopup (final View view) {
		final ArrayList<DataEntry> data = (ArrayList<DataEntry>) view.getTag ();
		final Context context = view.getContext ();
		final PopupWindow popupWindow = new PopupWindow ();
		
		// Set width of the popup window
		popupWindow.setWidth (ViewGroup.LayoutParams.WRAP_CONTENT);
		// Set height of the popup window
		popupWindow.setHeight (ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Set whether pop up window is touchable or not
		popupWindow.setTouchable (true);
		
		// Set whether touches outside the popup window reach it
		popupWindow.setOutsideTouchable (true);
		
        // Set whether popup window will be focusable or not
		popupWindow.setFocusable (true);
		
		Resources res = context.getResources ();
	    final int paddingPx = MiuiUtils.dpToPx (res, 15);
		LinearLayout popupView = new LinearLayout (context);
		popupView.setOrientation (LinearLayout.VERTICAL);
	    // A gradient from transparent through light grey back to transparent, spanning the full
	    // width (-1) and about 0.67dp tall. SHOW_DIVIDER_MIDDLE draws it only between entries, so
	    // a single entry has no line.
	    GradientDrawable divider = new GradientDrawable (GradientDrawable.Orientation.RIGHT_LEFT, new int[] { 0x00404040, 0xC6C6C6C6, 0x00404040 });
	    divider.setSize (-1, MiuiUtils.dpToPx (res, 0.67f));
		popupView.setDividerDrawable (divider);
		popupView.setShowDividers (LinearLayout.SHOW_DIVIDER_MIDDLE);
		
		    
        // The popup is dismissed first, and the activity starts 200 ms later through
        // view2.postDelayed, after the dismissal has gone through. The entry's Uri and mime type
        // build an ACTION_VIEW intent. Any exception, such as no activity handling that type, is
        // swallowed, so the tap then simply does nothing.
        View.OnClickListener listener = new View.OnClickListener () {
        	@Override
        	public void onClick (final View view2) {
        		popupWindow.dismiss ();
        		view2.postDelayed (new Runnable () {
        			@Override
        			public void run () {
        				try {
	        				DataEntry entry = (DataEntry) view2.getTag ();
		        	        Uri uri = Uri.parse ("content://com.android.contacts/data/" + entry.dataId);
		        			Intent intent = new Intent (Intent.ACTION_VIEW);
		        			intent.setDataAndType (uri, entry.mimeType);
		        		    context.startActivity (intent);
        				} catch  (Throwable throwable) {}
        			}
        		}, 200);
        	}
    	};

        for (int x = 0;x < data.size ();x ++) {
        	DataEntry entry = data.get (x);
        	TextView phoneNumber = new TextView (context);
    		phoneNumber.setTag (entry);
	        phoneNumber.setOnClickListener (listener);
	        phoneNumber.setTextSize (16);
	        phoneNumber.setPadding (paddingPx, paddingPx / 3, paddingPx, paddingPx / 3);
	        phoneNumber.setText (entry.label);
		    popupView.addView (phoneNumber);	        
        }
	    
		ShapeDrawable backgroundShape = new ShapeDrawable ();
		// RoundRectShape takes eight values, an x and y radius for each of the four corners, so
		// every corner gets a 14-pixel radius.
		float[] radius = new float[8];
		radius[0] = 14;
		radius[1] = 14;
		radius[2] = 14;
		radius[3] = 14;
		radius[4] = 14;
		radius[5] = 14;
		radius[6] = 14;
		radius[7] = 14;
		backgroundShape.setShape (new RoundRectShape (radius, null, null));
		backgroundShape.getPaint ().setColor (res.getColor (android.R.color.background_light));
		// The shadow drawable comes from the module's own resources and is layered under the
		// rounded background, so the shadow is drawn first.
		LayerDrawable layerDrawable = new LayerDrawable (new Drawable[]{MiuiUtils.getModuleContext (context).getResources ().getDrawable (R.drawable.shadow_232648), backgroundShape});
		
	    // Finally, set created popupView as popUp windows content view
        popupWindow.setContentView (popupView);
	    
		popupWindow.setBackgroundDrawable (layerDrawable);
		// This runs after an entry is picked and after an outside touch alike, so the swipe menu
		// never stays open behind a closed popup.
		popupWindow.setOnDismissListener (new PopupWindow.OnDismissListener () {
		    @Override
		    public void onDismiss () {
		    	if  (activeSwipeItem != null)
		    		activeSwipeItem.closeMenu ();
		    }
		});
	    // Display popup window anchored to the clicked view
		popupWindow.showAsDropDown (view);
	 }
    
    /**
     * Called once per app process load. It first copies preferences into static fields and fills
     * the filter names, then installs hooks. The first try block holds the call log, contact
     * detail, dial button and quick dial hooks together, so a missing class near its top skips all
     * of them. The later blocks for name display, keyboard, photo, dialpad size, T9 and filters
     * each fail on their own.
     */
    protected static void handleLoadPackage (final xMIUI.ModPreferences modPreferences, final XC_LoadPackage.LoadPackageParam loadParam) {
        XposedBridge.log ("xMIUI: ModContacts->init()");
        
        modPreferences.reloadPrefs ();
        swipeListItem = modPreferences.getBoolean ("pref_cat_contacts_swipe_list_item", false);
        // These list preferences are stored as strings and parsed here. A non-numeric value throws
        // out of handleLoadPackage before any hook is installed.
        listItemClickMode = Integer.valueOf (modPreferences.getString ("pref_cat_contacts_list_item_click_mode", "0"));
        enablePreferredSim = modPreferences.getBoolean ("pref_cat_contacts_enable_preferred_sim", false);
        enableCustomRingerVolume = modPreferences.getBoolean ("pref_cat_contacts_enable_custom_ringer_volume", false);
        dialButtonsMode = Integer.valueOf (modPreferences.getString ("pref_cat_contacts_dial_buttons_mode", "0"));
        quickDialEnabled = modPreferences.getBoolean ("pref_cat_contacts_quick_dial", false);
        hideOnDialing = modPreferences.getBoolean ("pref_cat_contacts_hide_on_dialing", false);
        contactNameDisplayType = Integer.valueOf (modPreferences.getString ("pref_cat_contacts_contact_name_display_type", "0"));
        fixContactNameDisplayOrder = modPreferences.getBoolean ("pref_cat_contacts_fix_contact_name_display_order", false);
        
        fixCallTypeIcon = modPreferences.getBoolean ("pref_cat_contacts_calllog_fix_call_type_icon", false);
        hideKeyboardOnStart = modPreferences.getBoolean ("pref_cat_contacts_hide_keyboard_on_start", false);
        enable16x9ContactsPhoto = modPreferences.getBoolean ("pref_cat_contacts_enable_16_9_contacts_photo", false);
        // Height factors are in thousandths: 1000 keeps the size, and 800 makes it 80 percent. For
        // example, a 300-pixel background times 800 divided by 1000 gives 240 pixels.
        final int buttonsHeightFactor = modPreferences.getInt ("pref_cat_contacts_dialpad_buttons_height_factor", 1000);
        final boolean buttonsHeightFactorEnabled = modPreferences.getBoolean ("pref_cat_contacts_dialpad_buttons_height_factor_enable", false);
        final int inputHeightFactor = modPreferences.getInt ("pref_cat_contacts_dialer_input_height_factor", 1000);
        final boolean inputHeightFactorEnabled = modPreferences.getBoolean ("pref_cat_contacts_dialer_input_height_factor_enable", false);
        final boolean extendedT9Search = modPreferences.getBoolean ("pref_cat_contacts_extended_T9_search", false);
        final boolean fixRussianT9Search = modPreferences.getBoolean ("pref_cat_contacts_fix_russian_T9_search", false);
        final boolean fixRussianAlphabetIndexer = modPreferences.getBoolean ("pref_cat_contacts_fix_russian_alphabet_indexer", false);
        final boolean fixFilters = modPreferences.getBoolean ("pref_cat_contacts_fix_filters", false);
        
        // Index n of each array holds key n+2. The SIM defaults to 0, which adds no slot extra
        // when dialling.
        if  (quickDialEnabled) {
	        quickDialNumbers = new String[8];
	        quickDialSims = new int[8];
	        quickDialNumbers[0] = modPreferences.getString ("pref_cat_contacts_quick_dial_2", "");
	        quickDialNumbers[1] = modPreferences.getString ("pref_cat_contacts_quick_dial_3", "");
	        quickDialNumbers[2] = modPreferences.getString ("pref_cat_contacts_quick_dial_4", "");
	        quickDialNumbers[3] = modPreferences.getString ("pref_cat_contacts_quick_dial_5", "");
	        quickDialNumbers[4] = modPreferences.getString ("pref_cat_contacts_quick_dial_6", "");
	        quickDialNumbers[5] = modPreferences.getString ("pref_cat_contacts_quick_dial_7", "");
	        quickDialNumbers[6] = modPreferences.getString ("pref_cat_contacts_quick_dial_8", "");
	        quickDialNumbers[7] = modPreferences.getString ("pref_cat_contacts_quick_dial_9", "");
	        quickDialSims[0] = modPreferences.getInt ("pref_cat_contacts_quick_dial_2_sim", 0);
	        quickDialSims[1] = modPreferences.getInt ("pref_cat_contacts_quick_dial_3_sim", 0);
	        quickDialSims[2] = modPreferences.getInt ("pref_cat_contacts_quick_dial_4_sim", 0);
	        quickDialSims[3] = modPreferences.getInt ("pref_cat_contacts_quick_dial_5_sim", 0);
	        quickDialSims[4] = modPreferences.getInt ("pref_cat_contacts_quick_dial_6_sim", 0);
	        quickDialSims[5] = modPreferences.getInt ("pref_cat_contacts_quick_dial_7_sim", 0);
	        quickDialSims[6] = modPreferences.getInt ("pref_cat_contacts_quick_dial_8_sim", 0);
	        quickDialSims[7] = modPreferences.getInt ("pref_cat_contacts_quick_dial_9_sim", 0);
        }
        XposedBridge.log ("  swipeable call log list items = " + swipeListItem);
        XposedBridge.log ("  call log list item click mode = " + listItemClickMode);
        XposedBridge.log ("  enable preferred sim = " + enablePreferredSim);
        XposedBridge.log ("  enable custom ringer volume = " + enableCustomRingerVolume);
        XposedBridge.log ("  dial buttons mode = " + dialButtonsMode);
        XposedBridge.log ("  quick dial enabled = " + quickDialEnabled);
        XposedBridge.log ("  contact name display type = " + contactNameDisplayType);
        XposedBridge.log ("  fix contact name display order = " + fixContactNameDisplayOrder);
        // Only version 8 uses these settings, so they are logged only there.
        if  (xMIUI.miuiVersion == 8)
          XposedBridge.log ("  fix call type icon = " + fixCallTypeIcon);
        if  (xMIUI.miuiVersion == 8) {
        	XposedBridge.log ("  dialpad buttons height factor enable = " + buttonsHeightFactorEnabled);
        	XposedBridge.log ("  dialpad buttons height factor = " + String.format ("", (Float) (buttonsHeightFactor / 10.0f)));
        	XposedBridge.log ("  dialer input height factor enable = " + inputHeightFactorEnabled);
        	XposedBridge.log ("  dialer input height factor = " + String.format ("", (Float) (inputHeightFactor / 10.0f)));
        }
        XposedBridge.log ("  hide keyboard on start = " + hideKeyboardOnStart);
        XposedBridge.log ("  enable 16:9 contacts photo = " + enable16x9ContactsPhoto);
        XposedBridge.log ("  extended t9 search = " + extendedT9Search);
        XposedBridge.log ("  fix russian t9 search = " + fixRussianT9Search);
        XposedBridge.log ("  fix russian alphabet indexer = " + fixRussianAlphabetIndexer);
        XposedBridge.log ("  fix contacts filters = " + fixFilters);
        XposedBridge.log ("  hide on dialing = " + hideOnDialing);
        
        // The filter names must exist before the fixFilters hooks read them near the end of this
        // method.
        initEncodedStrings ();
        
        try {
	        // findClass throws when a class is absent. That ends this whole try block, and only
	        // the later groups still get installed.
	        final Class<?> DialerListAdapterClass = XposedHelpers.findClass ("com.android.contacts.calllog.DialerListAdapter", loadParam.classLoader);
	        final Class<?> TwelveKeyDialerFragmentClass = XposedHelpers.findClass ("com.android.contacts.list.TwelveKeyDialerFragment", loadParam.classLoader);
	        final Class<?> ContactsApplicationClass = XposedHelpers.findClass ("com.android.contacts.ContactsApplication", loadParam.classLoader);
	        final Class<?> ContactDetailFragmentClass = XposedHelpers.findClass ("com.android.contacts.detail.ContactDetailFragment", loadParam.classLoader);
	        final Class<?> ContactDetailFragmentDetailViewEntryClass = XposedHelpers.findClass ("com.android.contacts.detail.ContactDetailFragment$DetailViewEntry", loadParam.classLoader);
	        final Class<?> ContactDetailFragmentViewAdapterClass = XposedHelpers.findClass ("com.android.contacts.detail.ContactDetailFragment$ViewAdapter", loadParam.classLoader);
	        final Class<?> ContactsUtilsClass = XposedHelpers.findClass ("com.android.contacts.ContactsUtils", loadParam.classLoader);
	        final Class<?> MSimCardUtilsClass = XposedHelpers.findClass ("com.android.miuicontacts.msim.MSimCardUtils", loadParam.classLoader);
	        // Runs after the app's onCreate, before any list, dialer or detail screen exists. It
	        // registers the broadcast receiver and fills the static icons, strings, SIM data and
	        // resource ids that every later hook reads.
	        XposedHelpers.findAndHookMethod (ContactsApplicationClass, "onCreate", new XC_MethodHook () {
	        		@Override
	        		protected void afterHookedMethod (MethodHookParam param) {
	            		Application application = (Application) XposedHelpers.callMethod (param.thisObject, "getApplication");
			    	    IntentFilter filter = new IntentFilter ();
			    	    filter.addAction ("software.fensario.xmiui.MOD_CONTACTS_APPLY");
			    	    application.registerReceiver (applyReceiver, filter, ModConstants.applyPermission, null);
			    	    filter = new IntentFilter ();
			    	    filter.addAction ("software.fensario.xmiui.INCALLUI_STARTED");
			    	    application.registerReceiver (applyReceiver, filter);

	            		contentResolver = application.getContentResolver ();
	            		Context modContext = MiuiUtils.getModuleContext (application);
	            		Resources res = modContext.getResources ();
	            		sim1Icon = res.getDrawable (R.drawable.sim1);
	            		sim2Icon = res.getDrawable (R.drawable.sim2);
	            		bothSimsIcon = res.getDrawable (R.drawable.sim12);
	            		ringerVolumeTitle = res.getString (R.string.ringer_volume);
	            		defaultTitle = res.getString (R.string.default_str);
	            		customRingerVolumeTitle = res.getString (R.string.pref_cat_contacts_enable_custom_ringer_volume_title);
	            		ringerIcon = res.getDrawable (R.drawable.ic_audio_ring_n);
	            		// Must be set before the dual-SIM checks and slot lookups below, which all
	            		// call methods on it.
	            		msimCardUtils = XposedHelpers.callStaticMethod (MSimCardUtilsClass, "getInstance");
	            		try {
	            			supportDualSim = (Boolean) XposedHelpers.callStaticMethod (ContactsUtilsClass, "supportDualSimCards");
	            		}
	            		catch  (Throwable throwable) {
	            			try {
	                			supportDualSim = (Boolean) XposedHelpers.callMethod (msimCardUtils, "isMultiSimEnabled");
	            			}
	            			catch  (Throwable throwable2) {
	                			// When neither capability check can be called, dual SIM support is
	                			// assumed and both errors are logged.
	                			supportDualSim = true;
	                			XposedBridge.log (throwable);
	                			XposedBridge.log ("\n");
	                			XposedBridge.log (throwable2);
	                			XposedBridge.log ("\n");
	            			}
	            		}
	            		// The slot ids and the extra key are read once per process and reused for
	            		// every call that sets a preferred SIM.
	            		simSlotId1 = (Integer) XposedHelpers.callMethod (msimCardUtils, "getSimSlotId1");
	            		simSlotId2 = (Integer) XposedHelpers.callMethod (msimCardUtils, "getSimSlotId2");
	            		hasDualSimCards (application);
	            		simSlotKey = (String) XposedHelpers.callMethod (msimCardUtils, "getSimSlotKey");
	            		
                		Resources contactsRes = application.getResources ();
               		    // Resource ids are looked up by name in the contacts package. View ids are
               		    // later compared against these values.
               		    callSim1Id = contactsRes.getIdentifier ("call_sim1", "", "com.android.contacts");
               		    callSim2Id = contactsRes.getIdentifier ("call_sim2", "", "com.android.contacts");
               		    arrowRightId = contactsRes.getIdentifier ("arrow_right", "drawable", "com.android.contacts");
            		    twoId = contactsRes.getIdentifier ("two", "", "com.android.contacts");
            		    threeId = contactsRes.getIdentifier ("three", "", "com.android.contacts");
            		    fourId = contactsRes.getIdentifier ("four", "", "com.android.contacts");
            		    fiveId = contactsRes.getIdentifier ("five", "", "com.android.contacts");
            		    sixId = contactsRes.getIdentifier ("", "", "com.android.contacts");
            		    sevenId = contactsRes.getIdentifier ("seven", "", "com.android.contacts");
            		    eightId = contactsRes.getIdentifier ("eight", "", "com.android.contacts");
            		    nineId = contactsRes.getIdentifier ("nine", "", "com.android.contacts");
            		    nameViewId = contactsRes.getIdentifier ("name", "", "com.android.contacts");
            		    // getDrawable throws if the name is not found, and the icon then stays
            		    // null.
            		    try {
            		    	groupPhotoIcon = contactsRes.getDrawable (contactsRes.getIdentifier ("ic_contact_group_photo", "drawable", "com.android.contacts"));
            		    }
            		    catch  (Throwable t) {
            		    	groupPhotoIcon = null;
            		    }
	        		}
	        	});
	
	    	  	// Without swipe rows the call log keeps its own row views. Only the tags are
	    	  	// added, so that the click and call hooks can read the row's ids and number.
	    	  	if  (!swipeListItem) {
	    	  		// only tag the call log items so that the click hooks can find them
	    	  		XposedHelpers.findAndHookMethod (DialerListAdapterClass, "bindView", View.class, Context.class, Cursor.class, new XC_MethodHook () {
	    	  			// Column indices are resolved on the first bind and kept in the hook
	    	  			// object. Every later cursor is assumed to use the same column layout.
	    	  			int dataIdColumn = -1;
	    	  			int contactIdColumn = -1;
	    	  			int numberColumn = -1;

	    	  			@Override
	    	  			protected void beforeHookedMethod (MethodHookParam param) {
	    	  				View view = (View) param.args [0];
	    	  				Context context = (Context) XposedHelpers.getObjectField (param.thisObject, "mContext");
	    	  				Cursor cursor = (Cursor) param.args [2];
	    	  				if  (dataIdColumn < 0) {
	    	  					dataIdColumn = cursor.getColumnIndex ("data_id");
	    	  					contactIdColumn = cursor.getColumnIndex ("contact_id");
	    	  					numberColumn = cursor.getColumnIndex ("number");
	    	  				}
	    	  				int contactId = cursor.getInt (contactIdColumn);
	    	  				int dataId = cursor.getInt (dataIdColumn);
	    	  				String number = cursor.getString (numberColumn);
	    	  				// The tags go on the row view itself, which is the same view that
	    	  				// onListItemClick later receives.
	    	  				view.setTag (TAG_DATA_ID, Integer.valueOf (dataId));
	    	  				view.setTag (TAG_CONTACT_ID, Integer.valueOf (contactId));
	    	  				view.setTag (TAG_NUMBER, number);
	    	  			}
	    	  		});
	    	  	}
	    	  	else {
	    	  		// Runs after the dialer fragment has built its call log list. It saves the
	    	  		// list, sizes the slop values, installs the swipe touch listener, removes
	    	  		// dividers, builds the account icon map, loads the menu icons and sizes, and
	    	  		// starts a new empty contact data cache. Any failure is logged, and whatever
	    	  		// was set before it remains.
	    	  		final XC_MethodHook setupListViewHook = new XC_MethodHook () {
			 	        @Override
			 	        protected void afterHookedMethod (MethodHookParam param) {
			 	        	try {
			 	        		ListView listView = (ListView) XposedHelpers.getObjectField (param.thisObject, "mList");
			 	        		callLogListView = listView;
			 	        		Context context = listView.getContext ();
			 	        		swipeSlop = MiuiUtils.dpToPx (context, 5.0f);
			 	        		scrollSlop = MiuiUtils.dpToPx (context, 5.0f);
			 	        		touchMode = 0;
			 	        		// A small state machine: ACTION_DOWN resets touchMode to 0, and
			 	        		// ACTION_MOVE picks 2 for a scroll or 1 for a swipe. In mode 1,
			 	        		// moves and the final up go to the active row, and the list
			 	        		// receives ACTION_CANCEL so it neither scrolls nor clicks. For
			 	        		// example, with a slop of 5 pixels, a down at (100,200) followed
			 	        		// by a move to (108,202) gives dy 2 and dx 8, which selects a
			 	        		// swipe.
			 	        		listView.setOnTouchListener (new View.OnTouchListener () {
			 	        			@Override
			 	        			public boolean onTouch (View view, MotionEvent event) {
			 	        				if  (touchDisabled)
			 	        					return false;
			 	        				ListView list = (ListView) view;
			 	        				// Keeps the list's ancestors from intercepting this
			 	        				// gesture, so they cannot take over a horizontal swipe.
			 	        				list.getParent ().requestDisallowInterceptTouchEvent (true);
			 	        				switch  (event.getAction ()) {
			 	        				case MotionEvent.ACTION_DOWN: {
			 	        					int previousPosition = touchedPosition;
			 	        					downX = event.getX ();
			 	        					downY = event.getY ();
			 	        					touchMode = 0;
			 	        					touchedPosition = list.pointToPosition ((int) event.getX (), (int) event.getY ());
			 	        					// A second touch on the row whose menu is open goes
			 	        					// straight to that row, so its menu can be used or
			 	        					// dragged closed. The event is consumed and the list
			 	        					// never sees it.
			 	        					if  (touchedPosition == previousPosition  &&  activeSwipeItem != null  &&  activeSwipeItem.isMenuOpen ()) {
			 	        						touchMode = 1;
			 	        						activeSwipeItem.handleTouch (event);
			 	        						touchConsumed = true;
			 	        						return true;
			 	        					}
			 	        					View child = list.getChildAt (touchedPosition - list.getFirstVisiblePosition ());
			 	        					// A touch on any other row while a menu is open only
			 	        					// closes that menu. A cancel is sent so the list does
			 	        					// not begin a press or a click on the touched row.
			 	        					if  (activeSwipeItem != null  &&  activeSwipeItem.isMenuOpen ()) {
			 	        						activeSwipeItem.closeMenu ();
			 	        						activeSwipeItem = null;
			 	        						MotionEvent cancelEvent = MotionEvent.obtain (event);
			 	        						cancelEvent.setAction (MotionEvent.ACTION_CANCEL);
			 	        						list.onTouchEvent (cancelEvent);
			 	        						touchConsumed = true;
			 	        						return true;
			 	        					}
			 	        					// Outside every row, pointToPosition returns an
			 	        					// invalid position and getChildAt returns null, so no
			 	        					// row is tracked and the list handles the event.
			 	        					if  (child == null) {
			 	        						activeSwipeItem = null;
			 	        						return false;
			 	        					}
			 	        					if  (child instanceof SwipeItemView)
			 	        						activeSwipeItem = (SwipeItemView) child;
			 	        					if  (activeSwipeItem != null) {
			 	        						activeSwipeItem.handleTouch (event);
			 	        						touchConsumed = false;
			 	        					}
			 	        					break;
			 	        				}
			 	        				case MotionEvent.ACTION_UP:
			 	        					// At the end of a swipe the row decides whether its
			 	        					// menu stays open. If the menu ends closed, the row
			 	        					// and its position are forgotten. The list gets a
			 	        					// cancel instead of the up, so no item click fires.
			 	        					if  (touchMode == 1) {
			 	        						if  (activeSwipeItem != null) {
			 	        							activeSwipeItem.handleTouch (event);
			 	        							if  (!activeSwipeItem.isMenuOpen ()) {
			 	        								touchedPosition = -1;
			 	        								activeSwipeItem = null;
			 	        							}
			 	        						}
			 	        						MotionEvent cancelEvent = MotionEvent.obtain (event);
			 	        						cancelEvent.setAction (MotionEvent.ACTION_CANCEL);
			 	        						list.onTouchEvent (cancelEvent);
			 	        						return true;
			 	        					}
			 	        					break;
			 	        				case MotionEvent.ACTION_MOVE: {
			 	        					float dy = Math.abs (event.getY () - downY);
			 	        					float dx = Math.abs (event.getX () - downX);
			 	        					if  (touchMode == 1) {
			 	        						if  (activeSwipeItem != null)
			 	        							activeSwipeItem.handleTouch (event);
			 	        						// Clears the list selector's pressed state while the
			 	        						// row is dragged, so the row does not look pressed.
			 	        						list.getSelector ().setState (new int[] {0});
			 	        						MotionEvent cancelEvent = MotionEvent.obtain (event);
			 	        						cancelEvent.setAction (MotionEvent.ACTION_CANCEL);
			 	        						list.onTouchEvent (cancelEvent);
			 	        						return true;
			 	        					}
			 	        					// Until a direction is chosen, the vertical test comes
			 	        					// first and mode 2 then lasts for the rest of the
			 	        					// gesture. Only below the scroll slop can a horizontal
			 	        					// move past swipeSlop select mode 1.
			 	        					if  (touchMode == 0) {
			 	        						if  (Math.abs (dy) > scrollSlop) {
			 	        							touchMode = 2;
			 	        							break;
			 	        						}
			 	        						if  (dx > swipeSlop)
			 	        							touchMode = 1;
			 	        					}
			 	        					break;
			 	        				}
			 	        				default:
			 	        					break;
			 	        				}
			 	        				// Events that are not consumed return false, so the
			 	        				// ListView's own scrolling and clicking go on as usual.
			 	        				return false;
			 	        			}
			 	        		});
			 	        		listView.setDivider (null);
			 	        		// Maps each account type to its display icon, one entry per type.
			 	        		// The right menu icons in bindView are looked up in this map.
			 	        		Object accountTypeManager = XposedHelpers.callStaticMethod (XposedHelpers.findClass ("com.android.contacts.model.AccountTypeManager", loadParam.classLoader), "getInstance", context);
			 	        		accountIcons = new HashMap<> ();
			 	        		List accountTypes = (List) XposedHelpers.callMethod (accountTypeManager, "getAccountTypes", Boolean.valueOf (false));
			 	        		for  (int index = 0; index < accountTypes.size (); index ++) {
			 	        			Object accountType = accountTypes.get (index);
			 	        			String type = (String) XposedHelpers.getObjectField (accountType, "accountType");
			 	        			Drawable icon = (Drawable) XposedHelpers.callMethod (accountType, "getDisplayIcon", context);
			 	        			accountIcons.put (type, icon);
			 	        		}
			 	        		Resources modRes = MiuiUtils.getModuleContext (context).getResources ();
			 	        		smsIcon = modRes.getDrawable (R.drawable.ic_send_sms);
			 	        		callIcon = modRes.getDrawable (R.drawable.action_button_call_normal_light);
			 	        		Resources res = context.getResources ();
			 	        		dividerWidth = MiuiUtils.dpToPx (res, 0.67f);
			 	        		actionMargin = MiuiUtils.dpToPx (res, 16.0f);
			 	        		actionIconSize = MiuiUtils.dpToPx (res, 34.0f);
			 	        		contactDataCache = new HashMap<> ();
			 	        	}
			 	        	catch  (Throwable t) {
			 	        		XposedBridge.log (t);
			 	        	}
		 	        	}
			 		};
			 		// Older app builds offer setupListView(LayoutInflater) and newer ones set up
			 		// the list in onCreateView, so the same hook is tried on both. If neither
			 		// method exists, both errors are logged and swipe rows get no touch listener.
			 		try {
			 			XposedHelpers.findAndHookMethod (TwelveKeyDialerFragmentClass, "setupListView", LayoutInflater.class, setupListViewHook);
			 		}
			 		catch  (Throwable t) {
			 			try {
			 				XposedHelpers.findAndHookMethod (TwelveKeyDialerFragmentClass, "onCreateView", LayoutInflater.class, ViewGroup.class, Bundle.class, setupListViewHook);
			 			}
			 			catch  (Throwable t2) {
			 				XposedBridge.log (t);
			 				XposedBridge.log ("\n");
			 				XposedBridge.log (t2);
			 			}
			 		}

			 		// Fires when a row's call menu opens. The call icon plays the shake animation,
			 		// and when it ends the row closes after a 200 ms sleep on the UI thread. After
			 		// 350 ms the row is clicked through the list with isAllowOnceOnListItemClick
			 		// set, so the click mode hooks let this one call go through as a normal call.
			 		final ActionMenuView.MenuOpenListener menuOpenListener = new ActionMenuView.MenuOpenListener () {
			 			@Override
			 			public void onMenuOpen (final ActionMenuView actionMenuView) {
			 				ImageView imgMoreActionMenu = (ImageView) actionMenuView.getChildAt (0);
			 				Animation shakeAnim = AnimationUtils.loadAnimation (MiuiUtils.getModuleContext (actionMenuView.getContext ()), R.anim.shake);
			 				shakeAnim.setAnimationListener (new Animation.AnimationListener () {
			 					@Override
			 					public void onAnimationEnd (Animation anim) {
			 						if  (activeSwipeItem != null) {
			 							SystemClock.sleep (200);
			 							activeSwipeItem.closeMenu ();
			 						}
			 					}

			 					@Override
			 					public void onAnimationRepeat (Animation anim) {}

			 					@Override
			 					public void onAnimationStart (Animation anim) {}
			 				});
			 				imgMoreActionMenu.startAnimation (shakeAnim);
			 				if  (callLogListView != null)
			 					actionMenuView.postDelayed (new Runnable () {
			 						@Override
			 						public void run () {
			 							isAllowOnceOnListItemClick = true;
			 							int position = callLogListView.getPositionForView ((View) actionMenuView.getParent ());
			 							// The position from getPositionForView is passed both as
			 							// the position and as the id of the click.
			 							callLogListView.performItemClick ((View) actionMenuView.getParent (), position, position);
			 						}
			 					}, 350);
			 			}
			 		};
					// Wraps each newly created call log row in a SwipeItemView. The left menu gets
					// the call icon and a separator, and the right menu starts empty because
					// bindView fills it. The adapter receives the wrapper in place of its own
					// view, so later bindView calls get the wrapper too.
					XposedHelpers.findAndHookMethod (DialerListAdapterClass, "newView", Context.class, Cursor.class, ViewGroup.class, new XC_MethodHook () {
	            		@Override
						protected void afterHookedMethod (MethodHookParam param) {
	                		View view = (View) param.getResult ();
	                		Context context = ((Context) param.args[0]);
	                	    ActionMenuContext leftMenuContext = new ActionMenuContext (context);
	                	    ActionMenuView leftMenu = new ActionMenuView (leftMenuContext, null);
	                	    leftMenu.setOnMenuOpenListener (menuOpenListener);
	                	    leftMenu.setGravity (Gravity.CENTER_VERTICAL);
	                	    LinearLayout.LayoutParams layoutAction = new LinearLayout.LayoutParams (actionIconSize, actionIconSize);
	                	    layoutAction.rightMargin = actionMargin;
	                	    layoutAction.leftMargin = actionMargin;
	                	    ImageView imageView = new ImageView (context);
	                	    imageView.setImageDrawable (callIcon);
	                	    leftMenu.addView (imageView, layoutAction);
	                	    LinearLayout.LayoutParams separatorLayout = new LinearLayout.LayoutParams (dividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
	                	    separatorLayout.topMargin = actionMargin / 2;
	                	    separatorLayout.bottomMargin = actionMargin / 2;
	                	    View separatorView = new View (context);
	                		separatorView.setBackgroundColor (0x20202020);
	                	    leftMenu.addView (separatorView, separatorLayout);

		                	ActionMenuContext rightMenuContext = new ActionMenuContext (context);
		                	ActionMenuView rightMenu = new ActionMenuView (rightMenuContext, null);
		                	rightMenu.setGravity (Gravity.CENTER_VERTICAL);
		                	// RelativeLayout rows get 16dp of left padding. Only the left edge
		                	// changes, and the other edges are set to 0.
		                	if  (view instanceof RelativeLayout) {
		                			view.setPadding (MiuiUtils.dpToPx (context, 16.0f), 0, 0, 0);
		                	}
		                	SwipeItemView swipeView = new SwipeItemView (view, leftMenu, rightMenu);
		                	param.setResult (swipeView);
	                	}
	                });
					// An account icon's tag lists that account's data rows for the contact. With
					// one row, the menu closes and the row opens as an ACTION_VIEW 200 ms later.
					// With several rows, the number popup lets the user choose. An empty list does
					// nothing.
					dataEntryClickListener = new View.OnClickListener () {
						@Override
						public void onClick (final View view) {
							final ArrayList entries = (ArrayList) view.getTag ();
							int size = entries.size ();
							if  (size > 0) {
								if  (size == 1) {
									if  (activeSwipeItem != null)
										activeSwipeItem.closeMenu ();
									view.postDelayed (new Runnable () {
										@Override
										public void run () {
											try {
												Uri uri = Uri.parse ("content://com.android.contacts/data/" + ((DataEntry) entries.get (0)).dataId);
												Intent intent = new Intent (Intent.ACTION_VIEW, uri);
												view.getContext ().startActivity (intent);
											} catch  (Throwable t) {}
										}
									}, 200);
								}
								else
									showNumberPopup (view);
							}
						}
					};
					// The tag holds the row's number, which becomes a smsto: Uri for
					// ACTION_SENDTO. The start is delayed 200 ms so the menu can close first, and
					// any failure to start is swallowed.
					smsClickListener = new View.OnClickListener () {
						@Override
						public void onClick (final View view) {
							final String number = (String) view.getTag ();
							if  (activeSwipeItem != null)
								activeSwipeItem.closeMenu ();
							view.postDelayed (new Runnable () {
								@Override
								public void run () {
									try {
										Uri uri = Uri.parse ("smsto:" + number);
										Intent intent = new Intent (Intent.ACTION_SENDTO, uri);
										view.getContext ().startActivity (intent);
									} catch  (Throwable t) {}
								}
							}, 200);
						}
					};
					// In swipe mode this runs before each bind. It caches the contact's data rows,
					// rebuilds the right menu, tags the inner content view, and then swaps args[0]
					// for that content view, so the original bindView fills the app's own layout
					// and not the wrapper.
					XposedHelpers.findAndHookMethod (DialerListAdapterClass, "bindView", View.class, Context.class, Cursor.class, new XC_MethodHook () {
						int contactIdColumn = -1;
						int numberColumn = -1;
						int dataIdColumn = -1;

						@Override
						protected void beforeHookedMethod (MethodHookParam param) {
							View view = (View) param.args [0];
							Context context = (Context) XposedHelpers.getObjectField (param.thisObject, "mContext");
							Cursor cursor = (Cursor) param.args [2];
							if  (contactIdColumn < 0) {
								contactIdColumn = cursor.getColumnIndex ("contact_id");
								numberColumn = cursor.getColumnIndex ("number");
								dataIdColumn = cursor.getColumnIndex ("data_id");
							}
							int contactId = cursor.getInt (contactIdColumn);
							String number = cursor.getString (numberColumn);
							int dataId = cursor.getInt (dataIdColumn);
							// cache the contact's data rows, grouped by account type
							if  (contactId >= 0  &&  !contactDataCache.keySet ().contains (contactId)) {
								ArrayMap map = new ArrayMap ();
								Cursor dataCursor = context.getContentResolver ().query (ContactsContract.Data.CONTENT_URI,
										new String[] {"", "account_type", "data3", "mimetype"},
										"contact_id = " + contactId + " and data2 is not null and mimetype like 'vnd.android.cursor.item/vnd.%'",
										null, null);
								if  (dataCursor != null) {
									try {
										// Rows are grouped by the second column, the account type.
										// The first column gives the entry's id, the third its
										// label and the fourth its mime type. The first row of
										// each account type creates its list, and later rows are
										// appended to it.
										while  (dataCursor.moveToNext ()) {
											String accountType = dataCursor.getString (1);
											if  (!map.keySet ().contains (accountType)) {
												ArrayList list = new ArrayList ();
												list.add (new DataEntry (dataCursor.getInt (0), dataCursor.getString (2), dataCursor.getString (3)));
												map.put (accountType, list);
												continue;
											}
											((ArrayList) map.get (accountType)).add (new DataEntry (dataCursor.getInt (0), dataCursor.getString (2), dataCursor.getString (3)));
										}
									}
									finally {
										dataCursor.close ();
									}
								}
								contactDataCache.put (contactId, map);
							}
							if  (view instanceof SwipeItemView) {
								// Row views are recycled, so menu 1 is cleared and rebuilt on
								// every bind. Without this, icons from another contact would stay
								// on the row.
								ActionMenuView menuView = ((SwipeItemView) view).getMenu (1);
								menuView.removeAllViews ();
								LinearLayout.LayoutParams separatorLayout = new LinearLayout.LayoutParams (dividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
								separatorLayout.topMargin = actionMargin / 2;
								separatorLayout.bottomMargin = actionMargin / 2;
								separatorLayout.rightMargin = actionMargin;
								View separatorView = new View (context);
								separatorView.setBackgroundColor (0x20202020);
								menuView.addView (separatorView, separatorLayout);
								LinearLayout.LayoutParams layoutAction = new LinearLayout.LayoutParams (actionIconSize, actionIconSize);
								layoutAction.rightMargin = actionMargin;
								if  (contactId >= 0) {
									ArrayMap map = contactDataCache.get (contactId);
									// Adds one icon per account type in the cached map, in
									// ArrayMap order. Each icon's tag is that account's list of
									// entries, which dataEntryClickListener reads. A type missing
									// from accountIcons gets a null image.
									for  (int index = 0; index < map.keySet ().size (); index ++) {
										ImageView accountView = new ImageView (context);
										accountView.setImageDrawable (accountIcons.get (map.keyAt (index)));
										accountView.setOnClickListener (dataEntryClickListener);
										accountView.setTag (map.valueAt (index));
										menuView.addView (accountView, layoutAction);
									}
								}
								// The SMS icon is always added last, for every row, with the row's
								// number as its tag.
								ImageView smsView = new ImageView (context);
								smsView.setImageDrawable (smsIcon);
								smsView.setOnClickListener (smsClickListener);
								smsView.setTag (number);
								menuView.addView (smsView, layoutAction);
								View contentView = ((SwipeItemView) view).getContentView ();
								// The tags go on the content view, because the onListItemClick
								// hook unwraps SwipeItemView to this view before reading them.
								contentView.setTag (TAG_DATA_ID, Integer.valueOf (dataId));
								contentView.setTag (TAG_CONTACT_ID, Integer.valueOf (contactId));
								contentView.setTag (TAG_NUMBER, number);
								param.args [0] = contentView;
								try {
									((ViewGroup) contentView).getChildAt (0).setBackground (null);
								} catch  (Throwable t) {}
							}
						}
					});
	    	  	}

	    	  	try {
					Class<?> callsUtilsClass = XposedHelpers.findClass ("com.android.contacts.util.CallsUtil", loadParam.classLoader);
					Class<?> callIntentBuilderClass = XposedHelpers.findClass ("com.android.contacts.util.CallsUtil$CallIntentBuilder", loadParam.classLoader);
					final Class<?> contactDetailCalllogActivityClass = XposedHelpers.findClass ("com.android.contacts.detail.ContactDetailCalllogActivity", loadParam.classLoader);
					// Brackets each call log row click. The before hook unwraps a SwipeItemView
					// and records the row's data id, contact id and view. The after hook resets
					// them, so later calls never see a stale row. If the tags are missing, the
					// casts throw and the ids stay -1.
					XposedHelpers.findAndHookMethod (TwelveKeyDialerFragmentClass, "onListItemClick", ListView.class, View.class, int.class, long.class, new XC_MethodHook () {
	    	            @Override
	    	            protected void afterHookedMethod (MethodHookParam param) {
	    	            	isInOnListItemClick = false;
	    	            	clickedDataId = -1;
	    	            	clickedContactId = -1;
	    	            	clickedView = null;
	    	            }
		                  
	    	            @Override
	    	            protected void beforeHookedMethod (MethodHookParam param) {
	            			if  (param.args [1] instanceof SwipeItemView) {
	            				param.args [1] = ((SwipeItemView) param.args [1]).getContentView ();
	                	    }
	                        isInOnListItemClick = true;
	                		View view = (View) param.args [1];
	                		clickedDataId = -1;
	                		try {
		                		// The tags are read inside a try block. A row bound without tags
		                		// keeps clickedDataId at -1, and clickedContactId keeps whatever
		                		// it held before, which is -1 after any earlier click has
		                		// finished.
		                		clickedDataId = (Integer) view.getTag (TAG_DATA_ID);
		                		clickedContactId = (Integer) view.getTag (TAG_CONTACT_ID);
	                		} catch  (Throwable t) {}
	                		clickedView = view;
	                	}
	                });
					XposedHelpers.findAndHookMethod (callsUtilsClass, "startVoiceMail", Context.class, String.class, long.class, new XC_MethodHook () {
						@Override
						protected void beforeHookedMethod (MethodHookParam param) {
							// In click modes 1 and 2, a voicemail call started by a row click is
							// skipped by returning 0. When the call is allowed, the one-time pass
							// is cleared.
							if  (listItemClickMode != 0  &&  isInOnListItemClick  &&  !isAllowOnceOnListItemClick)
								param.setResult (0);
							else
								isAllowOnceOnListItemClick = false;
						}
					});
					// Decides the fate of every call built by CallIntentBuilder. In mode 0, and
					// for the menu's allowed click, the call proceeds and may get a preferred
					// slot. In modes 1 and 2 during a row click, the call is skipped and the
					// replacement action runs. In modes 1 and 2 outside a row click, the call
					// proceeds, and the replacement finds clickedContactId -1 and clickedView
					// null, so it does nothing.
					XposedHelpers.findAndHookMethod (callIntentBuilderClass, "start", Context.class, new XC_MethodHook () {
						@Override
			            protected void beforeHookedMethod (MethodHookParam param) {
			            	XposedBridge.log ("-> CallsUtil_CallIntentBuilder->start()");
			            	XposedBridge.log ("  mCallLogListItemClickMode = " + listItemClickMode);
			            	XposedBridge.log ("  isInOnListItemClick = " + isInOnListItemClick);
			            	XposedBridge.log ("  isAllowOnceOnListItemClick = " + isAllowOnceOnListItemClick);
			            	XposedBridge.log ("  isHideContactsOnDial = " + hideOnDialing);
			            	XposedBridge.log ("  context = " + param.args [0]);
			            	XposedBridge.log ("\n");
			        		Context context = (Context) param.args [0];
			        		
			            	// setResult in a before hook skips the original start, so no call is
			            	// placed.
			            	if  (listItemClickMode != 0  &&  isInOnListItemClick  &&  !isAllowOnceOnListItemClick)
			            		param.setResult (0);
			            	if  (listItemClickMode != 0  &&  (!isInOnListItemClick  ||  !isAllowOnceOnListItemClick)) {
			            		if  (listItemClickMode == 1) {
			            			// A row linked to a contact opens that contact's quick contact
			            			// card, anchored on the clicked row. A row without a contact
			            			// falls back to the number from the row's tag.
			            			if  (clickedContactId >= 0) {
			            				Uri uri = ContentUris.withAppendedId (ContactsContract.Contacts.CONTENT_URI, clickedContactId);
			            				ContactsContract.QuickContact.showQuickContact (context, clickedView, uri, ContactsContract.QuickContact.MODE_LARGE, null);
			            			}
			            			else if  (clickedView != null) {
			            				String number = (String) clickedView.getTag (TAG_NUMBER);
			            				if  (!TextUtils.isEmpty (number)) {
			            					Uri uri = Uri.fromParts ("", number, null);
			            					Intent intent = new Intent ("android.provider.action.QUICK_CONTACT").addFlags (Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			            					intent.setData (uri);
			            					DisplayMetrics metrics = new DisplayMetrics ();
			            					((WindowManager) context.getSystemService ("window")).getDefaultDisplay ().getMetrics (metrics);
			            					int center = metrics.widthPixels / 2;
			            					// The source bounds are a single point, x and y both
			            					// half the screen width. For example, a
			            					// 1080-pixel-wide display gives the point (540,540).
			            					intent.setSourceBounds (new Rect (center, center, center, center));
			            					intent.putExtra ("android.provider.extra.MODE", ContactsContract.QuickContact.MODE_LARGE);
			            					context.startActivity (intent);
			            				}
			            			}
			            		}
			            		else if  (listItemClickMode == 2  &&  clickedView != null) {
			            			try {
			            				String number = (String) clickedView.getTag (TAG_NUMBER);
			            				if  (!TextUtils.isEmpty (number)) {
			            					Intent intent = new Intent (context, contactDetailCalllogActivityClass);
			            					intent.putExtra ("phones_calllog_extra", new String[] {number});
			            					context.startActivity (intent);
			            				}
			            			}
			            			catch  (Throwable t) {
			            				XposedBridge.log (t);
			            			}
			            		}
			            	}
			            	else {
			            		// The one-time pass is used up here, and the preferred SIM logic
			            		// runs only for a dual-SIM device with the feature on and a
			            		// clicked row that has a data id.
			            		isAllowOnceOnListItemClick = false;
				        		boolean dualSim = hasDualSimCards (context);
					  			if  (enablePreferredSim  &&  supportDualSim  &&  dualSim  &&  clickedDataId >= 0) {
					            	Uri uri = Uri.parse ("content://com.android.contacts/data/" + clickedDataId);
					            	int simSlot = readDataSimSlot ((Context) param.args [0], uri);
					            	// A stored value of 1 or 2 sets the builder's slot to the
					            	// matching slot id. Any other value leaves the slot as the app
					            	// chose it. clickedDataId is then reset so a later call cannot
					            	// reuse it.
					            	if  (simSlot == 1)
					            		XposedHelpers.callMethod (param.thisObject, "setSlotId", Integer.valueOf (simSlotId1));
					            	else if  (simSlot == 2)
					            		XposedHelpers.callMethod (param.thisObject, "setSlotId", Integer.valueOf (simSlotId2));
					            	clickedDataId = -1;
					            }
			            	}
			            }
					});
	    	  	}
	    	  	catch  (Throwable t) {
	    	  		XposedBridge.log (t);
	    	  	}

	    	  	// After the detail list is built, one extra entry for the contact's ringer volume
	    	  	// is inserted just before the last entry. The entry reuses the app's fields: data
	    	  	// holds the title, kind the lookup key, and typeString the volume or the default
	    	  	// label. The mimetype value ringerVolume is the marker that the bindDetailView and
	    	  	// onListItemClick hooks look for.
	    	  	XposedHelpers.findAndHookMethod (ContactDetailFragmentClass, "bindData", new XC_MethodHook () {
	    	  		@Override
	    	  		protected void afterHookedMethod (MethodHookParam param) {
	    	  			ArrayList allEntries = (ArrayList) XposedHelpers.getObjectField (param.thisObject, "mAllEntries");
	    	  			Context context = (Context) XposedHelpers.getObjectField (param.thisObject, "mContext");
	    	  			if  (enableCustomRingerVolume) {
	    	  				Object contactData = XposedHelpers.getObjectField (param.thisObject, "mContactData");
	    	  				if  (contactData != null) {
	    	  					String lookupKey = (String) XposedHelpers.getObjectField (contactData, "mLookupKey");
	    	  					if  (!TextUtils.isEmpty (lookupKey)) {
	    	  						// extra detail entry for the contact's ringer volume
	    	  						Object entry = XposedHelpers.callStaticMethod (ContactDetailFragmentDetailViewEntryClass, "fromValues", context);
	    	  						XposedHelpers.setObjectField (entry, "data", ringerVolumeTitle);
	    	  						XposedHelpers.setObjectField (entry, "kind", lookupKey);
	    	  						int volume = MiuiUtils.getContactRingerVolume (context, lookupKey);
	    	  						// A volume of 0 or above is shown as a number. A negative
	    	  						// value means no custom volume, and the default label is shown
	    	  						// instead.
	    	  						if  (volume >= 0)
	    	  							XposedHelpers.setObjectField (entry, "typeString", Integer.toString (volume));
	    	  						else
	    	  							XposedHelpers.setObjectField (entry, "typeString", defaultTitle);
	    	  						XposedHelpers.setObjectField (entry, "mimetype", "ringerVolume");
	    	  						allEntries.add (allEntries.size () - 1, entry);
	    	  					}
	    	  				}
	    	  			}
	    	  		}
	    	  	});
	    	  	// The detail screen hooks are needed for both the preferred SIM selector and the
	    	  	// ringer volume entry. Each hook checks its own flag again, so enabling one
	    	  	// feature does not turn on the other.
	    	  	if  (enablePreferredSim  ||  enableCustomRingerVolume) {
	    	  		// cycles the preferred sim: both -> sim 1 -> sim 2 -> both
	    	  		final View.OnClickListener simClickListener = new View.OnClickListener () {
	    	  			@Override
	    	  			public void onClick (View view) {
	    	  				Context context = view.getContext ();
	    	  				// Both tags were set by bindDetailView: the data Uri and the slot
	    	  				// value read at bind time. After writing, the value is read back, so
	    	  				// the icon and tag show what was actually stored. For example, a tag
	    	  				// of 2 writes 0 and shows the both-SIMs icon.
	    	  				Uri uri = (Uri) view.getTag (TAG_DATA_ID);
	    	  				int currentSlot = (Integer) view.getTag (TAG_CONTACT_ID);
	    	  				ImageView simView = (ImageView) view;
	    	  				if  (currentSlot == 1)
	    	  					writeDataSimSlot (context, uri, 2);
	    	  				else if  (currentSlot == 2)
	    	  					writeDataSimSlot (context, uri, 0);
	    	  				else
	    	  					writeDataSimSlot (context, uri, 1);
	    	  				int simSlot = readDataSimSlot (context, uri);
	    	  				simView.setTag (TAG_CONTACT_ID, Integer.valueOf (simSlot));
	    	  				if  (simSlot == 1)
	    	  					simView.setImageDrawable (sim1Icon);
	    	  				else if  (simSlot == 2)
	    	  					simView.setImageDrawable (sim2Icon);
	    	  				else
	    	  					simView.setImageDrawable (bothSimsIcon);
	    	  			}
	    	  		};
	    	  		// Runs after each detail row is bound. On a dual-SIM device with the feature
	    	  		// on, a phone row gets a SIM selector icon inserted at the secondary action
	    	  		// button's index. The ringer volume row gets a visible arrow as its type icon.
	    	  		XposedHelpers.findAndHookMethod (ContactDetailFragmentViewAdapterClass, "bindDetailView", int.class, View.class, ContactDetailFragmentDetailViewEntryClass, new XC_MethodHook () {
	    	  			@Override
	    	  			protected void afterHookedMethod (MethodHookParam param) {
	    	  				View view = (View) param.args [1];
	    	  				Context context = view.getContext ();
	    	  				Object entry = param.args [2];
	    	  				String data = (String) XposedHelpers.getObjectField (entry, "data");
	    	  				String mimetype = (String) XposedHelpers.getObjectField (entry, "mimetype");
	    	  				Uri uri = (Uri) XposedHelpers.getObjectField (entry, "uri");
	    	  				Object holder = view.getTag ();
	    	  				boolean dualSim = hasDualSimCards (context);
	    	  				if  (enablePreferredSim  &&  supportDualSim  &&  dualSim) {
	    	  					ImageView secondaryActionButton = (ImageView) XposedHelpers.getObjectField (holder, "secondaryActionButton");
	    	  					View secondaryActionViewContainer = (View) XposedHelpers.getObjectField (holder, "secondaryActionViewContainer");
	    	  					if  (mimetype.equals ("vnd.android.cursor.item/phone_v2")  &&  secondaryActionButton != null) {
	    	  						int size = MiuiUtils.dpToPx (context, 32.0f);
	    	  						ViewGroup parent = (ViewGroup) secondaryActionButton.getParent ();
	    	  						int index = parent.indexOfChild (secondaryActionButton);
	    	  						int simSlot = readDataSimSlot (context, uri);
	    	  						ImageView simView = new ImageView (context);
	    	  						simView.setTag (TAG_DATA_ID, uri);
	    	  						simView.setTag (TAG_CONTACT_ID, Integer.valueOf (simSlot));
	    	  						if  (simSlot == 1)
	    	  							simView.setImageDrawable (sim1Icon);
	    	  						else if  (simSlot == 2)
	    	  							simView.setImageDrawable (sim2Icon);
	    	  						else
	    	  							simView.setImageDrawable (bothSimsIcon);
	    	  						simView.setOnClickListener (simClickListener);
	    	  						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (size, size);
	    	  						params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
	    	  						// The selector sits left of the secondary action, with a right
	    	  						// margin of half the action margin plus its own size. For
	    	  						// example, an actionMargin of 48 pixels and a size of 96
	    	  						// pixels give a 120-pixel margin.
	    	  						params.rightMargin = actionMargin / 2 + size;
	    	  						parent.addView (simView, index, params);
	    	  					}
	    	  				}
	    	  				if  (enableCustomRingerVolume  &&  !TextUtils.isEmpty (mimetype)  &&  mimetype.equals ("ringerVolume")) {
	    	  					ImageView typeIcon = (ImageView) XposedHelpers.getObjectField (holder, "typeIcon");
	    	  					typeIcon.setBackgroundResource (miui.R.drawable.arrow_right);
	    	  					typeIcon.setVisibility (View.VISIBLE);
	    	  				}
	    	  			}
	    	  		});
	    	  		// The list position includes header views, so the header count is subtracted
	    	  		// to get the adapter item. This runs before the app handles the click, so
	    	  		// changes to the entry's intent affect the call the app then starts.
	    	  		XposedHelpers.findAndHookMethod (ContactDetailFragmentClass, "onListItemClick", ListView.class, View.class, int.class, long.class, new XC_MethodHook () {
	    	  			@Override
	    	  			protected void beforeHookedMethod (MethodHookParam param) {
	    	  				ListView listView = (ListView) param.args [0];
	    	  				final Context context = listView.getContext ();
	    	  				boolean dualSim = hasDualSimCards (context);
	    	  				int headerViewsCount = listView.getHeaderViewsCount ();
	    	  				int position = (Integer) param.args [2];
	    	  				final Object entry = ((BaseAdapter) XposedHelpers.getObjectField (param.thisObject, "mAdapter")).getItem (position - headerViewsCount);
	    	  				if  (entry != null) {
	    	  					String mimetype = (String) XposedHelpers.getObjectField (entry, "mimetype");
	    	  					Uri uri = (Uri) XposedHelpers.getObjectField (entry, "uri");
	    	  					// For a phone row, the stored preference adds the matching slot id
	    	  					// under simSlotKey. With no preference, any existing slot extra is
	    	  					// removed, so the app picks the SIM itself.
	    	  					if  (enablePreferredSim  &&  supportDualSim  &&  dualSim  &&  !TextUtils.isEmpty (mimetype)  &&  mimetype.equals ("vnd.android.cursor.item/phone_v2")) {
	    	  						Intent intent = (Intent) XposedHelpers.getObjectField (entry, "intent");
	    	  						int simSlot = readDataSimSlot (context, uri);
	    	  						if  (simSlot == 1)
	    	  							intent.putExtra (simSlotKey, simSlotId1);
	    	  						else if  (simSlot == 2)
	    	  							intent.putExtra (simSlotKey, simSlotId2);
	    	  						else
	    	  							intent.removeExtra (simSlotKey);
	    	  					}
	    	  					// Tapping the ringer volume entry opens a dialog with an on/off
	    	  					// switch and a seek bar over the ring stream's range. The original
	    	  					// click handling is not skipped.
	    	  					if  (enableCustomRingerVolume  &&  !TextUtils.isEmpty (mimetype)  &&  mimetype.equals ("ringerVolume")) {
	    	  						final String lookupKey = (String) XposedHelpers.getObjectField (entry, "kind");
	    	  						int volume = MiuiUtils.getContactRingerVolume (context, lookupKey);
	    	  						final SlidingButton enableButton = new SlidingButton (context);
	    	  						final SeekBar volumeBar = new SeekBar (context);
	    	  						final TextView volumeText = new TextView (context);
	    	  						AlertDialog.Builder builder = new AlertDialog.Builder (context);
	    	  						builder.setTitle (ringerVolumeTitle);
	    	  						builder.setNegativeButton (android.R.string.cancel, null);
	    	  						builder.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
	    	  							@Override
	    	  							public void onClick (DialogInterface dialog, int which) {
	    	  								// When the switch is off, -1 is saved, which means no
	    	  								// custom volume. The entry's typeString is updated to
	    	  								// match, either the number or the default label.
	    	  								int newVolume = -1;
	    	  								if  (enableButton.isChecked ())
	    	  									newVolume = volumeBar.getProgress ();
	    	  								MiuiUtils.setContactRingerVolume (context, lookupKey, newVolume);
	    	  								if  (newVolume >= 0)
	    	  									XposedHelpers.setObjectField (entry, "typeString", Integer.toString (newVolume));
	    	  								else
	    	  									XposedHelpers.setObjectField (entry, "typeString", defaultTitle);
	    	  							}
	    	  						});
	    	  						LinearLayout layout = new LinearLayout (context);
	    	  						layout.setOrientation (LinearLayout.VERTICAL);
	    	  						LinearLayout switchRow = new LinearLayout (context);
	    	  						switchRow.setOrientation (LinearLayout.HORIZONTAL);
	    	  						switchRow.setPadding (0, 0, 0, MiuiUtils.dpToPx (context, 16.0f));
	    	  						// Tapping anywhere on the switch row toggles the button
	    	  						// through its animateToggle method, and the change listener
	    	  						// then enables or disables the bar and its number.
	    	  						switchRow.setOnClickListener (new View.OnClickListener () {
	    	  							@Override
	    	  							public void onClick (View v) {
	    	  								XposedHelpers.callMethod (enableButton, "animateToggle");
	    	  							}
	    	  						});
	    	  						TextView switchTitle = new TextView (context);
	    	  						switchTitle.setText (customRingerVolumeTitle);
	    	  						switchTitle.setTextAppearance (context, android.R.style.TextAppearance_Small);
	    	  						enableButton.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
	    	  							@Override
	    	  							public void onCheckedChanged (CompoundButton button, boolean isChecked) {
	    	  								volumeBar.setEnabled (isChecked);
	    	  								volumeText.setEnabled (isChecked);
	    	  							}
	    	  						});
	    	  						LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams (0, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	  						titleParams.weight = 1.0f;
	    	  						switchRow.addView (switchTitle, titleParams);
	    	  						LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams (0, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	  						buttonParams.weight = 0.0f;
	    	  						switchRow.addView (enableButton, buttonParams);
	    	  						layout.addView (switchRow, new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	  						AudioManager audioManager = (AudioManager) context.getSystemService ("audio");
	    	  						int streamVolume = audioManager.getStreamVolume (AudioManager.STREAM_RING);
	    	  						int streamMaxVolume = audioManager.getStreamMaxVolume (AudioManager.STREAM_RING);
	    	  						// A stored volume above the current maximum is clamped. For
	    	  						// example, a stored 10 with a maximum of 7 becomes 7.
	    	  						if  (volume > streamMaxVolume)
	    	  							volume = streamMaxVolume;
	    	  						// With a custom volume, the bar starts at that value and the
	    	  						// switch is on. Without one, the bar starts at the current
	    	  						// ring volume and the switch is off.
	    	  						if  (volume >= 0) {
	    	  							volumeBar.setProgress (volume);
	    	  							enableButton.setChecked (true);
	    	  						}
	    	  						else {
	    	  							volumeBar.setProgress (streamVolume);
	    	  							enableButton.setChecked (false);
	    	  						}
	    	  						volumeBar.setMax (streamMaxVolume);
	    	  						volumeBar.setOnSeekBarChangeListener (new android.widget.SeekBar.OnSeekBarChangeListener () {
	    	  							@Override
	    	  							public void onProgressChanged (android.widget.SeekBar seekBar, int progress, boolean fromUser) {
	    	  								volumeText.setText (Integer.toString (progress));
	    	  							}

	    	  							@Override
	    	  							public void onStartTrackingTouch (android.widget.SeekBar seekBar) {}

	    	  							@Override
	    	  							public void onStopTrackingTouch (android.widget.SeekBar seekBar) {}
	    	  						});
	    	  						// The bar and its number start enabled or disabled to match
	    	  						// the switch, and the number shows the bar's starting
	    	  						// progress.
	    	  						volumeBar.setEnabled (enableButton.isChecked ());
	    	  						volumeText.setEnabled (enableButton.isChecked ());
	    	  						volumeText.setText (Integer.toString (volumeBar.getProgress ()));
	    	  						volumeText.setTextAppearance (context, android.R.style.TextAppearance_Medium);
	    	  						volumeText.setGravity (Gravity.CENTER);
	    	  						LinearLayout volumeRow = new LinearLayout (context);
	    	  						volumeRow.setOrientation (LinearLayout.HORIZONTAL);
	    	  						LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams (0, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	  						barParams.weight = 1.0f;
	    	  						volumeRow.addView (volumeBar, barParams);
	    	  						LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams (MiuiUtils.dpToPx (context, 40.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
	    	  						textParams.weight = 0.0f;
	    	  						volumeRow.addView (volumeText, textParams);
	    	  						layout.addView (volumeRow, new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	  						builder.setView (layout);
	    	  						builder.create ().show ();
	    	  					}
	    	  				}
	    	  			}
	    	  		});
	    	  	}
	    	  	// Hides the second SIM call button by making the dual-active-SIM checks return
	    	  	// false, and sends the remaining button's call to the slot chosen by
	    	  	// dialButtonsMode.
	    	  	if  (dialButtonsMode == 1  ||  dialButtonsMode == 2) {
	    	  		try {
	    	  			if  (xMIUI.miuiVersion == 7) {
	    	  				XposedHelpers.findAndHookMethod (TwelveKeyDialerFragmentClass, "updateDialerButtonLayout", new XC_MethodHook () {
	    	  					@Override
	    	  					protected void afterHookedMethod (MethodHookParam param) {
	    	  						inUpdateDialerButtonLayout = false;
	    	  					}

	    	  					@Override
	    	  					protected void beforeHookedMethod (MethodHookParam param) {
	    	  						inUpdateDialerButtonLayout = true;
	    	  					}
	    	  				});
	    	  				// On version 7, false is returned only inside
	    	  				// updateDialerButtonLayout, so every other caller still sees the real
	    	  				// SIM state.
	    	  				XposedHelpers.findAndHookMethod (MSimCardUtilsClass, "hasDualActiveSimCards", Context.class, new XC_MethodHook () {
	    	  					@Override
	    	  					protected void beforeHookedMethod (MethodHookParam param) {
	    	  						if  (inUpdateDialerButtonLayout)
	    	  							param.setResult (false);
	    	  					}
	    	  				});
	    	  			}
	    	  			else if  (xMIUI.miuiVersion == 8) {
	    	  				// On version 8, isDualActiveSimCards always returns false.
	    	  				XposedHelpers.findAndHookMethod (XposedHelpers.findClass ("com.android.contacts.dialer.DialerViewController", loadParam.classLoader), "isDualActiveSimCards", Context.class, new XC_MethodHook () {
	    	  					@Override
	    	  					protected void beforeHookedMethod (MethodHookParam param) {
	    	  						param.setResult (false);
	    	  					}
	    	  				});
	    	  			}
	    	  			// If callSim1 exists, it is replaced by dialButtonPressed with the chosen
	    	  			// slot. Otherwise onClick is hooked, and only a view whose id equals
	    	  			// callSim1Id is redirected.
	    	  			try {
	    	  				XposedHelpers.findAndHookMethod (TwelveKeyDialerFragmentClass, "callSim1", new XC_MethodHook () {
	    	  					@Override
	    	  					protected void beforeHookedMethod (MethodHookParam param) {
	    	  						int slotId = dialButtonsMode == 1 ? simSlotId1 : simSlotId2;
	    	  						XposedHelpers.callMethod (param.thisObject, "dialButtonPressed", Integer.valueOf (slotId));
	    	  						param.setResult (0);
	    	  					}
	    	  				});
	    	  			}
	    	  			catch  (Throwable t) {
	    	  				XposedHelpers.findAndHookMethod (TwelveKeyDialerFragmentClass, "onClick", View.class, new XC_MethodHook () {
	    	  					@Override
	    	  					protected void beforeHookedMethod (MethodHookParam param) {
	    	  						if  (((View) param.args [0]).getId () == callSim1Id) {
	    	  							int slotId = dialButtonsMode == 1 ? simSlotId1 : simSlotId2;
	    	  							XposedHelpers.callMethod (param.thisObject, "dialButtonPressed", Integer.valueOf (slotId));
	    	  							param.setResult (0);
	    	  						}
	    	  					}
	    	  				});
	    	  			}
	    	  		}
	    	  		catch  (Throwable t) {
	    	  			XposedBridge.log (t);
	    	  		}
	    	  	}
	    	  	if  (quickDialEnabled) {
	    	  		try {
	    	  			if  (xMIUI.miuiVersion == 7) {
	    	  				// On version 7, a long press on keys 2 to 9 dials that key's stored
	    	  				// number with a CALL_PRIVILEGED intent. A slot extra is added when the
	    	  				// stored SIM is 1 or 2. The digits are cleared even when no number is
	    	  				// stored, and the original onLongClick still runs afterwards.
	    	  				XposedHelpers.findAndHookMethod (TwelveKeyDialerFragmentClass, "onLongClick", View.class, new XC_MethodHook () {
	    	  					@Override
	    	  					protected void beforeHookedMethod (MethodHookParam param) {
	    	  						View view = (View) param.args [0];
	    	  						int id = view.getId ();
	    	  						String number;
	    	  						int sim;
	    	  						if  (id == twoId) {
	    	  							number = quickDialNumbers [0];
	    	  							sim = quickDialSims [0];
	    	  						} else if  (id == threeId) {
	    	  							number = quickDialNumbers [1];
	    	  							sim = quickDialSims [1];
	    	  						} else if  (id == fourId) {
	    	  							number = quickDialNumbers [2];
	    	  							sim = quickDialSims [2];
	    	  						} else if  (id == fiveId) {
	    	  							number = quickDialNumbers [3];
	    	  							sim = quickDialSims [3];
	    	  						} else if  (id == sixId) {
	    	  							number = quickDialNumbers [4];
	    	  							sim = quickDialSims [4];
	    	  						} else if  (id == sevenId) {
	    	  							number = quickDialNumbers [5];
	    	  							sim = quickDialSims [5];
	    	  						} else if  (id == eightId) {
	    	  							number = quickDialNumbers [6];
	    	  							sim = quickDialSims [6];
	    	  						} else if  (id == nineId) {
	    	  							number = quickDialNumbers [7];
	    	  							sim = quickDialSims [7];
	    	  						} else {
	    	  							number = "";
	    	  							sim = 0;
	    	  						}
	    	  						if  (!TextUtils.isEmpty (number)) {
	    	  							Intent intent = new Intent ("android.intent.action.CALL_PRIVILEGED");
	    	  							intent.setData (Uri.fromParts ("", number, null));
	    	  							if  (sim == 1)
	    	  								intent.putExtra (simSlotKey, simSlotId1);
	    	  							else if  (sim == 2)
	    	  								intent.putExtra (simSlotKey, simSlotId2);
	    	  							view.getContext ().startActivity (intent);
	    	  						}
	    	  						XposedHelpers.callMethod (param.thisObject, "clearDigitsView");
	    	  					}
	    	  				});
	    	  			}
	    	  			else if  (xMIUI.miuiVersion == 8) {
	    	  				// On version 8 the keys have their own long-click listener. A
	    	  				// constructor hook saves the latest DialerViewController so the
	    	  				// listener can clear the typed digits.
	    	  				Class<?> dialPadDigitsKeyContainerClass = XposedHelpers.findClass ("com.android.contacts.dialer.view.DialPadDigitsKeyContainer", loadParam.classLoader);
	    	  				XposedBridge.hookAllConstructors (XposedHelpers.findClass ("com.android.contacts.dialer.DialerViewController", loadParam.classLoader), new XC_MethodHook () {
	    	  					@Override
	    	  					protected void afterHookedMethod (MethodHookParam param) {
	    	  						dialerViewController = param.thisObject;
	    	  					}
	    	  				});
	    	  				final View.OnLongClickListener quickDialListener = new View.OnLongClickListener () {
	    	  					@Override
	    	  					public boolean onLongClick (View view) {
	    	  						int id = view.getId ();
	    	  						String number;
	    	  						int sim;
	    	  						if  (id == twoId) {
	    	  							number = quickDialNumbers [0];
	    	  							sim = quickDialSims [0];
	    	  						} else if  (id == threeId) {
	    	  							number = quickDialNumbers [1];
	    	  							sim = quickDialSims [1];
	    	  						} else if  (id == fourId) {
	    	  							number = quickDialNumbers [2];
	    	  							sim = quickDialSims [2];
	    	  						} else if  (id == fiveId) {
	    	  							number = quickDialNumbers [3];
	    	  							sim = quickDialSims [3];
	    	  						} else if  (id == sixId) {
	    	  							number = quickDialNumbers [4];
	    	  							sim = quickDialSims [4];
	    	  						} else if  (id == sevenId) {
	    	  							number = quickDialNumbers [5];
	    	  							sim = quickDialSims [5];
	    	  						} else if  (id == eightId) {
	    	  							number = quickDialNumbers [6];
	    	  							sim = quickDialSims [6];
	    	  						} else if  (id == nineId) {
	    	  							number = quickDialNumbers [7];
	    	  							sim = quickDialSims [7];
	    	  						} else {
	    	  							number = "";
	    	  							sim = 0;
	    	  						}
	    	  						if  (!TextUtils.isEmpty (number)) {
	    	  							Intent intent = new Intent ("android.intent.action.CALL_PRIVILEGED");
	    	  							intent.setData (Uri.fromParts ("", number, null));
	    	  							if  (sim == 1)
	    	  								intent.putExtra (simSlotKey, simSlotId1);
	    	  							else if  (sim == 2)
	    	  								intent.putExtra (simSlotKey, simSlotId2);
	    	  							view.getContext ().startActivity (intent);
	    	  						}
	    	  						if  (dialerViewController != null)
	    	  							XposedHelpers.callMethod (dialerViewController, "clearInputEditDigits", Boolean.valueOf (false));
	    	  						// Returning true consumes the long press, so the key's default
	    	  						// long-press action does not run.
	    	  						return true;
	    	  					}
	    	  				};
	    	  				// Every initButtons overload is hooked, and keys 2 to 9 are given the
	    	  				// quick dial listener after the app has set up its buttons.
	    	  				XposedBridge.hookAllMethods (dialPadDigitsKeyContainerClass, "initButtons", new XC_MethodHook () {
	    	  					@Override
	    	  					protected void afterHookedMethod (MethodHookParam param) {
	    	  						((View) XposedHelpers.getObjectField (param.thisObject, "mButtonTwo")).setOnLongClickListener (quickDialListener);
	    	  						((View) XposedHelpers.getObjectField (param.thisObject, "mButtonThree")).setOnLongClickListener (quickDialListener);
	    	  						((View) XposedHelpers.getObjectField (param.thisObject, "mButtonFour")).setOnLongClickListener (quickDialListener);
	    	  						((View) XposedHelpers.getObjectField (param.thisObject, "mButtonFive")).setOnLongClickListener (quickDialListener);
	    	  						((View) XposedHelpers.getObjectField (param.thisObject, "mButtonSix")).setOnLongClickListener (quickDialListener);
	    	  						((View) XposedHelpers.getObjectField (param.thisObject, "mButtonSeven")).setOnLongClickListener (quickDialListener);
	    	  						((View) XposedHelpers.getObjectField (param.thisObject, "mButtonEight")).setOnLongClickListener (quickDialListener);
	    	  						((View) XposedHelpers.getObjectField (param.thisObject, "mButtonNine")).setOnLongClickListener (quickDialListener);
	    	  					}
	    	  				});
	    	  			}
	    	  		}
	    	  		catch  (Throwable t) {
	    	  			XposedBridge.log (t);
	    	  		}
	    	  	}
        }
        catch  (Throwable t) {
        	XposedBridge.log (t);
        }

        // Name display and call type icon hooks. A missing class here stops only this group.
        try {
        	Class<?> dialerListItemClass = XposedHelpers.findClass ("com.android.contacts.calllog.DialerListItem", loadParam.classLoader);
        	Class<?> dialerListCallItemClass = XposedHelpers.findClass ("com.android.contacts.calllog.DialerListCallItem", loadParam.classLoader);
        	Class<?> contactListItemViewClass = XposedHelpers.findClass ("com.android.contacts.list.ContactListItemView", loadParam.classLoader);
        	// Runs before each call log row binds, so the name view is already set to marquee or
        	// two lines when the row's text is set.
        	XposedHelpers.findAndHookMethod (dialerListItemClass, "bind", Cursor.class, String.class, boolean.class, new XC_MethodHook () {
        		@Override
        		protected void beforeHookedMethod (MethodHookParam param) {
        			ViewGroup itemView = (ViewGroup) param.thisObject;
        			if  (contactNameDisplayType == 1) {
        				TextView nameView = (TextView) itemView.findViewById (nameViewId);
        				if  (nameView != null) {
        					nameView.setSingleLine ();
        					nameView.setEllipsize (TextUtils.TruncateAt.MARQUEE);
        					// A repeat limit of -1 scrolls forever, and the view must be selected
        					// for the marquee to run.
        					nameView.setMarqueeRepeatLimit (-1);
        					nameView.setSelected (true);
        				}
        			}
        			else if  (contactNameDisplayType == 2) {
        				TextView nameView = (TextView) itemView.findViewById (nameViewId);
        				if  (nameView != null) {
        					nameView.setSingleLine (false);
        					nameView.setMaxLines (2);
        					// Line spacing drops to 80 percent. On API 21 and below, bottom
        					// padding of 20 percent of the text size is added, for example 8
        					// pixels for 40-pixel text.
        					nameView.setLineSpacing (0.0f, 0.8f);
        					if  (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
        						nameView.setPadding (0, 0, 0, (int) (nameView.getTextSize () * 0.2f));
        				}
        			}
        		}
        	});
        	// When the system DISPLAY_ORDER setting is 2 (the default read is 1), the call log
        	// name is replaced with the contact's alternate display name. The contact id comes
        	// from column 1 of the row's cursor.
        	XposedHelpers.findAndHookMethod (dialerListCallItemClass, "readFromCursor", Cursor.class, String.class, boolean.class, new XC_MethodHook () {
        		@Override
        		protected void afterHookedMethod (MethodHookParam param) {
        			if  (fixContactNameDisplayOrder  &&  Settings.System.getInt (contentResolver, "android.contacts.DISPLAY_ORDER", 1) == 2) {
        				int contactId = ((Cursor) param.args [0]).getInt (1);
        				if  (contactId >= 0) {
        					try {
        						Cursor cursor = contentResolver.query (Uri.withAppendedPath (ContactsContract.Contacts.CONTENT_URI, String.valueOf (contactId)), displayNameAltProjection, null, null, null);
        						if  (cursor != null) {
        							if  (cursor.getCount () > 0) {
        								cursor.moveToFirst ();
        								String name = cursor.getString (0);
        								if  (!TextUtils.isEmpty (name)) {
        									CharArrayBuffer nameBuffer = (CharArrayBuffer) XposedHelpers.getObjectField (param.thisObject, "mNameBuffer");
        									// The row's CharArrayBuffer is given the new text and
        									// length directly, so the row shows the alternate name
        									// without another query. An empty name keeps the
        									// original.
        									nameBuffer.data = name.toCharArray ();
        									nameBuffer.sizeCopied = name.length ();
        								}
        							}
        							cursor.close ();
        						}
        					}
        					catch  (Throwable t) {
        						XposedBridge.log (t);
        					}
        				}
        			}
        		}
        	});
        	// The same marquee or two-line styling is applied to the contact list's name views
        	// each time they are fetched.
        	XposedHelpers.findAndHookMethod (contactListItemViewClass, "getNameTextView", new XC_MethodHook () {
        		@Override
        		protected void afterHookedMethod (MethodHookParam param) {
        			TextView nameView = (TextView) param.getResult ();
        			if  (contactNameDisplayType == 1) {
        				if  (nameView != null) {
        					nameView.setSingleLine ();
        					nameView.setEllipsize (TextUtils.TruncateAt.MARQUEE);
        					nameView.setMarqueeRepeatLimit (-1);
        					nameView.setSelected (true);
        				}
        			}
        			else if  (contactNameDisplayType == 2  &&  nameView != null) {
        				nameView.setSingleLine (false);
        				nameView.setMaxLines (2);
        				nameView.setLineSpacing (0.0f, 0.8f);
        				if  (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
        					nameView.setPadding (0, 0, 0, (int) (nameView.getTextSize () * 0.2f));
        			}
        		}
        	});
        	if  (fixCallTypeIcon) {
        		Class<?> contactsUtilsClass = XposedHelpers.findClass ("com.android.contacts.ContactsUtils", loadParam.classLoader);
        		XC_MethodHook callTypeIconHook = new XC_MethodHook () {
        			@Override
        			protected void afterHookedMethod (MethodHookParam param) {
        				ImageView iconView = (ImageView) param.args [2];
        				// Only INVISIBLE icons are made visible. GONE icons stay hidden.
        				if  (iconView.getVisibility () == View.INVISIBLE)
        					iconView.setVisibility (View.VISIBLE);
        				// On version 7, the icon's size is set to its drawable's intrinsic size.
        				// This is skipped when either dimension is not positive.
        				if  (xMIUI.miuiVersion == 7) {
        					int intrinsicWidth = iconView.getDrawable ().getIntrinsicWidth ();
        					int intrinsicHeight = iconView.getDrawable ().getIntrinsicHeight ();
        					if  (intrinsicWidth > 0  &&  intrinsicHeight > 0) {
        						ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams ();
        						layoutParams.height = intrinsicHeight;
        						layoutParams.width = intrinsicWidth;
        						iconView.setLayoutParams (layoutParams);
        					}
        				}
        			}
        		};
        		// The same callback is attached to both icon setter names, setCallLogIcons and
        		// setCallLogTypeIcon.
        		MiuiUtils.hookMethod (contactsUtilsClass, "setCallLogIcons", int.class, int.class, ImageView.class, callTypeIconHook);
        		MiuiUtils.hookMethod (contactsUtilsClass, "setCallLogTypeIcon", int.class, int.class, ImageView.class, callTypeIconHook);
        		if  (xMIUI.miuiVersion == 8) {
        			Class<?> callNormalItemClass = XposedHelpers.findClass ("com.android.contacts.calllog.DialerListCallNormalItem", loadParam.classLoader);
        			Class<?> callSimpleItemClass = XposedHelpers.findClass ("com.android.contacts.calllog.DialerListCallSimpleItem", loadParam.classLoader);
        			// On version 8, the type icon is moved into the SIM icon's parent at the SIM
        			// icon's index, so it sits just before it. Nothing happens when the type icon
        			// has no parent.
        			XC_MethodHook moveTypeIconHook = new XC_MethodHook () {
        				@Override
        				protected void afterHookedMethod (MethodHookParam param) {
        					ImageView typeIcon = (ImageView) XposedHelpers.getObjectField (param.thisObject, "mTypeIcon");
        					ImageView simIcon = (ImageView) XposedHelpers.getObjectField (param.thisObject, "mSimIcon");
        					ViewGroup parent = (ViewGroup) typeIcon.getParent ();
        					if  (parent != null) {
        						parent.removeView (typeIcon);
        						ViewGroup simParent = (ViewGroup) simIcon.getParent ();
        						simParent.addView (typeIcon, simParent.indexOfChild (simIcon));
        					}
        				}
        			};
        			XposedHelpers.findAndHookMethod (callNormalItemClass, "onFinishInflate", moveTypeIconHook);
        			XposedHelpers.findAndHookMethod (callSimpleItemClass, "onFinishInflate", moveTypeIconHook);
        		}
        	}
        }
        catch  (Throwable t) {
        	XposedBridge.log (t);
        }

        try {
        	if  (hideKeyboardOnStart) {
        		if  (xMIUI.miuiVersion == 7) {
        			final Class<?> peopleActivityClass = XposedHelpers.findClass ("com.android.contacts.activities.PeopleActivity", loadParam.classLoader);
        			// On version 7, PeopleActivity's dialer request is always handled with false.
        			XposedHelpers.findAndHookMethod (peopleActivityClass, "handleDialerRequest", boolean.class, new XC_MethodHook () {
        				@Override
        				protected void beforeHookedMethod (MethodHookParam param) {
        					if  (peopleActivityClass.isInstance (param.thisObject))
        						param.args [0] = false;
        				}
        			});
        		}
        		if  (xMIUI.miuiVersion == 8) {
        			Class<?> twelveKeyDialerFragmentClass = XposedHelpers.findClass ("com.android.contacts.list.TwelveKeyDialerFragment", loadParam.classLoader);
        			new XC_MethodHook () {
        				@Override
        				protected void beforeHookedMethod (MethodHookParam param) {
        					forceHideDialpad = true;
        				}
        			};
        			// On version 8, the dialpad is hidden right after the dialer controller is
        			// created.
        			XposedHelpers.findAndHookMethod (twelveKeyDialerFragmentClass, "createDialerController", new XC_MethodHook () {
        				@Override
        				protected void afterHookedMethod (MethodHookParam param) {
        					XposedHelpers.callMethod (param.thisObject, "setDialpadVisibility", Boolean.valueOf (false), Boolean.valueOf (true));
        				}
        			});
        			// forceHideDialpad is true only during onDialerHandleOnNewIntent, so any
        			// setDialpadVisibility call made inside it is forced to false and true.
        			XposedHelpers.findAndHookMethod (XposedHelpers.findClass ("com.android.contacts.activities.PeopleActivity", loadParam.classLoader), "onDialerHandleOnNewIntent", Intent.class, new XC_MethodHook () {
        				@Override
        				protected void afterHookedMethod (MethodHookParam param) {
        					forceHideDialpad = false;
        				}

        				@Override
        				protected void beforeHookedMethod (MethodHookParam param) {
        					forceHideDialpad = true;
        				}
        			});
        			XposedHelpers.findAndHookMethod (twelveKeyDialerFragmentClass, "setDialpadVisibility", boolean.class, boolean.class, new XC_MethodHook () {
        				@Override
        				protected void beforeHookedMethod (MethodHookParam param) {
        					if  (forceHideDialpad) {
        						param.args [0] = false;
        						param.args [1] = true;
        					}
        				}
        			});
        		}
        	}
        }
        catch  (Throwable t) {
        	XposedBridge.log (t);
        }

        // The crop extras get a 9 by 16 aspect ratio. Both addCropExtras overloads are hooked with
        // the same callback.
        if  (enable16x9ContactsPhoto) {
        	try {
        		Class<?> contactPhotoUtilsClass = XposedHelpers.findClass ("com.android.contacts.util.ContactPhotoUtils", loadParam.classLoader);
        		XC_MethodHook cropExtrasHook = new XC_MethodHook () {
        			@Override
        			protected void afterHookedMethod (MethodHookParam param) {
        				Intent intent = (Intent) param.args [0];
        				intent.putExtra ("aspectX", 9);
        				intent.putExtra ("aspectY", 16);
        			}
        		};
        		MiuiUtils.hookMethod (contactPhotoUtilsClass, "addCropExtras", Intent.class, int.class, cropExtrasHook);
        		MiuiUtils.hookMethod (contactPhotoUtilsClass, "addCropExtras", Intent.class, cropExtrasHook);
        	}
        	catch  (Throwable t) {
        		XposedBridge.log (t);
        	}
        }

        try {
        	if  (xMIUI.miuiVersion == 8) {
        		Class<?> dialPadDigitsKeyContainerClass = XposedHelpers.findClass ("com.android.contacts.dialer.view.DialPadDigitsKeyContainer", loadParam.classLoader);
        		Class<?> dialerInputViewClass = XposedHelpers.findClass ("com.android.contacts.dialer.view.DialerInputView", loadParam.classLoader);
        		// On version 8, the dialpad background is redrawn at screen width and at its
        		// intrinsic height times the factor. A nine-patch is drawn into a bitmap and a
        		// plain bitmap is scaled. Any other drawable type stays unchanged.
        		XposedHelpers.findAndHookConstructor (dialPadDigitsKeyContainerClass, Context.class, AttributeSet.class, int.class, new XC_MethodHook () {
        			@Override
        			protected void afterHookedMethod (MethodHookParam param) {
        				if  (buttonsHeightFactorEnabled) {
        					View view = (View) param.thisObject;
        					Drawable background = view.getBackground ();
        					int widthPixels = MiuiUtils.getDisplayMetrics (view.getContext ()).widthPixels;
        					int height = background.getIntrinsicHeight () * buttonsHeightFactor / 1000;
        					if  (background instanceof NinePatchDrawable) {
        						NinePatchDrawable ninePatch = (NinePatchDrawable) background;
        						ninePatch.setBounds (0, 0, widthPixels, height);
        						Bitmap bitmap = Bitmap.createBitmap (widthPixels, height, Bitmap.Config.ARGB_8888);
        						ninePatch.draw (new Canvas (bitmap));
        						view.setBackground (new BitmapDrawable (view.getResources (), bitmap));
        					}
        					else if  (background instanceof BitmapDrawable) {
        						Bitmap bitmap = Bitmap.createScaledBitmap (((BitmapDrawable) background).getBitmap (), widthPixels, height, true);
        						view.setBackground (new BitmapDrawable (view.getResources (), bitmap));
        					}
        				}
        			}
        		});
        		// Rescales the input area's background the same way, removes the padding of the
        		// input and clear views, and hides the label.
        		XposedHelpers.findAndHookMethod (dialerInputViewClass, "onFinishInflate", new XC_MethodHook () {
        			@Override
        			protected void afterHookedMethod (MethodHookParam param) {
        				if  (inputHeightFactorEnabled) {
        					View view = (View) param.thisObject;
        					Drawable background = view.getBackground ();
        					int widthPixels = MiuiUtils.getDisplayMetrics (view.getContext ()).widthPixels;
        					int height = background.getIntrinsicHeight () * inputHeightFactor / 1000;
        					if  (background instanceof NinePatchDrawable) {
        						NinePatchDrawable ninePatch = (NinePatchDrawable) background;
        						ninePatch.setBounds (0, 0, widthPixels, height);
        						Bitmap bitmap = Bitmap.createBitmap (widthPixels, height, Bitmap.Config.ARGB_8888);
        						ninePatch.draw (new Canvas (bitmap));
        						view.setBackground (new BitmapDrawable (view.getResources (), bitmap));
        					}
        					else if  (background instanceof BitmapDrawable) {
        						Bitmap bitmap = Bitmap.createScaledBitmap (((BitmapDrawable) background).getBitmap (), widthPixels, height, true);
        						view.setBackground (new BitmapDrawable (view.getResources (), bitmap));
        					}
        					View inputEdit = (View) XposedHelpers.getObjectField (param.thisObject, "mInputEdit");
        					View clearView = (View) XposedHelpers.getObjectField (param.thisObject, "mClearView");
        					View labelView = (View) XposedHelpers.getObjectField (param.thisObject, "mLabelView");
        					inputEdit.setPadding (0, 0, 0, 0);
        					clearView.setPadding (0, 0, 0, 0);
        					labelView.setVisibility (View.GONE);
        				}
        			}
        		});
        		// The view's measured height is reduced by the label view's measured height.
        		XposedHelpers.findAndHookMethod (dialerInputViewClass, "onMeasure", int.class, int.class, new XC_MethodHook () {
        			@Override
        			protected void afterHookedMethod (MethodHookParam param) {
        				if  (inputHeightFactorEnabled) {
        					int labelHeight = ((View) XposedHelpers.getObjectField (param.thisObject, "mLabelView")).getMeasuredHeight ();
        					View view = (View) param.thisObject;
        					int measuredWidth = view.getMeasuredWidth ();
        					int measuredHeight = view.getMeasuredHeight ();
        					XposedHelpers.callMethod (param.thisObject, "setMeasuredDimension", Integer.valueOf (measuredWidth), Integer.valueOf (measuredHeight - labelHeight));
        				}
        			}
        		});
        		// The input and clear views are centered vertically at the clear view's height.
        		// For example, a 200-pixel view with an 80-pixel clear view places both from 60 to
        		// 140.
        		XposedHelpers.findAndHookMethod (dialerInputViewClass, "onLayout", boolean.class, int.class, int.class, int.class, int.class, new XC_MethodHook () {
        			@Override
        			protected void afterHookedMethod (MethodHookParam param) {
        				if  (inputHeightFactorEnabled) {
        					int measuredHeight = ((View) param.thisObject).getMeasuredHeight ();
        					View inputEdit = (View) XposedHelpers.getObjectField (param.thisObject, "mInputEdit");
        					View clearView = (View) XposedHelpers.getObjectField (param.thisObject, "mClearView");
        					int clearHeight = clearView.getMeasuredHeight ();
        					int top = (measuredHeight - clearHeight) / 2;
        					inputEdit.layout (inputEdit.getLeft (), top, inputEdit.getRight (), top + clearHeight);
        					clearView.layout (clearView.getLeft (), top, clearView.getRight (), clearHeight + top);
        				}
        			}
        		});
        	}
        }
        catch  (Throwable t) {
        	XposedBridge.log (t);
        }

        // All three names are decoded when the hook is installed. The first findClass acts only as
        // a check, and it throws before hooking when that class is absent.
        if  (extendedT9Search) {
        	try {
        		String requiredClassName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        		String hookClassName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        		String hookMethodName = MiuiUtils.decryptWithLicenseKey (new byte[] {});
        		XposedHelpers.findClass (requiredClassName, loadParam.classLoader);
        		XposedHelpers.findAndHookMethod (XposedHelpers.findClass (hookClassName, loadParam.classLoader), hookMethodName, Cursor.class, String.class, new XC_MethodHook () {
        			String textViewFieldName = MiuiUtils.decryptWithLicenseKey (new byte[] {});

        			@Override
        			protected void afterHookedMethod (MethodHookParam param) {
        				try {
        					t9NameView = (TextView) XposedHelpers.getObjectField (param.thisObject, textViewFieldName);
        					CharSequence text = t9NameView.getText ();
        					// Only a SpannedString with exactly one span is rewritten. Any other
        					// text is left as the app set it.
        					if  (text instanceof SpannedString) {
        						SpannedString spanned = (SpannedString) text;
        						Object[] spans = spanned.getSpans (0, spanned.length (), Object.class);
        						if  (spans.length == 1) {
        							int width = ((ViewGroup) t9NameView.getParent ()).getWidth ();
        							int spanStart = spanned.getSpanStart (spans [0]);
        							int spanEnd = spanned.getSpanEnd (spans [0]);
        							String fullText = spanned.toString ();
        							Paint paint = t9NameView.getPaint ();
        							// the highlighted match would be cut off: keep only the words before it that fit
        							if  (paint.measureText (fullText, 0, spanEnd) >= width - paint.measureText ("...", 0, 3)) {
        								// For example, with "John Ronald Reuel Tolkien" and the
        								// span on Tolkien (18 to 25), the tail grows to "Reuel
        								// Tolkien". If that is wider than half the view, the
        								// result becomes "...Reuel Tolkien".
        								String[] words = fullText.substring (0, spanEnd).split (" ");
        								String tail = words [words.length - 1];
        								int count;
        								for  (count = 2; count <= words.length; count ++) {
        									tail = words [words.length - count] + " " + tail;
        									if  (paint.measureText (tail, 0, tail.length ()) > width / 2)
        										break;
        								}
        								String shortened;
        								if  (words.length > 1  &&  count != words.length)
        									shortened = "..." + tail + fullText.substring (spanEnd, fullText.length ());
        								else
        									shortened = tail + fullText.substring (spanEnd, fullText.length ());
        								// Only text before the span is dropped, so the span shifts
        								// left by the same count. In the example, 9 characters are
        								// removed, which moves the span to 9 to 16.
        								int removed = fullText.length () - shortened.length ();
        								SpannableString result = new SpannableString (shortened);
        								result.setSpan (spans [0], spanStart - removed, spanEnd - removed, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        								t9NameView.setText (result);
        								return;
        							}
        						}
        					}
        				}
        				catch  (Throwable t) {
        					XposedBridge.log (t);
        				}
        			}
        		});
        	}
        	catch  (Throwable t) {
        		XposedBridge.log (t);
        	}
        }

        // Adds a filter of type -3 to the filter list. A restored -3 is turned into -2 after
        // accounts load, and the bind hook shows the group icon for -3 and no icon for -2.
        if  (fixFilters) {
        	try {
        	    final Class<?> filterSourceClass = XposedHelpers.findClass (filterSourceClassName, loadParam.classLoader);
        		final Class<?> filterClass = XposedHelpers.findClass (filterClassName, loadParam.classLoader);
        		final Class<?> filterViewClass = XposedHelpers.findClass (filterViewClassName, loadParam.classLoader);
        		final Class<?> filterItemClass = XposedHelpers.findClass (filterItemClassName, loadParam.classLoader);
        		final Class<?> filterLoaderClass = XposedHelpers.findClass (filterLoaderClassName, loadParam.classLoader);

        		XposedHelpers.findAndHookMethod (filterSourceClass, getFiltersMethodName, Context.class, new XC_MethodHook () {
        			@Override
        			protected void afterHookedMethod (MethodHookParam methodHookParam) {
        				List list = (List) methodHookParam.getResult ();
        				// The new filter is appended after the app's own filters.
        				list.add (XposedHelpers.callStaticMethod (filterClass, createFilterMethodName, Integer.valueOf (-3)));
        			}
        		});

        		XposedHelpers.findAndHookMethod (filterClass, restoreFilterMethodName, SharedPreferences.class, new XC_MethodHook () {
        			@Override
        			protected void afterHookedMethod (MethodHookParam methodHookParam) {
        				// Only the first restore after a loadAccounts call is adjusted, and the
        				// flag is cleared first.
        				if  (filterLoadPending) {
        					filterLoadPending = false;
        					Object result = methodHookParam.getResult ();
        					if  (result != null  &&  XposedHelpers.getIntField (result, filterTypeFieldName) == -3)
        						XposedHelpers.setIntField (result, filterTypeFieldName, -2);
        				}
        			}
        		});

        		XposedHelpers.findAndHookMethod (filterLoaderClass, loadAccountsMethodName, Account[].class, new XC_MethodHook () {
        			@Override
        			protected void beforeHookedMethod (MethodHookParam methodHookParam) {
        				filterLoadPending = true;
        			}
        		});

        		XposedHelpers.findAndHookMethod (filterViewClass, bindFilterMethodName, filterItemClass, new XC_MethodHook () {
        			@Override
        			protected void afterHookedMethod (MethodHookParam methodHookParam) {
        				Object filter = XposedHelpers.getObjectField (methodHookParam.thisObject, filterFieldName);
        				ImageView filterIcon = (ImageView) XposedHelpers.getObjectField (methodHookParam.thisObject, filterIconFieldName);
        				if  (filter != null) {
							int filterType = XposedHelpers.getIntField (filter, filterTypeFieldName);
							if  (filterType == -2)  {
								filterIcon.setImageDrawable (null);
								filterIcon.setVisibility (View.INVISIBLE);
							}
							else if  (filterType == -3)  {
								filterIcon.setImageDrawable (groupPhotoIcon);
								filterIcon.setVisibility (View.VISIBLE);
							}
        				}
        			}
        		});
        	}
        	catch  (Throwable throwable) {
        		XposedBridge.log (throwable);
        	}
        }
    }
}
