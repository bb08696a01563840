package software.fensario.xmiui;

import static de.robv.android.xposed.XposedHelpers.callMethod;
import static de.robv.android.xposed.XposedHelpers.callStaticMethod;
import static de.robv.android.xposed.XposedHelpers.findAndHookMethod;
import static de.robv.android.xposed.XposedHelpers.findClass;
import static de.robv.android.xposed.XposedHelpers.findConstructorExact;
import static de.robv.android.xposed.XposedHelpers.getAdditionalInstanceField;
import static de.robv.android.xposed.XposedHelpers.getBooleanField;
import static de.robv.android.xposed.XposedHelpers.getFloatField;
import static de.robv.android.xposed.XposedHelpers.getIntField;
import static de.robv.android.xposed.XposedHelpers.getLongField;
import static de.robv.android.xposed.XposedHelpers.getObjectField;
import static de.robv.android.xposed.XposedHelpers.getStaticBooleanField;
import static de.robv.android.xposed.XposedHelpers.getStaticIntField;
import static de.robv.android.xposed.XposedHelpers.getStaticObjectField;
import static de.robv.android.xposed.XposedHelpers.setAdditionalInstanceField;
import static de.robv.android.xposed.XposedHelpers.setBooleanField;
import static de.robv.android.xposed.XposedHelpers.setFloatField;
import static de.robv.android.xposed.XposedHelpers.setIntField;
import static de.robv.android.xposed.XposedHelpers.setObjectField;

import android.animation.ObjectAnimator;
import android.app.MiuiNotification;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import miui.util.HandyModeUtils;
import miui.util.NotificationFilterHelper;
import miui.util.ProximitySensorWrapper;

import software.fensario.ui.OutlineTextView;

public class SystemUiHooks {
	private static int signalClusterPosition;
	private static int signalClusterShowMode;
	private static int batteryPosition;
	private static int statusIconsPosition;
	private static int networkSpeedPosition;
	private static int notificationIconsPosition;
	private static int signalClusterDimensMult;
	private static int batteryDimensMult;
	private static int batteryTextSize;
	private static int batteryTextPosition;
	private static int batteryStrokeWidth;
	private static int statusIconsDimensMult;
	private static int networkSpeedTextSize;
	private static int notificationIconsDimensMult;
	private static int clockTextSize;
	private static int statusBarHeight;
	private static int notificationIconSize;
	private static int iconPadding;
	private static boolean rightWifiIcon;
	private static boolean omniNetworkSpeed;
	private static boolean hideNetworkSpeedWhenZero;
	private static boolean networkSpeedZero;
	private static int networkSpeedUpdateInterval;
	private static boolean maxNotificationIconsEnabled;
	private static int maxNotificationIconsCount;
	private static boolean recentsAnimationEnabled;
	private static Handler handler;
	private static PowerManager powerManager;
	private static Object batteryController;
	private static Object appNotificationPanel;
	private static FrameLayout statusBarWindow;
	private static FrameLayout simpleStatusBar;
	private static FrameLayout expandedSimpleStatusBar;
	private static int lightColor;
	private static int darkColor;
	private static int currentStatusbarColor;
	private static WindowManager windowManager;
	private static boolean showNotificationTickers;
	private static boolean showTickersOnKeyguard;
	private static ImageSwitcher tickerIconSwitcher;
	private static SizeAwareTextSwitcher tickerTextSwitcher;
	private static int tickerTextSize;
	private static int expandNotificationsMode;
	private static int pushUpInAnim;
	private static int pushUpOutAnim;
	private static int pushDownInAnim;
	private static boolean allowHideClock;
	private static int togglesPanelColumns;
	private static int togglesPanelRows;
	private static int togglesListColumns;
	private static int togglesListRows;
	private static boolean togglesListHideEditToggle;
	private static boolean blurBackgroundEnabled;
	private static int blurShadeColor;
	private static int blurShadePower;
	private static ViewGroup weatherView;
	private static int temperatureId;
	private static int weatherDescriptionId;
	private static int dateTimeId;
	private static boolean miWeatherInstalled;
	private static boolean weatherInstalled;
	private static View dimLayerView;
	private static boolean dimLayerEnabled;
	private static int dimLayerColor;
	private static boolean roundScreenCorners;
	private static int roundScreenCornersRadius;
	private static Class<?> miuiConfigurationClass;
	private static Class<?> systemUICompatibilityClass;
	private static Object statusBar;
	private static Context appContext;
	private static int recentsAnimationAngle;
	private static int moreIconId;
	private static int networkSpeedViewId;
	private static int statusIconsId;
	private static int signalClusterContainerId;
	private static int signalClusterId;
	private static int signalCluster2Id;
	private static int mobileInoutId;
	private static int mobileInoutCdmaId;
	private static int wifiApOnId;
	private static int wifiComboId;
	private static int batteryChargingIconId;
	private static int batteryId;
	private static int batteryNumId;
	private static int contentId;
	private static View blurView;
	private static boolean customClockFormat;
	private static boolean clockUpdateEverySecond;
	private static Runnable clockTickRunnable;
	private static boolean clockTickScheduled;
	private static Object notificationPanelHeader;
	private static int pushDownOutAnim;
	private static int fadeInAnim;
	private static Constructor<?> animatedImageViewConstructor;
	private static Object signalClusterView;
	private static Object signalClusterView2;
	private static int infoId;
	private static int actionsId;
	private static int iconsId;
	private static int clockId;
	private static int notificationIconAreaId;
	private static int statusbarIconId;
	private static int notificationIconsStyle;
	private static boolean syncErrorIconVisible;
	private static boolean ringerSilentIconVisible;
	private static boolean quietModeIconVisible;
	private static boolean cdmaRoamingIconVisible;
	private static boolean fixBadges;
	private static boolean refreshNotificationPending;
	private static int minFlingVelocity;
	private static int touchSlop;
	private static int notificationRowMinHeight;
	private static int notificationRowMaxHeight;
	private static float touchDownX;
	private static float touchDownY;
	private static View touchedRow;
	private static Object rowResizeHelper;
	private static boolean rowResizing;
	private static boolean suppressTrackingReset;
	private static float rowStartHeight;
	private static boolean rowTapPending;
	private static int incallFloatingNotificationMode;
	private static Class<?> notificationDataClass;
	private static View statusBarView;
	private static String panelClassName;
	private static String expandHelperField;
	private static boolean risingRingerVolume;
	private static int risingRingerVolumeStep;
	private static boolean removeNotificationOnFloatDismiss;
	private static Drawable[] digitDrawables;
	private static Drawable dotDrawable;
	private static boolean showExpandedHeaderClock;
	private static LinearLayout clockLayout;
	private static boolean disableChargerPlugSound;
	private static boolean disableChargerUnplugSound;
	private static boolean disableLowBatterySound;
	private static boolean disableLowBatteryWarning;
	private static boolean lowBatteryWarningLevelEnabled;
	private static int lowBatteryWarningLevel;
	private static boolean criticalBatteryWarningEnabled;
	private static int criticalBatteryWarningLevel;
	private static boolean disableWakeupOnChargerPlugged;
	private static boolean disableWakeupOnChargerUnplugged;
	private static boolean statusIconsVisibilityEnabled;
	private static boolean alarmIconVisible;
	private static boolean bluetoothIconVisible;
	private static boolean bluetoothHandsfreeIconVisible;
	private static boolean headsetIconVisible;
	private static boolean gpsIconVisible;
	private static boolean nfcIconVisible;
	private static boolean syncActiveIconVisible;
	private static boolean darkNotificationIcons;
	private static String resizeUserActionMethod;
	private static String resizeFinishMethod;
	private static String staticListClassName;
	private static String staticListField;
	private static String staticListEntry;
	private static String startResizeMethod;
	private static String resetTrackingMethod;
	private static String touchedViewField;
	private static String trackingField;
	private static String velocityTrackerField;
	private static String touchPositionMethod;
	private static String initialTouchField;
	private static String touchSlopField;
	private static String contentOffsetMethod;
	private static String contentField;
	private static String flingScaleField;
	private static String maxVelocityField;
	private static String finishResizeMethod;
	private static String clampHeightMethod;
	private static String touchEventMethod;
	private static String interceptTouchEventMethod;
	private static String resizeHelperOwnerClassName;
	private static String resizeHelperInitMethod;
	private static String secondPanelClassName;
	private static String rowContainerClassName;
	private static String rowContainerFlagMethod;
	private static String rowCheckMethod;
	private static String rowCheckStaticMethod;
	private static String resizeHelperField;
	private static String startHeightChangeMethod;
	private static boolean autoExpandNotifications;
	private static boolean batteryHidden;
	private static boolean batteryHidePercentSign;
	private static boolean shadeStatusbar;
	private static boolean hideKeyguardNotificationsDetails;
	private static int smartNotificationPanelMode;
	private static boolean replaceNotificationPanelBackground;
	private static int notificationPanelBackgroundColor;
	private static boolean hideTrafficArrows;
	private static boolean customNotificationsColors;
	private static int notificationsTextColor;
	private static int notificationsButtonsColor;
	private static boolean customNotificationsButtonsTextSize;
	private static float notificationsButtonsTextSize;
	private static boolean customStatusbarColors;
	private static boolean customIconsColors;
	private static boolean showExpandedStatusbarCarrier;
	private static boolean showKeyguardStatusbarCarrier;
	private static boolean saveScreenshotsToPictures;
	private static int clockPosition;
	private static boolean clockTickEnabled = true;
	private static boolean keyguardShowClock = true;
	private static int weatherType = 0;
	private static boolean darkMode = false;
	private static int tickerSegmentDelay = 3000;
	private static LinearLayout[] batteryContainers = new LinearLayout[2];
	private static TextView[] clockViews = new TextView[2];
	private static View[] signalClusterContainers = new View[2];
	private static View[] signalCluster2Containers = new View[2];
	private static View[] primarySignalClusters = new View[2];
	private static View[] secondarySignalClusters = new View[2];
	private static View[] batteryIconViews = new View[2];
	private static int lastTouchX = -1;
	private static ProximitySensorWrapper proximitySensor = null;
	private static Point screenSize = new Point();

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected static void initHooks(xMIUI.ModPreferences prefs, LoadPackageParam lpparam) {
		XposedBridge.log("xMIUI: ModSystemUI->init()");
		prefs.reloadPrefs();

		miuiConfigurationClass = findClass("android.content.res.MiuiConfiguration", lpparam.classLoader);
		systemUICompatibilityClass = findClass("com.android.systemui.SystemUICompatibility", lpparam.classLoader);

		final Class<?> classStatusBarBase = findClass("com.android.systemui.statusbar.BaseStatusBar", lpparam.classLoader);
		final Class<?> classStatusBarPhone = findClass("com.android.systemui.statusbar.phone.PhoneStatusBar", lpparam.classLoader);
		final Class<?> classStatusBarSimple = findClass("com.android.systemui.statusbar.phone.SimpleStatusBar", lpparam.classLoader);
		Class<?> classStatusBarIcons = findClass("com.android.systemui.statusbar.phone.StatusBarIcons", lpparam.classLoader);
		findClass("com.android.systemui.statusbar.StatusBarIconView", lpparam.classLoader);
		Class<?> classTasksView = findClass("com.android.systemui.taskmanager.TasksView", lpparam.classLoader);
		Class<?> classScreenView = findClass("com.android.systemui.taskmanager.ScreenView", lpparam.classLoader);
		findClass("com.android.systemui.statusbar.policy.NotificationRowLayout", lpparam.classLoader);
		notificationDataClass = findClass("com.android.systemui.statusbar.NotificationData", lpparam.classLoader);
		Class<?> classNotificationDataEntry = findClass("com.android.systemui.statusbar.NotificationData$Entry", lpparam.classLoader);
		findClass("com.android.systemui.statusbar.ExpandableNotificationRow", lpparam.classLoader);
		Class<?> classAppNotificationPanel = findClass("com.android.systemui.statusbar.AppNotificationPanel", lpparam.classLoader);
		Class<?> classExpandedNotification = findClass("com.android.systemui.statusbar.ExpandedNotification", lpparam.classLoader);
		Class<?> classSignalClusterView = findClass("com.android.systemui.statusbar.SignalClusterView", lpparam.classLoader);
		Class<?> classIcons = findClass("com.android.systemui.statusbar.Icons", lpparam.classLoader);
		Class<?> classClock = findClass("com.android.systemui.statusbar.policy.Clock", lpparam.classLoader);
		Class<?> classStatusBarToggles = findClass("com.android.systemui.statusbar.phone.StatusBarToggles", lpparam.classLoader);
		Class<?> classBatteryStatusIconView = findClass("com.android.systemui.statusbar.phone.BatteryStatusIconView", lpparam.classLoader);
		animatedImageViewConstructor = findConstructorExact(findClass("com.android.systemui.statusbar.AnimatedImageView", lpparam.classLoader), Context.class);

		recentsAnimationEnabled = prefs.getBoolean("pref_cat_systemui_recents_animation_enable", false);
		recentsAnimationAngle = prefs.getInt("pref_cat_systemui_recents_animation_angle", 0);
		notificationIconsStyle = Integer.valueOf(prefs.getString("pref_cat_systemui_notifications_icons_style", "0"));
		darkNotificationIcons = prefs.getBoolean("pref_cat_systemui_dark_notifications_icons", false);
		autoExpandNotifications = prefs.getBoolean("pref_cat_systemui_autoexpand_notifications", false);
		showNotificationTickers = prefs.getBoolean("pref_cat_systemui_statusbar_notification_tickers", false);
		showTickersOnKeyguard = prefs.getBoolean("pref_cat_systemui_statusbar_notification_tickers_on_keyguard", false);
		expandNotificationsMode = Integer.valueOf(prefs.getString("pref_cat_systemui_expand_notifications_mode", "0"));
		togglesPanelColumns = prefs.getInt("pref_cat_systemui_toggles_panel_columns", 3);
		togglesPanelRows = prefs.getInt("pref_cat_systemui_toggles_panel_rows", 3);
		togglesListColumns = prefs.getInt("pref_cat_systemui_toggles_list_columns", 4);
		togglesListRows = prefs.getInt("pref_cat_systemui_toggles_list_rows", 3);
		togglesListHideEditToggle = prefs.getBoolean("pref_cat_systemui_toggles_list_hide_edit_toggle", false);
		dimLayerEnabled = prefs.getBoolean("pref_cat_systemui_dim_layer_enable", false);
		batteryHidden = prefs.getBoolean("pref_cat_systemui_statusbar_hide_battery", false);
		tickerTextSize = prefs.getInt("pref_cat_systemui_statusbar_notification_tickers_text_size", 11);
		shadeStatusbar = prefs.getBoolean("pref_cat_systemui_shade_statusbar", false);
		smartNotificationPanelMode = Integer.valueOf(prefs.getString("pref_cat_systemui_smart_notification_panel_mode", "0"));
		hideKeyguardNotificationsDetails = prefs.getBoolean("pref_cat_keyguard_hide_notifications_details", false);
		replaceNotificationPanelBackground = prefs.getBoolean("pref_cat_systemui_replace_notification_panel_background", false);
		notificationPanelBackgroundColor = prefs.getInt("pref_cat_systemui_notification_panel_background_color", 0xE0808080);
		hideTrafficArrows = prefs.getBoolean("pref_cat_systemui_statusbar_hide_traffic_arrows", false);
		customNotificationsColors = prefs.getBoolean("pref_cat_systemui_custom_notifications_colors", false);
		notificationsTextColor = prefs.getInt("pref_cat_systemui_notifications_text_color", 0xFFFFFFFF);
		notificationsButtonsColor = prefs.getInt("pref_cat_systemui_notifications_buttons_color", 0xFFFFFFFF);
		customNotificationsButtonsTextSize = prefs.getBoolean("pref_cat_systemui_statusbar_custom_notifications_buttons_text_size_enable", false);
		notificationsButtonsTextSize = prefs.getInt("pref_cat_systemui_statusbar_custom_notifications_buttons_text_size", 110) / 10.0f;
		showExpandedStatusbarCarrier = prefs.getBoolean("pref_cat_systemui_show_expanded_statusbar_carrier", true);
		showKeyguardStatusbarCarrier = prefs.getBoolean("pref_cat_keyguard_show_statusbar_carrier", true);

		saveScreenshotsToPictures = prefs.getBoolean("pref_cat_other_save_screenshots_to_pictures", false);
		MiuiUtils.setSystemProperty("", Boolean.toString(saveScreenshotsToPictures));

		String clockFormat = prefs.getString("pref_cat_systemui_statusbar_clock_format", "");
		customClockFormat = !TextUtils.isEmpty(clockFormat);
		if (customClockFormat) {
			clockDateFormat.applyPattern(clockFormat);
		}
		clockUpdateEverySecond = clockFormat.contains("");
		int color = prefs.getInt("pref_cat_systemui_dim_layer_color", 0);
		int alpha = prefs.getInt("pref_cat_systemui_dim_layer_power", 0);
		if (alpha < 0) {
			alpha = 0;
		}
		dimLayerColor = (alpha > 200 ? 200 : alpha) << 24 | color & 0xffffff;
		clockPosition = Integer.valueOf(prefs.getString("pref_cat_systemui_statusbar_clock_pos", "0"));
		if (clockPosition < 0 || clockPosition > 2) {
			clockPosition = 0;
		}
		signalClusterPosition = Integer.valueOf(prefs.getString("pref_cat_systemui_statusbar_signal_cluster_pos", "2"));
		if (signalClusterPosition < 0 || signalClusterPosition > 2) {
			signalClusterPosition = 2;
		}
		signalClusterShowMode = Integer.valueOf(prefs.getString("pref_cat_systemui_statusbar_signal_cluster_show", "0"));
		if (signalClusterShowMode < 0 || signalClusterShowMode > 2) {
			signalClusterShowMode = 0;
		}
		batteryPosition = Integer.valueOf(prefs.getString("pref_cat_systemui_statusbar_battery_pos", "2"));
		if (batteryPosition < 0 || batteryPosition > 2) {
			batteryPosition = 2;
		}
		statusIconsPosition = Integer.valueOf(prefs.getString("pref_cat_systemui_statusbar_status_icons_pos", "2"));
		if (statusIconsPosition < 0 || statusIconsPosition > 2) {
			statusIconsPosition = 2;
		}
		networkSpeedPosition = Integer.valueOf(prefs.getString("pref_cat_systemui_statusbar_network_speed_pos", "2"));
		if (networkSpeedPosition < 0 || networkSpeedPosition > 2) {
			networkSpeedPosition = 2;
		}
		notificationIconsPosition = Integer.valueOf(prefs.getString("pref_cat_systemui_statusbar_notification_icons_pos", "0"));
		if (notificationIconsPosition < 0 || notificationIconsPosition > 2) {
			notificationIconsPosition = 0;
		}
		rightWifiIcon = prefs.getBoolean("pref_cat_systemui_statusbar_right_wifi_icon", false);
		omniNetworkSpeed = prefs.getBoolean("pref_cat_systemui_statusbar_omni_network_speed", false);
		hideNetworkSpeedWhenZero = prefs.getBoolean("pref_cat_systemui_statusbar_hide_network_speed_when_zero", false);
		networkSpeedUpdateInterval = prefs.getInt("pref_cat_systemui_statusbar_network_speed_update_interval", 4000);
		maxNotificationIconsEnabled = prefs.getBoolean("pref_cat_systemui_statusbar_max_notification_icons_count_enable", false);
		maxNotificationIconsCount = prefs.getInt("pref_cat_systemui_statusbar_max_notification_icons_count", 4000);
		allowHideClock = prefs.getBoolean("pref_cat_systemui_allow_hide_statusbar_clock", true);
		tickerSegmentDelay = prefs.getInt("pref_cat_systemui_statusbar_notification_ticker_segment_delay", 3000);
		signalClusterDimensMult = prefs.getInt("pref_cat_systemui_statusbar_signal_cluster_dimens_mult", 100);
		batteryDimensMult = prefs.getInt("pref_cat_systemui_statusbar_battery_dimens_mult", 100);
		batteryTextSize = prefs.getInt("pref_cat_systemui_statusbar_battery_text_size", 10);
		batteryTextPosition = Integer.valueOf(prefs.getString("pref_cat_systemui_statusbar_battery_text_pos", "2"));
		batteryHidePercentSign = prefs.getBoolean("pref_cat_systemui_statusbar_hide_battery_percent_sign", false);
		statusIconsDimensMult = prefs.getInt("pref_cat_systemui_statusbar_status_icons_dimens_mult", 100);
		networkSpeedTextSize = prefs.getInt("pref_cat_systemui_statusbar_network_speed_text_size", 11);
		notificationIconsDimensMult = prefs.getInt("pref_cat_systemui_statusbar_notification_icons_dimens_mult", 100);
		clockTextSize = prefs.getInt("pref_cat_systemui_statusbar_clock_text_size", 11);
		customStatusbarColors = prefs.getBoolean("pref_cat_systemui_custom_statusbar_colors", false);
		customIconsColors = prefs.getBoolean("pref_cat_systemui_custom_statusbar_icons_colors", false);
		lightColor = prefs.getInt("pref_cat_systemui_statusbar_light_color", 0xCCFFFFFF);
		darkColor = prefs.getInt("pref_cat_systemui_statusbar_dark_color", 0xA6000000);
		blurBackgroundEnabled = prefs.getBoolean("pref_cat_systemui_statusbar_enable_blur_background", false);
		blurShadeColor = prefs.getInt("pref_cat_systemui_statusbar_blur_background_shade_color", 0xFF000000);
		blurShadePower = prefs.getInt("pref_cat_systemui_statusbar_blur_background_shade_power", 50);
		weatherType = Integer.valueOf(prefs.getString("pref_cat_systemui_statusbar_weather_type", "0"));
		if (weatherType < 0 || weatherType > 2) {
			weatherType = 0;
		}
		risingRingerVolume = prefs.getBoolean("pref_cat_contacts_rising_ringer_volume", false);
		risingRingerVolumeStep = prefs.getInt("pref_cat_contacts_rising_ringer_volume_time", 15) * 1000 / 20;
		removeNotificationOnFloatDismiss = prefs.getBoolean("pref_cat_systemui_remove_notification_when_dismiss_floating_window", false);
		roundScreenCorners = prefs.getBoolean("pref_cat_systemui_round_screen_corners", false);
		roundScreenCornersRadius = prefs.getInt("pref_cat_systemui_round_screen_corners_radius", 80);
		showExpandedHeaderClock = prefs.getBoolean("pref_cat_systemui_show_expanded_statusbar_clock", false);
		keyguardShowClock = prefs.getBoolean("pref_cat_keyguard_show_statusbar_clock", false);
		disableChargerPlugSound = prefs.getBoolean("pref_cat_systemui_disable_play_charging_battery_sound", false);
		disableChargerUnplugSound = prefs.getBoolean("pref_cat_systemui_disable_play_disconnect_battery_sound", false);
		disableLowBatterySound = prefs.getBoolean("pref_cat_systemui_disable_play_low_battery_sound", false);
		disableLowBatteryWarning = prefs.getBoolean("pref_cat_systemui_disable_show_low_battery_warning", false);
		lowBatteryWarningLevelEnabled = prefs.getBoolean("pref_cat_systemui_low_battery_warning_level_enable", false);
		lowBatteryWarningLevel = prefs.getInt("pref_cat_systemui_low_battery_warning_level", 25);
		criticalBatteryWarningEnabled = prefs.getBoolean("pref_cat_systemui_critical_battery_warning_level_enable", false);
		criticalBatteryWarningLevel = prefs.getInt("pref_cat_systemui_critical_battery_warning_level", 10);
		disableWakeupOnChargerPlugged = prefs.getBoolean("pref_cat_systemui_disable_wakeup_when_charger_plugged", false);
		disableWakeupOnChargerUnplugged = prefs.getBoolean("pref_cat_systemui_disable_wakeup_when_charger_unplugged", false);

		MiuiUtils.setSystemProperty("", Boolean.toString(disableWakeupOnChargerPlugged));
		MiuiUtils.setSystemProperty("", Boolean.toString(disableWakeupOnChargerUnplugged));

		statusIconsVisibilityEnabled = prefs.getBoolean("pref_cat_systemui_status_icons_visibility_enable", false);
		alarmIconVisible = prefs.getBoolean("pref_cat_systemui_status_icons_alarm", false);
		bluetoothIconVisible = prefs.getBoolean("pref_cat_systemui_status_icons_bluetooth", false);
		bluetoothHandsfreeIconVisible = prefs.getBoolean("pref_cat_systemui_status_icons_bluetooth_handsfree_battery", false);
		headsetIconVisible = prefs.getBoolean("pref_cat_systemui_status_icons_headset", false);
		gpsIconVisible = prefs.getBoolean("pref_cat_systemui_status_icons_gps", false);
		nfcIconVisible = prefs.getBoolean("pref_cat_systemui_status_icons_nfc", false);
		syncActiveIconVisible = prefs.getBoolean("pref_cat_systemui_status_icons_sync_active", false);
		syncErrorIconVisible = prefs.getBoolean("pref_cat_systemui_status_icons_sync_error", false);
		ringerSilentIconVisible = prefs.getBoolean("pref_cat_systemui_status_icons_ringer_silent", false);
		quietModeIconVisible = prefs.getBoolean("pref_cat_systemui_status_icons_quiet_mode", false);
		cdmaRoamingIconVisible = prefs.getBoolean("pref_cat_systemui_status_icons_roaming_cdma", false);
		statusIconVisibility.put("alarm_clock", alarmIconVisible);
		statusIconVisibility.put("bluetooth", bluetoothIconVisible);
		statusIconVisibility.put("bluetooth_handsfree_battery", bluetoothHandsfreeIconVisible);
		statusIconVisibility.put("headset", headsetIconVisible);
		statusIconVisibility.put("gps", gpsIconVisible);
		statusIconVisibility.put("nfc", nfcIconVisible);
		statusIconVisibility.put("sync_active", syncActiveIconVisible);
		statusIconVisibility.put("sync_failing", syncErrorIconVisible);
		statusIconVisibility.put("volume", ringerSilentIconVisible);
		statusIconVisibility.put("quiet", quietModeIconVisible);
		statusIconVisibility.put("", cdmaRoamingIconVisible);
		fixBadges = prefs.getBoolean("pref_cat_launcher_fix_badges", false) && prefs.getBoolean("pref_cat_launcher_tweaks_enable", false);
		incallFloatingNotificationMode = Integer.valueOf(prefs.getString("pref_cat_contacts_incall_floating_notification_mode", "0"));
		boolean colorExtReboot = prefs.getBoolean("pref_cat_systemui_color_ext_reboot", false);
		MiuiUtils.setSystemProperty("sys.is_color_power_menu", Boolean.toString(colorExtReboot));
		final int handyModeSize = prefs.getInt("pref_cat_screen_handy_mode_size", 45);
		final boolean handyModeSizeEnabled = prefs.getBoolean("pref_cat_screen_handy_mode_size_enable", false);
		String fixNextAlarmType = prefs.getString("pref_cat_systemui_fix_next_alarm_type", "0");
		MiuiUtils.setSystemProperty("", fixNextAlarmType);
		XposedBridge.log("  statusbar clock position = " + clockPosition);
		XposedBridge.log("  statusbar clock format = " + clockFormat);
		XposedBridge.log("  statusbar clock text size = " + clockTextSize);
		XposedBridge.log("  statusbar signal cluster position = " + signalClusterPosition);
		XposedBridge.log("  statusbar signal cluster dimens mult = " + signalClusterDimensMult);
		XposedBridge.log("  statusbar hide traffic arrows = " + hideTrafficArrows);
		XposedBridge.log("  statusbar battery position = " + batteryPosition);
		XposedBridge.log("  statusbar hide battery icon = " + batteryHidden);
		XposedBridge.log("  statusbar battery dimens mult = " + batteryDimensMult);
		XposedBridge.log("  statusbar battery text size = " + batteryTextSize);
		XposedBridge.log("  statusbar battery text position = " + batteryTextPosition);
		XposedBridge.log("  statusbar hide battery percent sign = " + batteryHidePercentSign);
		XposedBridge.log("  statusbar status icons position = " + statusIconsPosition);
		XposedBridge.log("  statusbar status icons dimens mult = " + statusIconsDimensMult);
		XposedBridge.log("  statusbar network speed position = " + networkSpeedPosition);
		XposedBridge.log("  statusbar network speed text size = " + networkSpeedTextSize);
		XposedBridge.log("  statusbar notifications icons position = " + notificationIconsPosition);
		XposedBridge.log("  statusbar notifications icons dimens mult = " + notificationIconsDimensMult);
		XposedBridge.log("  shade statusbar = " + shadeStatusbar);
		XposedBridge.log("  custom statusbar colors = " + customStatusbarColors);
		XposedBridge.log("  statusbar color light = " + Integer.toHexString(lightColor));
		XposedBridge.log("  statusbar color dark = " + Integer.toHexString(darkColor));
		XposedBridge.log("  custom statusbar icons colors = " + customIconsColors);
		XposedBridge.log("  replace notification panel background = " + replaceNotificationPanelBackground);
		XposedBridge.log("  notification panel background color = " + Integer.toHexString(notificationPanelBackgroundColor));
		XposedBridge.log("  right wifi icon = " + rightWifiIcon);
		XposedBridge.log("  omni network speed = " + omniNetworkSpeed);
		XposedBridge.log("  network speed update interval = " + networkSpeedUpdateInterval);
		XposedBridge.log("  hide network speed when zero = " + hideNetworkSpeedWhenZero);
		XposedBridge.log("  max notifications number enabled = " + maxNotificationIconsEnabled);
		XposedBridge.log("  max notifications number = " + maxNotificationIconsCount);
		XposedBridge.log("  allow hide statusbar clock = " + allowHideClock);
		XposedBridge.log("  keyguard show statusbar clock = " + keyguardShowClock);
		XposedBridge.log("  show notifications tickers = " + showNotificationTickers);
		XposedBridge.log("  notification ticker text size = " + tickerTextSize);
		XposedBridge.log("  ticker segment delay = " + tickerSegmentDelay);
		XposedBridge.log("  show notifications tickers on keyguard = " + showTickersOnKeyguard);
		XposedBridge.log("  notifications icons style = " + notificationIconsStyle);
		XposedBridge.log("  dark notifications icons = " + darkNotificationIcons);
		XposedBridge.log("  custom notifications colors = " + customNotificationsColors);
		XposedBridge.log("  notifications text color = " + Integer.toHexString(notificationsTextColor));
		XposedBridge.log("  notifications buttons color = " + Integer.toHexString(notificationsButtonsColor));
		XposedBridge.log("  custom notifications buttons text size = " + customNotificationsButtonsTextSize);
		XposedBridge.log("  notifications buttons text size = " + notificationsButtonsTextSize);
		XposedBridge.log("  autoexpand notifications = " + autoExpandNotifications);
		XposedBridge.log("  remove notification when dismiss floating window = " + removeNotificationOnFloatDismiss);
		XposedBridge.log("  hide keyguard notififcations details = " + hideKeyguardNotificationsDetails);
		XposedBridge.log("  smart notification panel mode = " + smartNotificationPanelMode);
		XposedBridge.log("  expand notifications mode = " + expandNotificationsMode);
		XposedBridge.log("  toggles panel columns = " + togglesPanelColumns);
		XposedBridge.log("  toggles panel rows = " + togglesPanelRows);
		if (xMIUI.miuiVersion == 8) {
			XposedBridge.log("  toggles list columns = " + togglesListColumns);
			XposedBridge.log("  toggles list rows = " + togglesListRows);
			XposedBridge.log("  toggles list hide edit toggle = " + togglesListHideEditToggle);
			XposedBridge.log("  status bar enable blur background = " + blurBackgroundEnabled);
			XposedBridge.log("  status bar blur background shade color = " + Integer.toHexString(blurShadeColor));
			XposedBridge.log("  status bar blur background shade power = " + blurShadePower);
			XposedBridge.log("  status bar weather type = " + weatherType);
			XposedBridge.log("  show expanded status bar header clock = " + showExpandedHeaderClock);
		}
		XposedBridge.log("  recents animations enabled = " + recentsAnimationEnabled);
		XposedBridge.log("  recents animations angle = " + recentsAnimationAngle);
		XposedBridge.log("  dim layer enable = " + dimLayerEnabled);
		XposedBridge.log("  dim layer color = " + Integer.toHexString(dimLayerColor));
		XposedBridge.log("  round screen corners = " + roundScreenCorners);
		XposedBridge.log("  round screen radius = " + String.format("", roundScreenCornersRadius / 10.0f));

		boolean disableFullscreenKeyboard = prefs.getBoolean("pref_cat_systemui_disable_fullscreen_keyboard", false);
		XposedBridge.log("  disable fullscreen keyboard = " + disableFullscreenKeyboard);
		MiuiUtils.setSystemProperty("", Boolean.toString(disableFullscreenKeyboard));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			boolean disableKeyboardNotifications = prefs.getBoolean("pref_cat_systemui_disable_keyboard_notifications", false);
			XposedBridge.log("  disable keyboard notifications = " + disableKeyboardNotifications);
		}

		XposedBridge.log("  disable charger plugging sound = " + disableChargerPlugSound);
		XposedBridge.log("  disable charger unplugging sound = " + disableChargerUnplugSound);
		XposedBridge.log("  disable low battery sound = " + disableLowBatterySound);
		XposedBridge.log("  disable low battery warning = " + disableLowBatteryWarning);
		XposedBridge.log("  low battery warning level enable = " + lowBatteryWarningLevelEnabled);
		XposedBridge.log("  low battery warning level = " + lowBatteryWarningLevel);
		XposedBridge.log("  critical battery warning level enable = " + criticalBatteryWarningEnabled);
		XposedBridge.log("  critical battery warning level = " + criticalBatteryWarningLevel);
		XposedBridge.log("  disable wakeup when charger plugging = " + disableWakeupOnChargerPlugged);
		XposedBridge.log("  disable wakeup when charger unplugging = " + disableWakeupOnChargerUnplugged);
		XposedBridge.log("  status icons custom visibility = " + statusIconsVisibilityEnabled);
		XposedBridge.log("  status icons alarm visible = " + alarmIconVisible);
		XposedBridge.log("  status icons bluetooth visible = " + bluetoothIconVisible);
		XposedBridge.log("  status icons bluetooth handsfree battery visible = " + bluetoothHandsfreeIconVisible);
		XposedBridge.log("  status icons headset visible = " + headsetIconVisible);
		XposedBridge.log("  status icons gps visible = " + gpsIconVisible);
		XposedBridge.log("  status icons nfc visible = " + nfcIconVisible);
		XposedBridge.log("  status icons sync visible = " + syncActiveIconVisible);
		XposedBridge.log("  status icons sync error visible = " + syncErrorIconVisible);
		XposedBridge.log("  status icons ringer silent visible = " + ringerSilentIconVisible);
		XposedBridge.log("  status icons quiet mode visible = " + quietModeIconVisible);
		XposedBridge.log("  status icons cdma roaming visible = " + cdmaRoamingIconVisible);
		XposedBridge.log("  fix badges = " + fixBadges);
		XposedBridge.log("  fix next alarm type = " + fixNextAlarmType);
		XposedBridge.log("  handy mode size enabled = " + handyModeSizeEnabled);
		XposedBridge.log("  handy mode size = " + String.format("", handyModeSize / 10.0f));
		XposedBridge.log("  incall floating notification mode = " + incallFloatingNotificationMode);
		XposedBridge.log("  show expanded statusbar carrier = " + showExpandedStatusbarCarrier);
		XposedBridge.log("  show lock screen statusbar carrier = " + showKeyguardStatusbarCarrier);
		XposedBridge.log("  save screenshots to pictures = " + saveScreenshotsToPictures);
		XposedBridge.log("  color extended reboot menu = " + colorExtReboot);

		initStrings();

		// создание статус-бара
		try {
			findAndHookMethod(classStatusBarPhone, "makeStatusBarView", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					statusBar = param.thisObject;
					appContext = (Context) getObjectField(param.thisObject, "mContext");
				}

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					batteryController = getObjectField(param.thisObject, "mBatteryController");
					handler = (Handler) getObjectField(param.thisObject, "mHandler");
					powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
					windowManager = (WindowManager) getObjectField(param.thisObject, "mWindowManager");
					windowManager.getDefaultDisplay().getSize(screenSize);

					MiuiUtils.setSystemProperty("xmiui.import_preferences", "0");

					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
					intentFilter.addAction("software.fensario.xmiui.MOD_LAUNCHER_UPDATE_LAST_TOUCH_X");
					intentFilter.addAction("software.fensario.xmiui.MOD_SYSTEMUI_REMOVE_NOTIFICATION");
					intentFilter.addAction("software.fensario.xmiui.IMPORT_PREFERENCES");
					intentFilter.addAction("software.fensario.xmiui.MOD_CONTACTS_APPLY");
					intentFilter.addAction("software.fensario.xmiui.MOD_LAUNCHER_APPLY");
					intentFilter.addAction("software.fensario.xmiui.LAUNCHER_START");
					intentFilter.addAction("com.sonyericsson.home.action.UPDATE_BADGE");
					intentFilter.addAction("android.intent.action.BADGE_COUNT_UPDATE");
					intentFilter.addAction("dump_status_bar_view");
					intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
					intentFilter.addAction(Intent.ACTION_SCREEN_ON);
					appContext.registerReceiver(settingsReceiver, intentFilter);

					dimLayerView = new View(appContext);
					dimLayerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
							if (right != oldRight || bottom != oldBottom) {
								try {
									updateDimLayer();
								} catch (Throwable t) {
									XposedBridge.log(t);
								}
							}
						}
					});

					updateDimLayer();
					Resources resources = appContext.getResources();

					infoId = resources.getIdentifier("android:id/info", null, null);
					actionsId = resources.getIdentifier("android:id/actions", null, null);

					iconsId = resources.getIdentifier("icons", "", "com.android.systemui");
					clockId = resources.getIdentifier("clock", "", "com.android.systemui");
					notificationIconAreaId = resources.getIdentifier("notification_icon_area", "", "com.android.systemui");
					statusbarIconId = resources.getIdentifier("statusbar_icon", "", "com.android.systemui");
					int lightColorResourceId = resources.getIdentifier("status_bar_textColor", "color", "com.android.systemui");
					int darkColorResourceId = resources.getIdentifier("status_bar_textColor_darkmode", "color", "com.android.systemui");
					moreIconId = resources.getIdentifier("moreIcon", "", "com.android.systemui");
					networkSpeedViewId = resources.getIdentifier("network_speed_view", "", "com.android.systemui");
					statusIconsId = resources.getIdentifier("statusIcons", "", "com.android.systemui");
					signalClusterContainerId = resources.getIdentifier("signal_cluster_container", "", "com.android.systemui");
					signalClusterId = resources.getIdentifier("signal_cluster", "", "com.android.systemui");
					signalCluster2Id = resources.getIdentifier("signal_cluster2", "", "com.android.systemui");
					mobileInoutId = resources.getIdentifier("mobile_inout", "", "com.android.systemui");
					mobileInoutCdmaId = resources.getIdentifier("mobile_inout_cdma", "", "com.android.systemui");
					wifiApOnId = resources.getIdentifier("wifi_ap_on", "", "com.android.systemui");
					wifiComboId = resources.getIdentifier("wifi_combo", "", "com.android.systemui");
					batteryChargingIconId = resources.getIdentifier("battery_charging_icon", "", "com.android.systemui");
					batteryId = resources.getIdentifier("battery", "", "com.android.systemui");
					batteryNumId = resources.getIdentifier("battery_num", "", "com.android.systemui");
					pushUpInAnim = resources.getIdentifier("push_up_in", "anim", "android");
					pushUpOutAnim = resources.getIdentifier("push_up_out", "anim", "android");
					pushDownInAnim = resources.getIdentifier("push_down_in", "anim", "android");
					pushDownOutAnim = resources.getIdentifier("push_down_out", "anim", "android");
					fadeInAnim = resources.getIdentifier("fade_in", "anim", "android");
					contentId = resources.getIdentifier("content", "", "com.android.systemui");

					lightColor = resources.getColor(lightColorResourceId);
					darkColor = resources.getColor(darkColorResourceId);

					currentStatusbarColor = lightColor;

					statusBarWindow = (FrameLayout) getObjectField(param.thisObject, "mStatusBarWindow");
					simpleStatusBar = (FrameLayout) getObjectField(param.thisObject, "mSimpleStatusbar");
					expandedSimpleStatusBar = (FrameLayout) getObjectField(param.thisObject, "mExpandedSimpleStatusbar");
					statusBarView = (ViewGroup) getObjectField(param.thisObject, "mStatusBarView");
					signalClusterView = getObjectField(expandedSimpleStatusBar, "mSignalClusterView");
					signalClusterView2 = getObjectField(expandedSimpleStatusBar, "mSignalClusterView2");

					setBooleanField(statusBar, "sShowCarrierUnderKeyguard", showKeyguardStatusbarCarrier);

					int iconSizeResId = resources.getIdentifier("status_bar_notification_icon_size", "dimen", "com.android.systemui");
					int iconPaddingResId = resources.getIdentifier("status_bar_icon_padding", "dimen", "com.android.systemui");
					notificationIconSize = resources.getDimensionPixelSize(iconSizeResId);
					iconPadding = resources.getDimensionPixelSize(iconPaddingResId);
					statusBarHeight = (Integer) callMethod(param.thisObject, "getStatusBarHeight");

					// добавление погоды
					try {
						temperatureId = resources.getIdentifier("temperature", "", "com.android.systemui");
						weatherDescriptionId = resources.getIdentifier("weather_description", "", "com.android.systemui");
						dateTimeId = resources.getIdentifier("date_time", "", "com.android.systemui");

						// часы в заголовке панели
						if (xMIUI.miuiVersion == 8) {
							try {
								digitDrawables = new Drawable[10];

								Resources moduleRes = MiuiUtils.getModuleContext(appContext).getResources();
								digitDrawables[0] = moduleRes.getDrawable(R.drawable.s_0);
								digitDrawables[1] = moduleRes.getDrawable(R.drawable.s_1);
								digitDrawables[2] = moduleRes.getDrawable(R.drawable.s_2);
								digitDrawables[3] = moduleRes.getDrawable(R.drawable.s_3);
								digitDrawables[4] = moduleRes.getDrawable(R.drawable.s_4);
								digitDrawables[5] = moduleRes.getDrawable(R.drawable.s_5);
								digitDrawables[6] = moduleRes.getDrawable(R.drawable.s_6);
								digitDrawables[7] = moduleRes.getDrawable(R.drawable.s_7);
								digitDrawables[8] = moduleRes.getDrawable(R.drawable.s_8);
								digitDrawables[9] = moduleRes.getDrawable(R.drawable.s_9);
								dotDrawable = moduleRes.getDrawable(R.drawable.s_dot);

								Boolean showSearch = resources.getBoolean(resources.getIdentifier("config_show_statusbar_search", "bool", "com.android.systemui"));
								FrameLayout weatherViewParentLayout = (FrameLayout) ((View) getObjectField(param.thisObject, "mWeatherView")).getParent();

								clockLayout = new LinearLayout(appContext);
								clockLayout.setOrientation(LinearLayout.HORIZONTAL);
								clockLayout.setGravity(Gravity.CENTER);
								clockLayout.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										try {
											Intent intent = new Intent(Intent.ACTION_MAIN);
											intent.setClassName("com.android.deskclock", "com.android.deskclock.DeskClockTabActivity");
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

											try {
												callMethod(appContext, "startActivityAsUser", new Object[] { intent, Integer.valueOf(-2) });
											} catch (Throwable t) {
												appContext.startActivity(intent);
											}

											callMethod(statusBar, "animateCollapseAndUnlock");
										} catch (Throwable t) {
											XposedBridge.log(t);
										}
									}
								});

								LinearLayout.LayoutParams layoutParams0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								ImageView t0 = new ImageView(appContext);
								t0.setImageDrawable(digitDrawables[0]);
								clockLayout.addView(t0, layoutParams0);

								t0 = new ImageView(appContext);
								t0.setImageDrawable(digitDrawables[0]);
								clockLayout.addView(t0, layoutParams0);

								t0 = new ImageView(appContext);
								t0.setImageDrawable(dotDrawable);
								clockLayout.addView(t0, layoutParams0);

								t0 = new ImageView(appContext);
								t0.setImageDrawable(digitDrawables[0]);
								clockLayout.addView(t0, layoutParams0);

								t0 = new ImageView(appContext);
								t0.setImageDrawable(digitDrawables[0]);
								clockLayout.addView(t0, layoutParams0);

								FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(MiuiUtils.dpToPx(resources, 92.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
								layoutParams1.gravity = Gravity.RIGHT | Gravity.TOP;
								if (showSearch) {
									layoutParams1.topMargin = MiuiUtils.dpToPx(resources, 4.0f);
								} else {
									layoutParams1.topMargin = MiuiUtils.dpToPx(resources, 8.0f);
								}
								layoutParams1.rightMargin = MiuiUtils.dpToPx(resources, 8.0f);
								weatherViewParentLayout.addView(clockLayout, layoutParams1);

								updateClock();
							} catch (Throwable t0) {
								XposedBridge.log(t0);
							}
						}

						Class receiverClass = ((BroadcastReceiver) getObjectField(param.thisObject, "mBroadcastReceiver")).getClass();
						findAndHookMethod(receiverClass, "onReceive", Context.class, Intent.class, new XC_MethodHook() {

							@Override
							protected void beforeHookedMethod(MethodHookParam param0) throws Throwable {
								if (((Intent) param0.args[1]).getAction().equals("com.miui.app.ExtraStatusBarManager.action_refresh_notification")) {
									refreshNotificationPending = true;
								}
							}
						});
					} catch (Throwable t0) {
					}

					layoutSideFrames();

					refreshViews();
					if (handyModeSizeEnabled) {
						try {
							HandyModeUtils.getInstance(appContext).setSize(handyModeSize / 10.0f);
						} catch (Throwable t0) {
							XposedBridge.log(t0);
						}
					}

					ViewConfiguration configuration = ViewConfiguration.get(appContext);
					touchSlop = configuration.getScaledTouchSlop() * 3 / 4;
					minFlingVelocity = configuration.getScaledMinimumFlingVelocity();

					int rowMinHeightId = resources.getIdentifier("notification_row_min_height", "dimen", "com.android.systemui");
					if (rowMinHeightId > 0) {
						notificationRowMinHeight = resources.getDimensionPixelSize(rowMinHeightId);
					}
					int rowMaxHeightId = resources.getIdentifier("notification_row_max_height", "dimen", "com.android.systemui");
					if (rowMaxHeightId > 0) {
						notificationRowMaxHeight = resources.getDimensionPixelSize(rowMaxHeightId);
					}

					// обновление часов
					if (!clockTickScheduled && handler != null && clockTickRunnable != null && customClockFormat && clockUpdateEverySecond) {
						handler.post(clockTickRunnable);
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// тикеры нотификаций
		try {
			findAndHookMethod(classStatusBarPhone, "updateAppNotificationPanel", new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					appNotificationPanel = getObjectField(param.thisObject, "mAppNotificationPanel");
				}
			});

			findAndHookMethod(classAppNotificationPanel, "addNotification", classNotificationDataEntry, String.class, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (showNotificationTickers) {
						boolean underKeyguard = (Boolean) callMethod(statusBar, "isUnderKeyguard");
						if (showTickersOnKeyguard || !underKeyguard) {
							showTickerIfAllowed(extractNotification((Object) param.args[0]), true);
						}
					}
				}
			});

			findAndHookMethod(classAppNotificationPanel, "updateNotificaiton", Integer.class, classNotificationDataEntry, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (showNotificationTickers) {
						boolean underKeyguard = (Boolean) callMethod(statusBar, "isUnderKeyguard");
						if (showTickersOnKeyguard || !underKeyguard) {
							showTickerIfAllowed(extractNotification((Object) param.args[1]), true);
						}
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// иконки нотификаций
		try {
			XC_MethodHook rowIconHook = new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (notificationIconsStyle != 0 && notificationIconsStyle != 3) {
						String pkgName;
						Notification notification;

						if (param.args[1] instanceof Notification) {
							notification = (Notification) param.args[1];
							pkgName = (String) param.args[2];
						} else {
							if (!(param.args[1] instanceof StatusBarNotification)) {
								XposedBridge.log("Error! Wrong case!");
								return;
							}
							StatusBarNotification sbn = (StatusBarNotification) param.args[1];
							notification = sbn.getNotification();
							pkgName = sbn.getPackageName();
						}

						try {
							if ((notificationIconsStyle != 2 || !"android".equals(pkgName) && !pkgName.startsWith("com.android.")
									&& !pkgName.startsWith("") && !pkgName.startsWith(""))
									&& notification.icon > 0) {
								Context context = (Context) param.args[0];
								param.setResult(context.getPackageManager().getResourcesForApplication(pkgName).getDrawable(notification.icon).mutate());
							}
						} catch (Throwable t) {
							XposedBridge.log(t);
						}
					}
				}
			};

			MiuiUtils.hookMethod(classStatusBarBase, "getRowIcon", Context.class, Notification.class, String.class, rowIconHook);
			MiuiUtils.hookMethod(classStatusBarBase, "getRowIcon", Context.class, Notification.class, String.class, int.class, rowIconHook);
			MiuiUtils.hookMethod(classStatusBarBase, "getRowIcon", Context.class, classExpandedNotification, rowIconHook);

			findAndHookMethod(classStatusBarBase, "applyLegacyRowIcon", classExpandedNotification, View.class, new XC_MethodHook() {

				ImageView iconView;

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (notificationIconsStyle != 0) {
						try {
							StatusBarNotification sbn = (StatusBarNotification) param.args[0];
							iconView = (ImageView) ((View) param.args[1]).findViewById(android.R.id.icon);

							String pkgName = sbn.getPackageName();
							Notification notification = sbn.getNotification();
							if (notificationIconsStyle != 2 || !"android".equals(pkgName) && !pkgName.startsWith("com.android.")
									&& !pkgName.startsWith("") && !pkgName.startsWith("")) {
								Bitmap largeIcon = notification.largeIcon;
								if (largeIcon != null && iconView != null) {
									if (notificationIconsStyle == 3) {
										iconView.setImageDrawable(MiuiUtils.createBlurredBackground(largeIcon));
									} else {
										iconView.setImageDrawable(new BitmapDrawable(appContext.getResources(), largeIcon));
									}
									iconView.setBackground(null);
									param.setResult(0);
								}
							}
						} catch (Throwable t) {
							XposedBridge.log(t);
						}
					}
				}

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					try {
						View expanded = (View) param.args[1];

						if (iconView != null) {
							Drawable drawable = iconView.getDrawable();
							if (drawable != null && darkNotificationIcons) {
								Object isColored = getAdditionalInstanceField(drawable, "isColored");
								if (isColored == null) {
									isColored = MiuiUtils.hasColorPixels(drawable);
									setAdditionalInstanceField(drawable, "isColored", isColored);
								}

								if (!(Boolean) isColored) {
									iconView.setColorFilter(darkColor, PorterDuff.Mode.MULTIPLY);
								}
							} else {
								iconView.setColorFilter(null);
							}
						}

						if (customNotificationsColors) {
							tintViewTree(expanded, notificationsTextColor, notificationsButtonsColor);
						}

						if (customNotificationsButtonsTextSize) {
							setContainerTextSize(expanded, notificationsButtonsTextSize);
						}
					} catch (Throwable t) {
						XposedBridge.log(t);
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// цвета статус бара
		try {
			findAndHookMethod(classStatusBarSimple, "updateDarkMode", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					darkMode = (Boolean) callMethod(param.thisObject, "isDarkMode");

					ViewGroup notificationIcons = (ViewGroup) getObjectField(param.thisObject, "mNotificationIcons");

					if (darkMode) {
						currentStatusbarColor = darkColor;
					} else {
						currentStatusbarColor = lightColor;
					}

					if (shadeStatusbar) {
						if (simpleStatusBar != null) {
							simpleStatusBar.setBackgroundColor(darkMode ? lightColor : darkColor);
						}
						if (expandedSimpleStatusBar != null) {
							expandedSimpleStatusBar.setBackgroundColor(darkMode ? lightColor : darkColor);
						}
					} else {
						if (simpleStatusBar != null) {
							simpleStatusBar.setBackgroundColor(0);
						}
						if (expandedSimpleStatusBar != null) {
							expandedSimpleStatusBar.setBackgroundColor(0);
						}
					}

					if (notificationIconsStyle != 0) {
						for (int i = 0; i < notificationIcons.getChildCount(); i++) {
							View child = notificationIcons.getChildAt(i);
							if (child instanceof ImageView) {
								ImageView iconView = (ImageView) child;
								Drawable drawable = iconView.getDrawable();
								if (drawable != null) {
									Object isColored = getAdditionalInstanceField(drawable, "isColored");
									if (isColored == null) {
										isColored = MiuiUtils.hasColorPixels(drawable);
										setAdditionalInstanceField(drawable, "isColored", isColored);
									}

									if (!(Boolean) isColored) {
										iconView.setColorFilter(currentStatusbarColor, PorterDuff.Mode.MULTIPLY);
									}
								}
							}
						}
					}

					if (showNotificationTickers) {
						if (tickerTextSwitcher != null) {
							((TextView) tickerTextSwitcher.getChildAt(0)).setTextColor(currentStatusbarColor);
							((TextView) tickerTextSwitcher.getChildAt(1)).setTextColor(currentStatusbarColor);
						}
						if (tickerIconSwitcher != null) {
							((ImageView) tickerIconSwitcher.getChildAt(0)).setColorFilter(currentStatusbarColor, PorterDuff.Mode.MULTIPLY);
							((ImageView) tickerIconSwitcher.getChildAt(1)).setColorFilter(currentStatusbarColor, PorterDuff.Mode.MULTIPLY);
						}
					}
				}

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (batteryController != null) {
						callMethod(batteryController, "updateViews");
					}
					try {
						if (customStatusbarColors && customIconsColors) {
							boolean dark = (Boolean) callMethod(param.thisObject, "isDarkMode");
							tintIcons((View) getObjectField(param.thisObject, "mStatusIcons"), dark);
							tintIcons((View) getObjectField(param.thisObject, "mMoreIcon"), dark);
							tintIcons((View) getObjectField(param.thisObject, "mNotificationMoreIcon"), dark);
							tintIcons((View) getObjectField(param.thisObject, "mBatteryChargingIcon"), dark);
							if (batteryContainers[0] != null) {
								tintIcons(batteryContainers[0], dark);
							}
							if (batteryContainers[1] != null) {
								tintIcons(batteryContainers[1], dark);
							}
						}
					} catch (Throwable t) {
						XposedBridge.log(t);
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		try {
			findAndHookMethod(classSignalClusterView, "updateDarkMode", boolean.class, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					tintIcons((View) param.thisObject, (Boolean) param.args[0]);
				}
			});

			findAndHookMethod(classBatteryStatusIconView, "updateDarkMode", boolean.class, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					tintIcons((View) param.thisObject, (Boolean) param.args[0]);
				}
			});

			findAndHookMethod(classIcons, "get", Integer.class, boolean.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (customStatusbarColors && customIconsColors) {
						Integer resId = (Integer) param.args[0];
						if (resId != null) {
							param.setResult(resId.intValue());
						} else {
							param.setResult(0);
						}
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// Размер и видимость иконок статус-бара
		try {
			findAndHookMethod(classStatusBarSimple, "updateNotificationIcons", boolean.class, ArrayList.class, LinearLayout.LayoutParams.class, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					ArrayList<View> notifications = (ArrayList<View>) param.args[1];

					if (notificationIconsStyle != 0) {
						if (darkMode) {
							currentStatusbarColor = darkColor;
						} else {
							currentStatusbarColor = lightColor;
						}

						for (int i = 0; i < notifications.size(); i++) {
							View child = notifications.get(i);
							if (child instanceof ImageView) {
								ImageView iconView = (ImageView) child;

								Drawable drawable = iconView.getDrawable();
								if (drawable != null) {
									Object isColored = getAdditionalInstanceField(drawable, "isColored");
									if (isColored == null) {
										isColored = MiuiUtils.hasColorPixels(drawable);
										setAdditionalInstanceField(drawable, "isColored", isColored);
									}

									if (!(Boolean) isColored) {
										iconView.setColorFilter(currentStatusbarColor, PorterDuff.Mode.MULTIPLY);
									}
								}
							}
						}
					}

					float scaleFactor = notificationIconsDimensMult / 100f;
					int notifySize = (int) (notificationIconSize * scaleFactor);
					int notifySpace = iconPadding * 2 + notifySize;
					int notifyHeight = (int) (scaleFactor * notificationIconSize);

					ViewGroup layout = (ViewGroup) getObjectField(param.thisObject, "mNotificationIcons");

					for (int i = 0; i < layout.getChildCount(); i++) {
						View child = layout.getChildAt(i);

						ViewGroup.LayoutParams params = child.getLayoutParams();
						params.width = notifySpace;
						params.height = notifyHeight;
						child.setLayoutParams(params);

						if (child instanceof ImageView) {
							ImageView imageView = (ImageView) child;

							imageView.setMaxWidth(notifySpace);
							imageView.setMaxHeight(notifyHeight);
						}
					}
				}
			});

			Class<?> classExpandedIcon = findClass("com.android.systemui.statusbar.ExpandedIcon", lpparam.classLoader);

			findAndHookMethod(classStatusBarSimple, "addIcon", String.class, int.class, int.class, classExpandedIcon, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					View iconView = ((LinearLayout) getObjectField(param.thisObject, "mStatusIcons")).getChildAt((Integer) param.args[2]);

					recycleImages(iconView);
					tintIcons(iconView, (Boolean) callMethod(param.thisObject, "isDarkMode"));
				}
			});

			findAndHookMethod(classStatusBarPhone, "addIcon", String.class, int.class, int.class, classExpandedIcon, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					String slot = (String) param.args[0];
					boolean visible = getBooleanField(param.args[3], "visible");
					statusIconStates.put(slot, visible);

					if (statusIconsVisibilityEnabled) {
						Boolean isIconVisible = (Boolean) statusIconVisibility.get(slot);
						if (isIconVisible != null && !isIconVisible) {
							setBooleanField(param.args[3], "visible", false);
						}
					}
				}
			});

			findAndHookMethod(classStatusBarPhone, "updateIcon", String.class, int.class, int.class, classExpandedIcon, classExpandedIcon, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					String slot = (String) param.args[0];
					boolean visible = getBooleanField(param.args[4], "visible");
					statusIconStates.put(slot, visible);
				}
			});

			findAndHookMethod(classStatusBarSimple, "updateIcon", String.class, int.class, int.class, classExpandedIcon, classExpandedIcon, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					int position = (Integer) param.args[2];
					String slot = (String) param.args[0];
					boolean visible = getBooleanField(param.args[4], "visible");
					View view = ((ViewGroup) getObjectField(param.thisObject, "mStatusIcons")).getChildAt(position);

					if (statusIconsVisibilityEnabled) {
						Boolean isIconVisible = (Boolean) statusIconVisibility.get(slot);
						if (isIconVisible != null) {
							if (!isIconVisible) {
								view.setVisibility(View.GONE);
							} else {
								view.setVisibility(visible ? View.VISIBLE : View.GONE);
							}
						}
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// Размер областей иконок статус-бара
		try {
			findAndHookMethod(classStatusBarIcons, "onMeasure", int.class, int.class, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					getObjectField(param.thisObject, "mStatusBar");
					ViewGroup view = (ViewGroup) param.thisObject;

					if (view.getChildCount() > 0) {
						int iconWidth = (int) (notificationIconsDimensMult / 100f * notificationIconSize) + iconPadding * 2;
						callMethod(param.thisObject, "setMeasuredDimension", iconWidth * view.getChildCount(), view.getMeasuredHeight());
					}
				}
			});

			Class<?> classIconMerger = findClass("com.android.systemui.statusbar.phone.IconMerger", lpparam.classLoader);

			findAndHookMethod(classIconMerger, "onMeasure", int.class, int.class, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					LinearLayout layout = (LinearLayout) param.thisObject;

					int count = layout.getChildCount();
					if (count > 0) {
						int iconsCount = maxNotificationIconsEnabled ? Math.min(layout.getChildCount(), maxNotificationIconsCount) : count;
						int iconWidth = (int) (notificationIconsDimensMult / 100f * notificationIconSize) + iconPadding * 2;
						callMethod(param.thisObject, "setMeasuredDimension", iconsCount * iconWidth, layout.getMeasuredHeight());
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// анимация экранов недавних задач
		try {
			findAndHookMethod(classScreenView, "updateChildStaticTransformation", View.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					try {
						View view = (View) param.args[0];

						if (!recentsAnimationEnabled) {
							view.setRotationY(0.0f);
							view.setScaleX(1.0f);
							view.setScaleY(1.0f);
						} else {
							float scrollX = getFloatField(param.thisObject, "mScrollX");
							float width = view.getMeasuredWidth();
							float height = view.getMeasuredHeight();
							float center = ((View) param.thisObject).getMeasuredWidth() / 2.0f;
							float halfHeight = height / 2.0f;
							// 0 - экран в центре, 1 - соседний экран
							float offset = (center + scrollX - view.getLeft() - width / 2.0f) / width;

							float resultAlpha = 0.2f;
							if (Math.abs(offset) < 1.0f) {
								resultAlpha = 1.0f - Math.abs(offset) * 0.8f;
							}
							if (view.getTranslationY() == 0.0f) {
								view.setAlpha(resultAlpha);
							}

							view.setRotationY(recentsAnimationAngle * offset);
							float abs = Math.abs(offset);
							view.setScaleX(1.5f - abs * 0.6f);
							view.setScaleY(1.5f - abs * 0.6f);

							param.setResult(0);
						}
					} catch (Throwable t) {
						XposedBridge.log(t);
					}
				}
			});

			// анимация показа экранов недавних задач
			findAndHookMethod(classTasksView, "show", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					boolean lockTipsSupported = true;
					if (recentsAnimationEnabled) {
						try {
							float translation = 300.0f * Resources.getSystem().getDisplayMetrics().density;

							LinearInterpolator interpolator = new LinearInterpolator();
							int screenCount = (Integer) callMethod(param.thisObject, "getScreenCount");
							for (int screenId = 0; screenId < screenCount; screenId++) {
								final View view = (View) callMethod(param.thisObject, "getScreen", new Object[] { Integer.valueOf(screenId) });
								if (lockTipsSupported) {
									try {
										callMethod(view, "setIsShowLockUnlockTips", new Object[] { Boolean.valueOf(false) });
									} catch (Throwable t) {
										lockTipsSupported = false;
									}
								}
								view.setAlpha(0.0f);
								view.setTranslationY(translation);

								final boolean restoreLockTips = lockTipsSupported;
								view.animate()
									.translationY(0.0f)
									.setInterpolator(CircularEaseOut.INSTANCE)
									.setStartDelay(screenId * 50 + 150)
									.withEndAction(new Runnable() {

										@Override
										public void run() {
											view.setTranslationY(0.0f);
											if (restoreLockTips) {
												callMethod(view, "setIsShowLockUnlockTips", new Object[] { Boolean.valueOf(true) });
											}
										}
									}).start();

								ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, screenId == 0 ? new float[] { 1.0f } : new float[] { 0.2f });
								animator.setInterpolator(interpolator);
								animator.setStartDelay(screenId * 50 + 150);
								animator.start();
							}

							param.setResult(0);
						} catch (Throwable t) {
							XposedBridge.log(t);
						}
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// автоматическое разворачивание нотификаций
		try {
			findAndHookMethod(classStatusBarBase, "showRawNotification", View.class, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if ((expandNotificationsMode == 1 || expandNotificationsMode == 3) && getBooleanField(statusBar, "mExpanded")) {
						View content = (View) ((View) param.args[0]).getParent();
						if (shouldResize(content, true)) {
							callMethod(getObjectField(appNotificationPanel, "mExpandHelper"), "onClick", new Object[] { content });
							param.setResult(true);
						}
					}
				}
			});

			findAndHookMethod(classStatusBarBase, "expandView", classNotificationDataEntry, boolean.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (autoExpandNotifications) {
						param.args[1] = true;
					}
				}
			});

			findAndHookMethod(classNotificationDataEntry, "userExpanded", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (autoExpandNotifications) {
						param.setResult(true);
					}
				}
			});

			findAndHookMethod(classStatusBarBase, "addNotificationViews", IBinder.class, classExpandedNotification, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (autoExpandNotifications) {
						Object entry = callMethod(getObjectField(param.thisObject, "mNotificationData"), "findByKey", new Object[] { param.args[0] });
						if (entry != null) {
							callMethod(entry, "setUserExpanded", new Object[] { Boolean.valueOf(true) });
							callMethod(param.thisObject, "expandView", new Object[] { entry, Boolean.valueOf(true) });
						}
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// видимость часов на экране блокировки
		try {
			findAndHookMethod(classStatusBarSimple, "refreshClockVisible", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (keyguardShowClock && (Boolean) callMethod(getObjectField(param.thisObject, "mService"), "isUnderKeyguard")) {
						setBooleanField(param.thisObject, "mClockShow", true);
						((View) getObjectField(param.thisObject, "mStatusClock")).setVisibility(View.VISIBLE);

						param.setResult(0);
					} else if (!allowHideClock) {
						boolean keyguard = (Boolean) callMethod(getObjectField(param.thisObject, "mService"), "isUnderKeyguard");

						setBooleanField(param.thisObject, "mClockShow", !keyguard);
						((View) getObjectField(param.thisObject, "mStatusClock")).setVisibility(keyguard ? View.GONE : View.VISIBLE);

						param.setResult(0);
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// кнопки быстрых настроек
		try {
			MiuiUtils.hookMethod(classStatusBarToggles, "inflateToggles", ArrayList.class, LinearLayout.class, int.class, int.class, int.class, new XC_MethodHook() {

				int toggleColumns;

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (togglesPanelRows == 3 && togglesPanelColumns == 3) {
						return;
					}

					LinearLayout layout = (LinearLayout) param.args[1];

					toggleColumns = (Integer) param.args[2];
					int cellHeight = (Integer) param.args[3];
					((Integer) param.args[4]).intValue();
					int paddingBottom = layout.getPaddingBottom();

					if (toggleColumns == 3) {
						int defaultMaxRowHeight = cellHeight * toggleColumns;
						int padding = toggleColumns * paddingBottom / togglesPanelRows;

						param.args[2] = togglesPanelColumns;
						param.args[3] = (paddingBottom + defaultMaxRowHeight - padding) / togglesPanelRows;

						layout.setPadding(0, 0, 0, padding);
					}
				}

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (togglesPanelColumns == 3) {
						return;
					}

					if (toggleColumns == 3) {
						LinearLayout layout = (LinearLayout) param.args[1];
						for (int i = 0; i < layout.getChildCount(); i++) {
							ViewGroup row = (ViewGroup) layout.getChildAt(i);
							for (int x = 0; x < row.getChildCount(); x++) {
								View v = row.getChildAt(x);
								if (v instanceof RelativeLayout) {
									v.setMinimumWidth(0);
								}
							}
						}
					}
				}
			});

			MiuiUtils.hookMethod(classStatusBarToggles, "inflateToggles", ArrayList.class, LinearLayout.class, int.class, int.class, new XC_MethodHook() {

				int toggleColumns;

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (appContext != null && appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						toggleColumns = (Integer) param.args[2];

						param.args[2] = togglesPanelColumns;
					}
				}

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (appContext != null && appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						LinearLayout layout = (LinearLayout) param.args[1];
						for (int i = 0; i < layout.getChildCount(); i++) {
							ViewGroup row = (ViewGroup) layout.getChildAt(i);
							for (int x = 0; x < row.getChildCount(); x++) {
								View v = row.getChildAt(x);
								LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) v.getLayoutParams();
								if (v instanceof RelativeLayout) {
									lparams.width = lparams.width * toggleColumns / togglesPanelColumns;
									v.setMinimumWidth(0);
								}
								lparams.weight = lparams.weight * toggleColumns / togglesPanelColumns;
								v.setLayoutParams(lparams);
							}
						}
					}
				}
			});

			MiuiUtils.hookMethod(classStatusBarToggles, "setToggleItemHeight", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (appContext != null && appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						setIntField(param.thisObject, "mToggleRowPort", togglesPanelRows);
					}
				}
			});

			if (xMIUI.miuiVersion == 8) {
				try {
					Class<?> classExpandableTogglesLayout = findClass("com.android.systemui.statusbar.phone.ExpandableTogglesLayout", lpparam.classLoader);
					Class<?> classNotificationPanelView = findClass("com.android.systemui.statusbar.phone.NotificationPanelView", lpparam.classLoader);
					Class<?> classTogglePanelTouchHelper = findClass("com.android.systemui.statusbar.phone.NotificationPanelView$TogglePanelTouchHelper", lpparam.classLoader);

					MiuiUtils.hookMethod(classExpandableTogglesLayout, "setToggles", List.class, int.class, int.class, int.class, int.class, int.class,
							new XC_MethodHook() {

								@Override
								protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
									if (appContext != null && appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
										int columns = (Integer) param.args[1];
										param.args[1] = togglesListColumns;
										param.args[2] = ((Integer) param.args[2]).intValue() * columns / togglesListColumns;
										param.args[3] = ((Integer) param.args[3]).intValue() * columns / togglesListColumns;
									}
								}
							});

					MiuiUtils.hookMethod(classNotificationPanelView, "OnToggleOrderChanged", boolean.class, new XC_MethodHook() {

						@Override
						protected void afterHookedMethod(MethodHookParam param) throws Throwable {
							if (appContext != null && appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
								try {
									if (togglesListRows == 1 && notificationPanelHeader != null) {
										Object expandToggles = callMethod(notificationPanelHeader, "getExpandTogglesButton");
										callMethod(expandToggles, "setRowHeightPercent", new Object[] { Integer.valueOf(100) });
									}
								} catch (Throwable t) {
								}
							}
						}
					});

					MiuiUtils.hookMethod(classTogglePanelTouchHelper, "setExpandTogglesButtonState", int.class, new XC_MethodHook() {

						@Override
						protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
							if (appContext != null && appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
								try {
									if (togglesListRows == 1 && notificationPanelHeader != null) {
										Object expandToggles = callMethod(notificationPanelHeader, "getExpandTogglesButton");
										callMethod(expandToggles, "setRowHeightPercent", new Object[] { Integer.valueOf(100) });
										param.setResult(null);
									}
								} catch (Throwable t) {
								}
							}
						}
					});
				} catch (Throwable t) {
				}
			}
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// SignalClusterView и подпись батареи
		try {
			findAndHookMethod(classSignalClusterView, "onDetachedFromWindow", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					param.setResult(null);
				}
			});

			findAndHookMethod(classSignalClusterView, "setVisible", boolean.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (signalClusterShowMode == 1 && (param.thisObject == primarySignalClusters[0] || param.thisObject == primarySignalClusters[1])) {
						param.args[0] = false;
					} else if (signalClusterShowMode == 2 && (param.thisObject == secondarySignalClusters[0] || param.thisObject == secondarySignalClusters[1])) {
						param.args[0] = false;
					}
				}
			});

			findAndHookMethod(classSignalClusterView, "updateLabelVisible", boolean.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (param.thisObject == signalClusterView || param.thisObject == signalClusterView2) {
						if (showExpandedStatusbarCarrier) {
							param.args[0] = true;
						} else {
							param.args[0] = false;
						}
					}
				}
			});

			findAndHookMethod(classSignalClusterView, "apply", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					float scale = signalClusterDimensMult / 100.0f;

					scaleViewImages((View) param.thisObject, scale);

					if (signalClusterContainers[0] != null) {
						scaleViewImages(signalClusterContainers[0], scale);
					}

					if (signalClusterContainers[1] != null) {
						scaleViewImages(signalClusterContainers[1], scale);
					}

					if (signalCluster2Containers[0] != null) {
						scaleViewImages(signalCluster2Containers[0], scale);
					}

					if (signalCluster2Containers[1] != null) {
						scaleViewImages(signalCluster2Containers[1], scale);
					}
				}

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (hideTrafficArrows) {
						try {
							ImageView mobileActivity = (ImageView) getObjectField(param.thisObject, "mMobileActivity");
							ImageView mobileActivityCdma = (ImageView) getObjectField(param.thisObject, "mMobileActivityCdma");

							if (mobileActivity != null) {
								mobileActivity.setVisibility(View.GONE);
							}

							if (mobileActivityCdma != null) {
								mobileActivityCdma.setVisibility(View.GONE);
							}
						} catch (Throwable t) {
							XposedBridge.log(t);
						}
					}
				}
			});

			findAndHookMethod(classStatusBarSimple, "onFinishInflate", new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					TextView batteryNum = (TextView) getObjectField(param.thisObject, "mBatteryNum");

					Context context = batteryNum.getContext();
					OutlineTextView outlineView = new OutlineTextView(context);
					batteryStrokeWidth = MiuiUtils.dpToPxInContext(context, 1.0f);
					outlineView.setTypeface(batteryNum.getTypeface());
					outlineView.setTextColor(batteryNum.getTextColors());
					outlineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, batteryNum.getTextSize());
					outlineView.setId(batteryNum.getId());

					ViewGroup parent = (ViewGroup) batteryNum.getParent();
					if (parent != null) {
						int index = parent.indexOfChild(batteryNum);
						ViewGroup.LayoutParams lp = batteryNum.getLayoutParams();
						parent.removeView(batteryNum);
						parent.addView(outlineView, index, lp);
					}

					setObjectField(param.thisObject, "mBatteryNum", outlineView);
				}
			});

			final Class<?> classBatteryController = findClass("com.android.systemui.statusbar.policy.BatteryController", lpparam.classLoader);
			final Class<?> classBatteryIndicator = findClass("com.android.systemui.statusbar.phone.BatteryIndicator", lpparam.classLoader);

			findAndHookMethod(classBatteryController, "updateViews", new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					try {
						int batteryStyle = getStaticIntField(classBatteryController, "sBatteryStyle");

						ArrayList<ImageView> chargeIcons = (ArrayList<ImageView>) getObjectField(param.thisObject, "mChargingIconViews");
						ArrayList<ImageView> batteryIcons = (ArrayList<ImageView>) getObjectField(param.thisObject, "mIconViews");
						ArrayList<TextView> batteryLabels = (ArrayList<TextView>) getObjectField(param.thisObject, "mLabelViews");

						Context context = (Context) getObjectField(param.thisObject, "mContext");
						boolean isRtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

						float batteryScale = batteryDimensMult / 100.0f;

						for (int i = 0; i < chargeIcons.size(); i++) {
							scaleViewImages(chargeIcons.get(i), batteryScale);
						}

						for (int i = 0; i < batteryIcons.size(); i++) {
							ImageView img = batteryIcons.get(i);
							if (img.getClass() != classBatteryIndicator) {
								if (batteryStyle == 2) {
									scaleViewImages(img, 0.0f);
								} else {
									scaleViewImages(img, batteryScale);
								}
							}
						}

						int size;
						if (batteryIconViews[0] != null) {
							size = batteryIconViews[0].getLayoutParams().width;
						} else {
							size = 0;
						}

						for (int i = 0; i < batteryLabels.size(); i++) {
							TextView label = batteryLabels.get(i);
							if (batteryTextPosition == 1 && !batteryHidden) {
								ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
								lp.width = size;
								lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
								if (isRtl) {
									lp.rightMargin = -size;
								} else {
									lp.leftMargin = -size;
								}

								label.setLayoutParams(lp);
								label.setGravity(Gravity.CENTER);
								if (label instanceof OutlineTextView) {
									((OutlineTextView) label).setStrokeWidth(batteryStrokeWidth);

									if (darkMode) {
										((OutlineTextView) label).setStrokeColor(lightColor);
									} else {
										((OutlineTextView) label).setStrokeColor(darkColor);
									}
								}
							} else {
								ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
								lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
								lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

								if (batteryHidden) {
									lp.leftMargin = iconPadding;
								} else {
									lp.leftMargin = 0;
								}

								label.setLayoutParams(lp);
								label.setGravity(Gravity.CENTER_VERTICAL);

								if (label instanceof OutlineTextView) {
									((OutlineTextView) label).setStrokeWidth(0);
								}
							}

							label.setTextSize(batteryTextSize);
						}
					} catch (Throwable t) {
						XposedBridge.log(t);
					}
				}
			});

			findAndHookMethod(classBatteryController, "updateLableView", TextView.class, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					int batteryStyle = getStaticIntField(classBatteryController, "sBatteryStyle");

					if (batteryHidePercentSign && batteryStyle == 1) {
						((TextView) param.args[0]).setText(Integer.toString(getIntField(param.thisObject, "mLevel")));

						param.setResult(0);
					}
				}
			});

			findAndHookMethod(classBatteryIndicator, "updateDrawable", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (lowBatteryWarningLevelEnabled) {
						setIntField(param.thisObject, "", lowBatteryWarningLevel);
					} else {
						setIntField(param.thisObject, "", defaultBatteryLevels[0]);
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// скорость сети
		try {
			Class<?> classNetworkSpeedView = findClass("com.android.systemui.statusbar.NetworkSpeedView", lpparam.classLoader);

			XC_MethodHook updateSpeedHook = new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					setIntField(param.thisObject, "mNetworkUpdateInterval", networkSpeedUpdateInterval);

					if (hideNetworkSpeedWhenZero) {
						long totalBytes = getLongField(param.thisObject, "mTotalBytes");
						if (((Long) callMethod(param.thisObject, "getTotalByte") - totalBytes) * 1000L / networkSpeedUpdateInterval < 100L) {
							networkSpeedZero = true;
						} else {
							networkSpeedZero = false;
						}
					}
				}
			};

			try {
				findAndHookMethod(classNetworkSpeedView, "updateNetworkSpeedAsync", updateSpeedHook);
			} catch (Throwable t) {
				findAndHookMethod(classNetworkSpeedView, "updateNetworkSpeed", updateSpeedHook);
			}

			findAndHookMethod(classNetworkSpeedView, "onAttachedToWindow", new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					TextView speedView = (TextView) param.thisObject;
					if (omniNetworkSpeed) {
						speedView.setTextSize(networkSpeedTextSize / 2.0f);
						speedView.setSingleLine(false);
						speedView.setLineSpacing(0.0f, 0.9f);
					} else {
						speedView.setTextSize(networkSpeedTextSize);
						speedView.setSingleLine(true);
						speedView.setLineSpacing(0.0f, 1.0f);
					}
				}
			});

			findAndHookMethod(classNetworkSpeedView, "onTextChanged", CharSequence.class, int.class, int.class, int.class, new XC_MethodHook() {

				int count = 0;

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (omniNetworkSpeed) {
						param.setResult(0);
					}
				}
			});

			findAndHookMethod(classNetworkSpeedView, "setTextToViewList", CharSequence.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (hideNetworkSpeedWhenZero && networkSpeedZero) {
						callMethod(param.thisObject, "setVisibilityToViewList", new Object[] { Integer.valueOf(View.GONE) });
						param.setResult(0);
						return;
					}

					boolean disabled = getBooleanField(param.thisObject, "mDisabled");
					boolean networkConnected = getBooleanField(param.thisObject, "mIsNetworkConnected");
					boolean hiddenByKeyguard = getBooleanField(param.thisObject, "mIsRequestHideByKeyguard");

					if (disabled || !networkConnected || hiddenByKeyguard) {
						callMethod(param.thisObject, "setVisibilityToViewList", new Object[] { Integer.valueOf(View.GONE) });
						param.setResult(0);
						return;
					}

					callMethod(param.thisObject, "setVisibilityToViewList", new Object[] { Integer.valueOf(View.VISIBLE) });
					if (omniNetworkSpeed) {
						CharSequence speedText = TickerHelper.getSpeedText(3);
						if (speedText != null) {
							param.args[0] = speedText;
						} else {
							param.setResult(null);
						}
					}
				}
			});

			findAndHookMethod(classNetworkSpeedView, "setVisibilityToViewList", int.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (hideNetworkSpeedWhenZero && networkSpeedZero) {
						param.args[0] = View.GONE;
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// выбор вкладки панели по месту касания
		try {
			findAndHookMethod(classStatusBarPhone, "selectTabForTouch", MotionEvent.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (smartNotificationPanelMode != 0 && !getStaticBooleanField(classStatusBarPhone, "sTogglesInListStyle")) {
						int statusBarWidth = simpleStatusBar.getMeasuredWidth();
						int tab;

						if (smartNotificationPanelMode == 1) {
							tab = 1;
						} else if (smartNotificationPanelMode == 2) {
							tab = 0;
						} else {
							MotionEvent e = (MotionEvent) param.args[0];
							int x;

							if (e != null) {
								x = (int) e.getX();
							} else {
								if (lastTouchX < 0) {
									return;
								}
								x = lastTouchX;
							}

							if (x <= statusBarWidth / 2) {
								tab = (smartNotificationPanelMode == 3) ? 1 : 0;
							} else {
								tab = (smartNotificationPanelMode == 3) ? 0 : 1;
							}
						}

						Object panel = null;

						try {
							panel = getObjectField(param.thisObject, "mNotificationPanel");
						} catch (Throwable t0) {
							try {
								panel = getObjectField(param.thisObject, "mTrackingView");
							} catch (Throwable t1) {
							}
						}

						if (panel != null) {
							callMethod(panel, "selectTab", new Object[] { Integer.valueOf(tab), Integer.valueOf(0) });
							param.setResult(0);
						}
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// нотификации на экране блокировки
		try {
			final Class<?> classKeyguardNotificationHelper = findClass("com.android.systemui.statusbar.KeyguardNotificationHelper", lpparam.classLoader);

			proximityListener = new ProximitySensorWrapper.ProximitySensorChangeListener() {

				public void onSensorChanged(boolean near) {
					if (!near) {
						PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
						XposedBridge.log("  do wakeup...");
						callMethod(pm, "wakeUp", new Object[] { Long.valueOf(SystemClock.uptimeMillis()) });
					} else {
						XposedBridge.log("  skip wakeup...");
					}

					XposedBridge.log("\n");

					proximitySensor.unregisterAllListeners();
					proximitySensor = null;
				}
			};

			findAndHookMethod(classKeyguardNotificationHelper, "buildValues", Context.class, classNotificationDataEntry, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					try {
						if (hideKeyguardNotificationsDetails) {
							ContentValues values = (ContentValues) param.getResult();
							if (values != null) {
								Context context = (Context) param.args[0];
								String postPkg = ((StatusBarNotification) getObjectField(param.args[1], "notification")).getPackageName();

								PackageManager pm = context.getPackageManager();
								ApplicationInfo info = pm.getApplicationInfo(postPkg, 0);
								values.put("icon", (byte[]) callStaticMethod(classKeyguardNotificationHelper, "drawableToByte", new Object[] { pm.getApplicationIcon(info) }));

								if (!TextUtils.isEmpty((String) values.get("title"))) {
									values.put("title", (String) pm.getApplicationLabel(info));
								}

								if (!TextUtils.isEmpty((String) values.get("content"))) {
									values.put("content", MiuiUtils.getModuleContext(context).getString(R.string.hidden_content));
								}
							}
						}

						boolean defaultTheme = MiuiUtils.hasNoLockscreenTheme();
						XposedBridge.log("  isDefaultLockScreenTheme = " + defaultTheme);
						if (defaultTheme) {
							return;
						}

						PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
						int wakeupForNotification = Settings.System.getInt(appContext.getContentResolver(), "wakeup_for_keyguard_notification", 0);
						XposedBridge.log("  mWakeupForNotification = " + wakeupForNotification);

						if (wakeupForNotification != 1 || pm.isScreenOn()) {
							return;
						}

						if (proximitySensor != null) {
							return;
						}
					} catch (Throwable t) {
						XposedBridge.log(t);
						return;
					}

					try {
						proximitySensor = new ProximitySensorWrapper(appContext);
						proximitySensor.registerListener(proximityListener);
					} catch (Throwable t) {
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// фон панели нотификаций
		try {
			if (xMIUI.miuiVersion == 8) {
				Class<?> classNotificationsView = findClass("com.android.systemui.statusbar.phone.NotificationsView", lpparam.classLoader);
				Class<?> classNotificationPanelView = findClass("com.android.systemui.statusbar.phone.NotificationPanelView", lpparam.classLoader);

				findAndHookMethod(classNotificationsView, "onFinishInflate", new XC_MethodHook() {

					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						if (replaceNotificationPanelBackground) {
							((View) param.thisObject).setBackground(null);
						}
					}
				});

				findAndHookMethod(classNotificationPanelView, "onFinishInflate", new XC_MethodHook() {

					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						notificationPanelHeader = getObjectField(param.thisObject, "mHeader");
						if (replaceNotificationPanelBackground) {
							View view = (View) param.thisObject;
							int bgId = view.getContext().getResources().getIdentifier("notification_stack_bg", "", "com.android.systemui");
							if (bgId > 0) {
								View bgView = view.findViewById(bgId);
								if (bgView != null) {
									bgView.setBackground(null);
								}
							}
						}
					}
				});
			}
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// обновление часов
		try {
			findAndHookMethod(classClock, "updateClock", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (clockLayout != null && clockLayout.getVisibility() == View.VISIBLE) {
						updateClock();
					}

					if (customClockFormat && (clockViews[0] == param.thisObject || clockViews[1] == param.thisObject)) {
						TextView tv = (TextView) param.thisObject;
						tv.setSingleLine(false);
						tv.setGravity(Gravity.CENTER);
						tv.setLineSpacing(0.0f, 0.8f);
						tv.setText(clockDateFormat.format(Calendar.getInstance().getTime()));

						param.setResult(true);
					}
				}
			});

			clockTickRunnable = new Runnable() {

				@Override
				public void run() {
					if (clockViews[0] != null && clockViews[0].isShown()) {
						callMethod(clockViews[0], "updateClock");
					}
					if (clockViews[1] != null && clockViews[1].isShown()) {
						callMethod(clockViews[1], "updateClock");
					}

					if (clockTickEnabled && clockUpdateEverySecond) {
						clockTickScheduled = true;
						handler.postDelayed(clockTickRunnable, 1000L);
					} else {
						clockTickScheduled = false;
					}
				}
			};
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// блюр статус-бара и погода
		try {
			if (xMIUI.miuiVersion == 8) {
				Class<?> classNotificationPanelView = findClass("com.android.systemui.statusbar.phone.NotificationPanelView", lpparam.classLoader);
				Class<?> classTrackingView = findClass("com.android.systemui.statusbar.phone.TrackingView", lpparam.classLoader);

				findAndHookMethod(classStatusBarPhone, "addStatusBarWindow", new XC_MethodHook() {

					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						try {
							if (blurView == null) {
								blurView = new BlurView(appContext);
								statusBarWindow.setBackgroundColor(0);

								blurView.setBackgroundColor(blurShadeColor);

								WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(-1, -1, 2017, 16777484, -3);
								layoutParams.gravity = 119;
								layoutParams.setTitle("StatusBarBlur");
								layoutParams.packageName = appContext.getPackageName();

								windowManager.addView(blurView, layoutParams);
								blurView.setVisibility(View.GONE);
								blurView.setAlpha(0.0f);
							}
						} catch (Throwable t) {
							XposedBridge.log(t);
						}
					}
				});

				findAndHookMethod(classStatusBarPhone, "unbindViews", new XC_MethodHook() {

					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						if (blurView != null) {
							((WindowManager) getObjectField(param.thisObject, "mWindowManager")).removeViewImmediate(blurView);
							blurView = null;
						}
					}
				});

				findAndHookMethod(classNotificationPanelView, "onFinishInflate", new XC_MethodHook() {

					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						if (blurBackgroundEnabled) {
							((View) getObjectField(param.thisObject, "mExpandedBg")).setVisibility(View.GONE);
						}
					}
				});

				findAndHookMethod(classTrackingView, "onFinishInflate", new XC_MethodHook() {

					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						if (blurBackgroundEnabled) {
							((View) getObjectField(param.thisObject, "mExpandedBg")).setVisibility(View.GONE);
						}
					}
				});

				XC_MethodHook updateExpandedViewHeightHook = new XC_MethodHook() {

					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						if (blurBackgroundEnabled && blurView != null) {
							float alpha = ((View) getObjectField(param.thisObject, "mExpandedBg")).getAlpha();

							if (alpha <= 0.0f) {
								blurView.setVisibility(View.GONE);
							} else if (alpha <= 10.0f) {
								float blurAlpha = (alpha >= 1.0f ? 1.0f : alpha) * (blurShadePower / 100.0f);
								blurView.setAlpha(blurAlpha);
								blurView.setVisibility(View.VISIBLE);
							}
						}
					}
				};

				findAndHookMethod(classNotificationPanelView, "updateExpandedViewHeight", int.class, updateExpandedViewHeightHook);
				findAndHookMethod(classTrackingView, "updateExpandedViewHeight", int.class, updateExpandedViewHeightHook);

				Class<?> classWeatherView = findClass("com.android.systemui.statusbar.WeatherView", lpparam.classLoader);

				XposedBridge.hookAllConstructors(classWeatherView, new XC_MethodHook() {

					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						weatherView = (ViewGroup) param.thisObject;

						Context context = weatherView.getContext();
						miWeatherInstalled = MiuiUtils.isAppLaunchable(context, "pro.burgerz.miweather8");
						weatherInstalled = MiuiUtils.isAppLaunchable(context, "pro.burgerz.weather");

						if (weatherType == 1 && (miWeatherInstalled || weatherInstalled)) {
							ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {

								@Override
								public void onChange(boolean selfChange) {
									callMethod(weatherView, "startQuery");
								}
							};

							ContentResolver resolver = context.getContentResolver();
							try {
								callMethod(resolver, "registerContentObserver", new Object[] { Uri.parse("content://weatherm8/weather"), Boolean.valueOf(true), observer, Integer.valueOf(-2) });
							} catch (Throwable t) {
								XposedBridge.log(t);
							}

							try {
								callMethod(resolver, "registerContentObserver", new Object[] { Uri.parse("content://pro.burgerz.weather/weather"), Boolean.valueOf(true), observer, Integer.valueOf(-2) });
							} catch (Throwable t) {
								XposedBridge.log(t);
							}
						}
					}
				});

				findAndHookMethod(classWeatherView, "onAttachedToWindow", new XC_MethodHook() {

					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						try {
							final Context context = weatherView.getContext();
							miWeatherInstalled = MiuiUtils.isAppLaunchable(context, "pro.burgerz.miweather8");
							weatherInstalled = MiuiUtils.isAppLaunchable(context, "pro.burgerz.weather");

							if (weatherType == 1 && (miWeatherInstalled || weatherInstalled)) {
								View.OnClickListener listener = new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										try {
											Intent intent = new Intent(Intent.ACTION_MAIN);

											if (v.getId() == dateTimeId) {
												intent.setPackage("com.android.calendar");
											} else if (miWeatherInstalled) {
												intent.setPackage("pro.burgerz.miweather8");
											} else {
												intent.setPackage("pro.burgerz.weather");
											}

											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

											try {
												callMethod(context, "startActivityAsUser", new Object[] { intent, Integer.valueOf(-2) });
											} catch (Throwable t) {
												context.startActivity(intent);
											}

											callMethod(getObjectField(weatherView, "mService"), "animateCollapseAndUnlock");
										} catch (Throwable t) {
											XposedBridge.log(t);
										}
									}
								};

								try {
									((View) param.thisObject).setOnClickListener(listener);
								} catch (Throwable t) {
									XposedBridge.log(t);
								}

								try {
									((View) getObjectField(param.thisObject, "mTemperatureView")).setOnClickListener(listener);
								} catch (Throwable t) {
									XposedBridge.log(t);
								}

								try {
									((View) getObjectField(param.thisObject, "mWeatherDescriptionView")).setOnClickListener(listener);
								} catch (Throwable t) {
									XposedBridge.log(t);
								}

								try {
									((View) getObjectField(param.thisObject, "mDateView")).setOnClickListener(listener);
								} catch (Throwable t) {
									XposedBridge.log(t);
								}
							}
						} catch (Throwable t) {
							XposedBridge.log(t);
						}
					}
				});

				findAndHookMethod(classWeatherView, "updateWeatherInfo", Cursor.class, new XC_MethodHook() {

					String readString(Cursor c, String key) {
						int index = c.getColumnIndex(key);
						return index >= 0 && !c.isNull(index) ? c.getString(index) : null;
					}

					@Override
					protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
						if (appContext != null && weatherType == 1) {
							try {
								ContentResolver resolver = appContext.getContentResolver();

								String[] projection = { "temperature", "weather_type", "aqilevel", "publish_time", "sunrise", "sunset" };

								if (miWeatherInstalled) {
									Cursor c = resolver.query(Uri.parse("content://weatherm8/weather"), null, null, null, null);
									if (c != null && c.getCount() > 0) {
										c.moveToFirst();

										MatrixCursor cursor = new MatrixCursor(projection);
										String temperature = readString(c, "temperature");
										String weather = readString(c, "weather_type");
										String aqiLevel = readString(c, "aqilevel");
										String publishTime = readString(c, "publish_time");
										String sunrise = readString(c, "sunrise");
										String sunset = readString(c, "sunset");

										cursor.addRow(new Object[] { temperature.replaceAll("", ""), weather, aqiLevel, publishTime, sunrise, sunset });

										c.close();
										Cursor oldCursor = (Cursor) param.args[0];
										if (oldCursor != null) {
											oldCursor.close();
										}

										param.args[0] = cursor;
										return;
									}
								}

								if (weatherInstalled) {
									Cursor c = resolver.query(Uri.parse("content://pro.burgerz.weather/weather"), null, null, null, null);
									if (c != null && c.getCount() > 0) {
										c.moveToFirst();

										MatrixCursor cursor = new MatrixCursor(projection);
										String temperature = readString(c, "temp");
										String weather = readString(c, "weatherID");
										String publishTime = readString(c, "validStart");

										cursor.addRow(new Object[] { temperature.replaceAll("", ""), weather, null, publishTime, null, null });

										c.close();
										Cursor oldCursor = (Cursor) param.args[0];
										if (oldCursor != null) {
											oldCursor.close();
										}

										param.args[0] = cursor;
									}
								}
							} catch (Throwable t) {
								XposedBridge.log(t);
							}
						}
					}
				});

				findAndHookMethod(classWeatherView, "refreshViews", new XC_MethodHook() {

					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						if (weatherType == 2) {
							try {
								View tempView = (View) getObjectField(param.thisObject, "mTemperatureView");
								View descView = (View) getObjectField(param.thisObject, "mWeatherDescriptionView");

								tempView.setVisibility(View.GONE);
								descView.setVisibility(View.GONE);
							} catch (Throwable t) {
								XposedBridge.log(t);
							}
						}
					}
				});
			}
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// счётчики сообщений и значки
		try {
			XC_MethodHook updateAppMessageHook = new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (refreshNotificationPending) {
						refreshNotificationPending = false;
					} else if (NotificationFilterHelper.isAllowed(appContext, (String) param.args[0], "_message")) {
						if (fixBadges) {
							String postPkg = (String) param.args[0];
							Integer count = (Integer) badgeCounts.get(postPkg);
							if (count != null) {
								param.args[2] = count;
							}
						}
					} else {
						param.args[2] = 0;
					}
				}
			};

			MiuiUtils.hookMethod(classStatusBarPhone, "updateAppMessage", String.class, CharSequence.class, int.class, updateAppMessageHook);
			MiuiUtils.hookMethod(classStatusBarPhone, "updateAppMessage", String.class, CharSequence.class, int.class, int.class, updateAppMessageHook);

			XC_MethodHook messageCountHook = new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					boolean fix = fixBadges;
					try {
						if (fix) {
							Notification notification = ((StatusBarNotification) param.args[1]).getNotification();
							MiuiNotification extraNotification = (MiuiNotification) getObjectField(notification, "extraNotification");
							notification.number = 0;

							if (notification.number > 0) {
								extraNotification.setMessageCount(notification.number);
							} else {
								ArrayList<?> actions = (ArrayList<?>) getObjectField(notification.contentView, "mActions");
								Object info = null;

								if (actions != null) {
									for (int index = 0; index < actions.size(); index++) {
										Object action = actions.get(index);
										if (getIntField(action, "viewId") == infoId && ((String) getObjectField(action, "methodName")).equals("setText")) {
											info = getObjectField(action, "value");
											break;
										}
									}
								}

								if (info != null && info instanceof CharSequence) {
									try {
										extraNotification.setMessageCount(Integer.valueOf(info.toString()));
									} catch (Throwable t) {
									}
								}
							}
						}
					} catch (Throwable t) {
						XposedBridge.log(t);
					}
				}
			};

			findAndHookMethod(classStatusBarPhone, "addNotification", IBinder.class, classExpandedNotification, messageCountHook);
			findAndHookMethod(classStatusBarPhone, "updateNotification", IBinder.class, classExpandedNotification, messageCountHook);
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// звуки и предупреждения батареи
		try {
			Class<?> classPowerUI = findClass("com.android.systemui.power.PowerUI", lpparam.classLoader);

			findAndHookMethod(classPowerUI, "playChargingBatterySound", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (disableChargerPlugSound) {
						param.setResult(0);
					}
				}
			});

			findAndHookMethod(classPowerUI, "playDisconncetBatterySound", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (disableChargerUnplugSound) {
						param.setResult(0);
					}
				}
			});

			findAndHookMethod(classPowerUI, "playLowBatterySound", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (disableLowBatterySound) {
						param.setResult(0);
					}
				}
			});

			findAndHookMethod(classPowerUI, "showLowBatteryWarning", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (disableLowBatteryWarning) {
						param.setResult(0);
					}
				}
			});

			findAndHookMethod(classPowerUI, "start", new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					int[] levels = (int[]) getObjectField(param.thisObject, "mLowBatteryReminderLevels");
					defaultBatteryLevels[0] = levels[0];
					defaultBatteryLevels[1] = levels[1];
				}
			});

			findAndHookMethod(classPowerUI, "findBatteryLevelBucket", int.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					int[] levels = (int[]) getObjectField(param.thisObject, "mLowBatteryReminderLevels");
					if (lowBatteryWarningLevelEnabled) {
						levels[0] = lowBatteryWarningLevel;
					} else {
						levels[0] = defaultBatteryLevels[0];
					}
					if (criticalBatteryWarningEnabled) {
						levels[1] = criticalBatteryWarningLevel;
					} else {
						levels[1] = defaultBatteryLevels[1];
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// изменение высоты нотификаций жестом
		try {
			Class<?> classPanel = findClass(panelClassName, lpparam.classLoader);

			XC_MethodHook touchEventHook = new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (expandNotificationsMode == 2 || expandNotificationsMode == 3) {
						MotionEvent event = (MotionEvent) param.args[0];

						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN: {
							touchDownX = event.getX();
							touchDownY = event.getY();
							View content = (View) getObjectField(param.thisObject, touchedViewField);

							rowResizing = false;

							if (isEligible(content)) {
								touchedRow = content;
								suppressTrackingReset = true;
								rowTapPending = true;
							} else {
								touchedRow = null;
								suppressTrackingReset = false;
								rowTapPending = false;
							}

							param.setResult(false);
							break;
						}

						case MotionEvent.ACTION_UP: {
							touchedRow = null;
							rowResizing = false;
							suppressTrackingReset = false;
							param.setResult(false);
							break;
						}

						case MotionEvent.ACTION_MOVE:
							if (touchedRow != null) {
								ViewGroup parent = (ViewGroup) touchedRow.getParent();
								if (parent != null) {
									parent.requestDisallowInterceptTouchEvent(true);
									param.setResult(true);
								}
							}
							break;

						default:
							break;
						}
					}
				}
			};

			XC_MethodHook interceptTouchEventHook = new XC_MethodHook() {

				boolean dragging;

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (expandNotificationsMode == 2 || expandNotificationsMode == 3) {
						MotionEvent event = (MotionEvent) param.args[0];

						boolean tracking = getBooleanField(param.thisObject, trackingField);
						VelocityTracker velocityTracker = (VelocityTracker) getObjectField(param.thisObject, velocityTrackerField);

						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							dragging = false;

							if (!tracking) {
								velocityTracker.computeCurrentVelocity(1000,
										getIntField(param.thisObject, maxVelocityField) * getFloatField(param.thisObject, flingScaleField));

								if (touchedRow != null) {
									float xVelocity = velocityTracker.getXVelocity();
									float yVelocity = velocityTracker.getYVelocity();
									float xAbs = Math.abs(xVelocity);
									float yAbs = Math.abs(yVelocity);

									if ((yAbs > xAbs && yAbs >= minFlingVelocity ? !animateToggle(yVelocity, touchedRow) : true) && rowResizeHelper != null) {
										callMethod(rowResizeHelper, resizeUserActionMethod, new Object[] { Boolean.valueOf(false) });
										callMethod(rowResizeHelper, resizeFinishMethod);
									}

									callMethod(getObjectField(param.thisObject, expandHelperField), finishResizeMethod, new Object[] { touchedRow });

									// короткое касание передаётся нотификации как клик
									if (rowTapPending) {
										int[] viewPos = new int[2];
										touchedRow.getLocationOnScreen(viewPos);
										float x = event.getRawX() - viewPos[0];
										float y = event.getRawY() - viewPos[1];

										ViewGroup parent = (ViewGroup) touchedRow.getParent();
										if (parent != null) {
											parent.requestDisallowInterceptTouchEvent(false);
											param.setResult(true);
										}

										long eventTime = SystemClock.uptimeMillis() - 50L;
										touchedRow.dispatchTouchEvent(MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0));
										touchedRow.dispatchTouchEvent(MotionEvent.obtain(eventTime, 50L + eventTime, MotionEvent.ACTION_UP, x, y, 0));
									}

									touchedRow = null;
									rowResizing = false;
									suppressTrackingReset = false;
									callMethod(param.thisObject, resetTrackingMethod);
								}
							}
							break;

						case MotionEvent.ACTION_MOVE: {
							float dx = touchDownX - event.getX();
							float dy = touchDownY - event.getY();

							if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
								rowTapPending = false;
							}

							if (!tracking) {
								velocityTracker.addMovement(event);

								float position = (Float) callMethod(param.thisObject, touchPositionMethod, new Object[] { event });
								float initialTouch = getFloatField(param.thisObject, initialTouchField);
								float panelTouchSlop = getFloatField(param.thisObject, touchSlopField);

								if (!dragging && Math.abs(position - initialTouch) > panelTouchSlop) {
									Object content = getObjectField(param.thisObject, contentField);
									if (content != null) {
										setFloatField(param.thisObject, initialTouchField,
												position - (Float) callMethod(param.thisObject, contentOffsetMethod, new Object[] { content }));
										setBooleanField(param.thisObject, trackingField, true);
										suppressTrackingReset = false;
										callMethod(param.thisObject, resetTrackingMethod);
									}
									rowResizing = false;
									suppressTrackingReset = false;
									break;
								}

								if (touchedRow != null) {
									if (!dragging && Math.abs(dy) >= touchSlop) {
										if (shouldResize(touchedRow, touchDownY - event.getY() < 0.0f)) {
											callMethod(getObjectField(param.thisObject, expandHelperField), startResizeMethod, new Object[] { touchedRow });
											suppressTrackingReset = false;
											callMethod(param.thisObject, resetTrackingMethod);

											if (rowResizeHelper != null) {
												rowStartHeight = getVisibleHeight(touchedRow);
												callMethod(rowResizeHelper, startHeightChangeMethod, new Object[] { touchedRow, Integer.valueOf(4) });
												rowResizing = true;
											}

											dragging = true;
										} else {
											if (!tracking) {
												ViewGroup parent = (ViewGroup) touchedRow.getParent();
												if (parent != null) {
													parent.requestDisallowInterceptTouchEvent(false);
													param.setResult(true);
												}
											}

											dragging = false;
											touchedRow = null;
											rowResizing = false;
											suppressTrackingReset = false;
										}
									}

									if (dragging) {
										try {
											if (rowResizeHelper != null) {
												if (!rowResizing) {
													rowStartHeight = getVisibleHeight(touchedRow);
													callMethod(rowResizeHelper, startHeightChangeMethod, new Object[] { touchedRow, Integer.valueOf(4) });
													rowResizing = true;
												}

												float height = (Float) callMethod(rowResizeHelper, clampHeightMethod, new Object[] { Float.valueOf(rowStartHeight - dy) });
												setHeight(touchedRow, height);
											}
										} catch (Throwable t) {
										}
									}
								}
							}
							break;
						}

						default:
							break;
						}
					}
				}
			};

			findAndHookMethod(classPanel, touchEventMethod, MotionEvent.class, touchEventHook);
			findAndHookMethod(classPanel, interceptTouchEventMethod, MotionEvent.class, interceptTouchEventHook);

			findAndHookMethod(classPanel, resetTrackingMethod, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (suppressTrackingReset) {
						param.setResult(0);
					}
				}
			});

			findAndHookMethod(findClass(resizeHelperOwnerClassName, lpparam.classLoader), resizeHelperInitMethod, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					rowResizeHelper = getObjectField(param.thisObject, resizeHelperField);
				}
			});

			Class<?> classSecondPanel = findClass(secondPanelClassName, lpparam.classLoader);
			Class<?> classRowContainer = findClass(rowContainerClassName, lpparam.classLoader);

			findAndHookMethod(classSecondPanel, touchEventMethod, MotionEvent.class, touchEventHook);
			findAndHookMethod(classSecondPanel, interceptTouchEventMethod, MotionEvent.class, interceptTouchEventHook);
			findAndHookMethod(classSecondPanel, resetTrackingMethod, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (suppressTrackingReset) {
						param.setResult(0);
					}
				}
			});

			findAndHookMethod(classRowContainer, rowContainerFlagMethod, boolean.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (touchedRow != null && (Boolean) param.args[0]) {
						param.args[0] = false;
					}
				}
			});

			findAndHookMethod(classRowContainer, rowCheckMethod, View.class, boolean.class, new XC_MethodReplacement() {

				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					return callStaticMethod(notificationDataClass, rowCheckStaticMethod, new Object[] { param.args[0], param.args[1] });
				}
			});
		} catch (Throwable e) {
		}

		// плавающие нотификации входящего вызова
		try {
			findAndHookMethod(classStatusBarPhone, "enableFloatNotification", IBinder.class, classExpandedNotification, new XC_MethodHook() {

				final String floatBlockedField = MiuiUtils.decryptWithLicenseKey(new byte[] {});
				final String blockCheckMethod = MiuiUtils.decryptWithLicenseKey(new byte[] {});
				final String secondBlockCheckMethod = MiuiUtils.decryptWithLicenseKey(new byte[] {});
				final String lastBlockCheckMethod = MiuiUtils.decryptWithLicenseKey(new byte[] {});
				final String extraNotificationField = MiuiUtils.decryptWithLicenseKey(new byte[] {});
				final String isInCallNotificationMethod = MiuiUtils.decryptWithLicenseKey(new byte[] {});

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (incallFloatingNotificationMode != 0
							&& (Boolean) callMethod(param.thisObject, isInCallNotificationMethod, new Object[] { param.args[1] })) {
						if (incallFloatingNotificationMode == 2) {
							param.setResult(false);
						} else if (incallFloatingNotificationMode == 1) {
							if (getBooleanField(param.thisObject, floatBlockedField)) {
								param.setResult(false);
							} else if ((Boolean) callMethod(param.thisObject, blockCheckMethod)) {
								param.setResult(false);
							} else if ((Boolean) callMethod(param.thisObject, secondBlockCheckMethod)) {
								param.setResult(false);
							} else if ((Boolean) callMethod(param.thisObject, lastBlockCheckMethod)) {
								param.setResult(false);
							} else {
								((MiuiNotification) getObjectField(((StatusBarNotification) param.args[1]).getNotification(), extraNotificationField))
										.setFloatTime(Integer.MAX_VALUE);
								param.setResult(true);
							}
						}
					}
				}
			});
		} catch (Throwable e) {
		}

		try {
			findAndHookMethod(classStatusBarSimple, MiuiUtils.decryptWithLicenseKey(new byte[] {}), int.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					refreshViews();
					param.setResult(0);
				}
			});
		} catch (Throwable e) {
		}

		try {
			((List) getStaticObjectField(findClass(staticListClassName, lpparam.classLoader), staticListField)).add(staticListEntry);
		} catch (Throwable e) {
		}

		// сохранение скриншотов в папку Pictures
		try {
			Class<?> classSaveImage = findClass("com.android.systemui.screenshot.SaveImageInBackgroundTask", lpparam.classLoader);
			findClass("com.android.systemui.screenshot.TakeScreenshotService", lpparam.classLoader);

			XposedBridge.hookAllConstructors(classSaveImage, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (MiuiUtils.getSystemPropertyBoolean("", false)) {
						String imageFileName = (String) getObjectField(param.thisObject, "mImageFileName");

						File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
						if (!folder.exists()) {
							folder.mkdirs();
						}

						String imageFilePath = String.format("", folder, imageFileName);
						String tempImageFilePath = String.format("", folder, "." + imageFileName);

						try {
							setObjectField(param.thisObject, "mImageFilePath", imageFilePath);
							setObjectField(param.thisObject, "mTempImageFilePath", tempImageFilePath);
						} catch (Throwable t) {
						}

						try {
							Object data = getObjectField(param.thisObject, "mNotifyMediaStoreData");
							setObjectField(data, "imageFilePath", imageFilePath);
							setObjectField(data, "tempImageFilePath", tempImageFilePath);
						} catch (Throwable t) {
						}
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		XposedBridge.log("\n");
	}
}
