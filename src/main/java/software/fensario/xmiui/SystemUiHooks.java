/*
 * Changes MIUI System UI from inside its own process through Xposed. initPackageResources swaps
 * resources before layouts inflate. initHooks loads saved preferences into static fields, then
 * hooks status bar, notification, battery, clock, network speed, toggle, recents, weather and
 * power classes, each group in its own try block. After makeStatusBarView, the normal bar (index
 * 0) and the expanded bar (index 1) are rebuilt into left, center and right rows, which
 * refreshViews reorders from the position settings. A broadcast receiver then updates the same
 * static fields while System UI runs and triggers the matching refresh. A TickerController queue
 * shows notification text line by line in an overlay that stands in for the normal bar.
 */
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
import android.content.res.XResources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam;
import java.io.File;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import miui.util.HandyModeUtils;
import miui.util.NotificationFilterHelper;
import miui.util.ProximitySensorWrapper;
import software.fensario.ui.OutlineTextView;

public class SystemUiHooks {

	/**
	 * Position code for the notification icon area, read by rebuildLayout: 0 appends it to the
	 * left row, 1 to the centered row, 2 inserts it at the front of the right row. initHooks
	 * clamps out-of-range preference values to the default, but a value outside 0..2 from the
	 * receiver leaves the area out of all three rows.
	 */
	private static int notificationIconsPosition;
	/**
	 * Scale percentage for the signal cluster images: 100 keeps the intrinsic drawable size, and
	 * 80 turns a 20 px wide icon into 16 px in scaleViewImages.
	 */
	private static int signalClusterDimensMult;
	/**
	 * 0 shows both signal clusters, 1 shows only the first and hides the second, 2 hides the first
	 * and shows only the second. It is applied in rebuildLayout and again in the
	 * SignalClusterView.setVisible hook, so stock visibility calls cannot undo it.
	 */
	private static int signalClusterShowMode;
	/**
	 * Same 0/1/2 placement code as notificationIconsPosition, applied to the battery container.
	 */
	private static int batteryPosition;
	/**
	 * Scale percentage for the battery and charging icons, applied in the
	 * BatteryController.updateViews hook.
	 */
	private static int batteryDimensMult;
	/**
	 * Battery number text size in sp, set on every label at the end of the updateViews hook.
	 */
	private static int batteryTextSize;
	/**
	 * 0 moves the battery number in front of the icon in rebuildLayout. 1 lays it over the icon in
	 * the updateViews hook, using a negative margin equal to the icon width. Any other value keeps
	 * it after the icon.
	 */
	private static int batteryTextPosition;
	/**
	 * One dp in pixels, computed when StatusBarSimple inflates; it is the outline width of the
	 * battery number only while the number is drawn over the icon.
	 */
	private static int batteryStrokeWidth;
	/**
	 * Scale percentage for status icons, used by scaleImageToFit together with
	 * notificationIconSize.
	 */
	private static int statusIconsDimensMult;
	private static int statusIconPadding;
	/**
	 * Same 0/1/2 placement code as notificationIconsPosition, applied to the network speed view.
	 */
	private static int networkSpeedPosition;
	/**
	 * Network speed text size in sp; omni mode halves it because that mode shows two lines.
	 */
	private static int networkSpeedTextSize;
	/**
	 * Milliseconds between network speed updates. It is written into
	 * NetworkSpeedView.mNetworkUpdateInterval before each update and is also the divisor of the
	 * zero-speed test, so it must not be 0.
	 */
	private static int networkSpeedUpdateInterval;
	/**
	 * Scale percentage for notification icons. A slot is this share of notificationIconSize plus
	 * iconPadding on both sides, e.g. 50% of 40 px with 2 px padding gives 24 px.
	 */
	private static int notificationIconsDimensMult;
	/**
	 * Cap on the number of notification icons counted when IconMerger measures its width; used
	 * only while maxNotificationIconsEnabled is true.
	 */
	private static int maxNotificationIconsCount;
	/**
	 * Text color used while the bar is in light mode, and darkColor the one used in dark mode.
	 * With shadeStatusbar the bar background takes the opposite one, so text keeps contrast.
	 */
	private static int lightColor;
	private static int darkColor;
	private static int colorLight;
	/**
	 * True appends the wifi views at the end of the signal cluster container in rebuildLayout;
	 * false inserts them at its front.
	 */
	private static boolean rightWifiIcon;
	/**
	 * Replaces the stock network speed text with NetworkSpeedText's two-line upload and download
	 * string.
	 */
	private static boolean omniNetworkSpeed;
	/**
	 * Hides the network speed view while the update hook measures less than 100 bytes per second.
	 */
	private static boolean hideNetworkSpeedWhenZero;
	private static boolean maxNotificationIconsEnabled;
	/**
	 * Turns on the rotating and scaling recents screens in the ScreenView and TasksView hooks;
	 * when off, the transform hook resets rotation and scale.
	 */
	private static boolean recentsAnimationEnabled;
	private static int inactiveColor;
	private static boolean modEnabled;
	/**
	 * System UI's own mHandler, taken after makeStatusBarView; the per-second clock tick is posted
	 * on it.
	 */
	private static Handler handler;
	private static PowerManager powerManager;
	/**
	 * PhoneStatusBar.mBatteryController; calling its updateViews re-runs the battery layout hook
	 * after a setting changes.
	 */
	private static Object batteryController;
	/**
	 * Refreshed after every PhoneStatusBar.updateAppNotificationPanel call; its mExpandHelper
	 * expands rows in the showRawNotification hook.
	 */
	private static Object appNotificationPanel;
	/**
	 * The normal status bar view, index 0 in every per-bar array; expandedSimpleStatusBar is index
	 * 1.
	 */
	private static FrameLayout simpleStatusBar;
	private static FrameLayout headerFrame;
	private static FrameLayout expandedSimpleStatusBar;
	private static int frameWidth;
	private static int frameHeight;
	private static int frameGravity;
	/**
	 * PhoneStatusBar.mWindowManager; the blur window is added through it.
	 */
	private static WindowManager windowManager;
	/**
	 * Master switch for tickers, checked by the panel hooks and again in showTickerIfAllowed.
	 */
	private static boolean showNotificationTickers;
	/**
	 * Allows tickers while System UI reports being under the keyguard.
	 */
	private static boolean showTickersOnKeyguard;
	/**
	 * Created in buildStatusBarLayout together with the overlay for bar 0; stays null until then,
	 * so showTickerIfAllowed and SizeAwareTextSwitcher check it first.
	 */
	private static TickerController controller;
	/**
	 * The ticker row added to bar 0, kept GONE until AnimatedTicker.animateIn swaps it in for
	 * statusBarFrames[0].
	 */
	private static View overlayView;
	/**
	 * Switchers holding two children each, so a new icon or line can animate in while the old one
	 * animates out.
	 */
	private static ImageSwitcher tickerIconSwitcher;
	private static SizeAwareTextSwitcher tickerTextSwitcher;
	private static boolean animating;
	private static int statusIconsPaddings;
	private static int statusIconPaddingStart;
	private static int statusIconPaddingEnd;
	private static int dateTimeSeparatorOpacity;
	private static int leftMargin;
	private static int rightMargin;
	private static boolean notificationIconsDark;
	/**
	 * Pixel size of the stock status_bar_notification_icon_size dimen, the base that every icon
	 * scale percentage is applied to.
	 */
	private static int notificationIconSize;
	/**
	 * lightColor or darkColor, picked by the last updateDarkMode call; used to tint monochrome
	 * notification icons and the ticker.
	 */
	private static int currentStatusbarColor;
	/**
	 * Notification ticker text size in sp, applied to both TextViews of tickerTextSwitcher.
	 */
	private static int tickerTextColor;
	private static int tickerTextSize;
	private static boolean tickerEnabled;
	private static boolean tickerIconsHidden;
	private static int tickerPosition;
	private static int tickerAnimation;
	private static ViewGroup rootGroup;
	private static int statusBarHeight;
	private static int alphaAdjust;
	/**
	 * notification_row_max_height in pixels, or 0 when that dimen is missing; measureHeight uses
	 * it as the AT_MOST cap.
	 */
	private static int notificationRowMaxHeight;
	private static boolean expanded;
	private static boolean keyguardShowing;
	/**
	 * Full-screen, untouchable window view that carries the dim color or the rounded-corner
	 * bitmap; added and removed by updateDimLayer.
	 */
	private static View dimLayerView;
	private static boolean screenOn;
	private static int screenOffTimeout;
	private static boolean proximityNear;
	private static int rotation;
	/**
	 * android.content.res.MiuiConfiguration. Its static sendThemeConfigurationChangeMsg is called
	 * after settings that hooks only read while views are being built.
	 */
	private static Class<?> miuiConfigurationClass;
	private static Class<?> phoneStatusBarClass;
	private static Object phoneStatusBar;
	/**
	 * System UI context from PhoneStatusBar.mContext, set before the stock makeStatusBarView body
	 * runs; the receiver, the resource replacements and most helpers rely on it.
	 */
	private static Context appContext;
	private static int clockStyle;
	/**
	 * View and resource ids looked up by name in makeStatusBarView; Resources.getIdentifier
	 * returns 0 for a name it cannot find.
	 */
	private static int dateTimeId;
	private static int batteryNumId;
	private static int batteryId;
	private static int batteryChargingIconId;
	private static int clockId;
	private static int contentId;
	private static int infoId;
	private static int actionsId;
	private static int iconsId;
	private static int notificationIconAreaId;
	private static int statusbarIconId;
	private static int wifiComboId;
	private static int wifiApOnId;
	private static int statusIconsId;
	private static View keyguardView;
	private static boolean timeTickRegistered;
	private static boolean dateFormatChanged;
	private static Runnable tickRunnable;
	private static boolean tickScheduled;
	private static Object keyguardController;
	private static Constructor<?> tickerConstructor;
	/**
	 * mSignalClusterView and mSignalClusterView2 of the expanded bar; only these two get the
	 * forced label visibility in the updateLabelVisible hook.
	 */
	private static Object signalClusterView;
	private static Object networkController;
	private static int networkSpeedViewId;
	private static int signalClusterId;
	private static int mobileInoutId;
	private static int mobileInoutCdmaId;
	/**
	 * 0 leaves notification icons alone. Styles 1 and 2 make getRowIcon load the app's own small
	 * icon, 2 adding a package-name test first. In applyLegacyRowIcon every non-zero style shows
	 * the large icon, style 3 through MiuiUtils.createBlurredBackground. Non-zero styles also tint
	 * monochrome icons.
	 */
	private static int notificationIconsStyle;
	private static int notificationIconsColor;
	private static int clockColor;
	/**
	 * When false, the refreshClockVisible hook shows the clock exactly when System UI is not under
	 * the keyguard.
	 */
	private static boolean allowHideClock;
	private static boolean togglesListHideEditToggle;
	private static boolean blurBackgroundEnabled;
	private static boolean brightnessSliderHidden;
	private static boolean quickSettingsExpanded;
	/**
	 * Three quarters of the scaled system touch slop, e.g. 16 px gives 12 px; moving farther than
	 * this ends a pending tap on a notification row and can start a resize.
	 */
	private static int touchSlop;
	/**
	 * Where the last ACTION_DOWN landed in the panel; later moves are measured from here.
	 */
	private static float touchDownX;
	private static float touchDownY;
	private static View headerView;
	private static Object headerObject;
	private static boolean swipeStarted;
	private static boolean swipeHandled;
	private static float swipeThreshold;
	private static boolean longPressHandled;
	/**
	 * 1 auto-expands rows in showRawNotification, 2 enables resizing rows with a drag, 3 does
	 * both; 0 does neither.
	 */
	private static int expandNotificationsMode;
	private static Class<?> headerClass;
	private static View brightnessView;
	private static String customCarrierText;
	private static String clockFormat;
	private static boolean blurEnabled;
	private static int blurRadius;
	private static boolean blurReady;
	private static Drawable[] backgroundDrawables;
	private static Drawable backgroundDrawable;
	private static boolean togglesCustomized;
	private static LinearLayout togglesLayout;
	/**
	 * One flag per status icon slot, copied into statusIconVisibility under the slot name that the
	 * icon hooks look up.
	 */
	private static boolean cdmaRoamingIconVisible;
	private static boolean alarmIconVisible;
	private static boolean bluetoothIconVisible;
	private static boolean bluetoothHandsfreeIconVisible;
	private static boolean gpsIconVisible;
	/**
	 * Columns of the MIUI 8 list-style toggles, used in portrait by the setToggles hook.
	 */
	private static int togglesListColumns;
	private static boolean togglesListRowsLimited;
	/**
	 * With 1 row, the toggle order and expand-button hooks set the expand button's row height
	 * percent to 100.
	 */
	private static int togglesListRows;
	private static boolean blurShadeEnabled;
	private static boolean blurUpdating;
	/**
	 * Multiplies darkColor over monochrome expanded-notification icons in the applyLegacyRowIcon
	 * hook.
	 */
	private static boolean darkNotificationIcons;
	private static boolean syncActiveIconVisible;
	private static boolean volumeIconVisible;
	private static boolean headsetIconVisible;
	private static boolean quietModeIconVisible;
	private static boolean wifiApIconVisible;
	private static boolean ttyIconVisible;
	private static boolean saveScreenshotsToPictures;
	private static boolean screenshotSoundMuted;
	private static boolean clockSecondsEnabled;
	private static String dateFormatPattern;
	private static String clockPrefix;
	private static String clockSuffix;
	private static String batteryTextFormat;
	private static String networkSpeedFormat;
	private static String uploadSuffix;
	private static String downloadSuffix;
	private static String kbSuffix;
	private static String mbSuffix;
	private static String tickerTextFormat;
	private static String statusBarPackage;
	private static String keyguardPackage;
	private static String toggleOrder;
	private static String hiddenToggles;
	private static String hiddenIcons;
	private static String iconOrder;
	private static String leftIconOrder;
	private static String rightIconOrder;
	private static String centerIconOrder;
	private static String notificationFilter;
	private static String tickerFilter;
	private static String blurMode;
	private static String backgroundImagePath;
	private static String headerImagePath;
	private static String fontPath;
	private static String clockFontPath;
	private static String weatherText;
	private static String weatherCity;
	private static String lastWeatherUpdate;
	private static String wifiName;
	private static String operatorName;
	private static String simOperatorName;
	private static String batteryStatusText;
	private static boolean clockAmPmHidden;
	private static boolean clockDateEnabled;
	private static boolean clockBold;
	private static boolean clockCentered;
	private static boolean batteryPercentEnabled;
	private static int batteryStyle;
	private static boolean batteryIconHidden;
	private static boolean signalHidden;
	private static int signalStyle;
	private static boolean wifiHidden;
	private static boolean carrierHidden;
	private static int carrierColor;
	private static int carrierTextSize;
	private static boolean networkSpeedEnabled;
	private static float networkSpeedScale;
	private static boolean alarmIconHidden;
	private static boolean bluetoothIconHidden;
	private static boolean gpsIconHidden;
	private static boolean volumeIconHidden;
	private static boolean syncIconHidden;
	/**
	 * Same 0/1/2 placement code as notificationIconsPosition, applied to the clock; a value
	 * outside 0..2 removes the clock from both bars.
	 */
	private static int clockPosition;
	/**
	 * These two start true, so the clock updates and the icons show until something
	 * turns them off.
	 */
	private static boolean clockTickEnabled = true;
	private static boolean iconsVisible = true;
	private static int pendingCount = 0;
	private static boolean dimLayerAdded = false;
	/**
	 * One FrameLayout per bar, wrapping the rebuilt rows; index 0 is hidden and shown by the
	 * ticker animations.
	 */
	private static FrameLayout[] statusBarFrames = new FrameLayout[2];
	/**
	 * Last isDarkMode result from StatusBarSimple.updateDarkMode; decides which color the shaded
	 * background and the battery outline use.
	 */
	private static boolean darkMode = false;
	/**
	 * Milliseconds each ticker line stays before advanceRunnable shows the next one.
	 */
	private static int tickerSegmentDelay = 3000;
	/**
	 * Rows created by buildStatusBarLayout and refilled by rebuildLayout; index 0 is the normal
	 * bar, index 1 the expanded bar.
	 */
	private static LinearLayout[] leftLayouts = new LinearLayout[2];
	private static LinearLayout[] rightLayouts = new LinearLayout[2];
	private static LinearLayout[] centerLayouts = new LinearLayout[2];
	private static LinearLayout[] notificationRow = new LinearLayout[2];
	private static LinearLayout[] statusIconRows = new LinearLayout[2];
	private static LinearLayout[] signalClusterContainers = new LinearLayout[2];
	private static LinearLayout[] notificationIconAreas = new LinearLayout[2];
	/**
	 * Stock clock views moved into the new rows; compared by identity in the updateClock hook to
	 * tell them from other clocks.
	 */
	private static TextView[] clockViews = new TextView[2];
	private static TextView[] networkSpeedViews = new TextView[2];
	private static View[] activityIndicators = new View[2];
	private static View[] signalIndicators = new View[2];
	private static View[] signalClusters = new View[2];
	private static View[] signalClusters2 = new View[2];
	private static TextView[] carrierViews = new TextView[2];
	private static View[] batteryIconViews = new View[2];
	private static int lastBatteryLevel = -1;
	/**
	 * Non-null while a wake-up check is waiting for a proximity reading; the listener clears it
	 * after the first reading, so at most one check is pending.
	 */
	private static ProximitySensorWrapper proximitySensor = null;
	private static ProximitySensorWrapper.ProximitySensorChangeListener proximityListener = null;
	private static boolean clockVisible = true;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat();
	private static Point screenSize = new Point();
	private static int[] viewLocation = new int[2];
	/**
	 * MIUI's own low and critical battery reminder levels, captured after PowerUI.start and
	 * written back when the custom levels are off.
	 */
	private static int[] defaultBatteryLevels = new int[2];
	/**
	 * The visible flag System UI last gave each slot, recorded before any override so
	 * updateStatusIcons can restore the system's choice.
	 */
	private static HashMap<String, Boolean> statusIconStates = new HashMap<>();
	/**
	 * User visibility per slot name. A slot missing from the map is never touched; false hides the
	 * icon; true leaves the system's own visibility.
	 */
	private static HashMap<String, Boolean> statusIconVisibility = new HashMap<>();
	/**
	 * Latest badge count per package from the two badge broadcasts; when fixBadges is on, the
	 * updateAppMessage hook substitutes it for the stock count.
	 */
	private static HashMap<String, Integer> badgeCounts = new HashMap<>();

	/**
	 * Text switcher for the ticker whose line breaking depends on its width, so it asks the
	 * controller to re-break the current line whenever its size changes.
	 */
	public static class SizeAwareTextSwitcher extends TextSwitcher {
		public SizeAwareTextSwitcher(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// takeNextLine lays text out against the switcher's current width, so a line chosen
			// while the width was 0 is recomputed here.
			if (SystemUiHooks.controller != null) {
				SystemUiHooks.controller.refreshText();
			}
		}
	}

    /**
     * Same 0/1/2 placement code as notificationIconsPosition, applied to the signal cluster
     * container.
     */
    private static int signalClusterPosition;
    /**
     * Same 0/1/2 placement code, applied to the row holding status icons and the extra icon.
     */
    private static int statusIconsPosition;
    /**
     * Status bar clock text size in sp, applied to both clock views by rebuildLayout and by the
     * receiver.
     */
    private static int clockTextSize;
    /**
     * When true, both bars get a solid background in the color opposite to the current text color.
     */
    private static boolean shadeStatusbar;
    /**
     * 3 by 3 is the stock grid. Any other column or row count makes the inflateToggles hooks
     * recompute cell sizes, widths and weights.
     */
    private static int togglesPanelColumns;
    private static int togglesPanelRows;
    /**
     * Color of the blur window and, below, how much of the panel background alpha it takes, as a
     * percentage.
     */
    private static int blurShadeColor;
    private static int blurShadePower;
    /**
     * The dim window is shown while this or roundScreenCorners is on.
     */
    private static boolean dimLayerEnabled;
    /**
     * ARGB color of the dim window; its alpha byte is the dim power, capped at 200 when loaded
     * from preferences.
     */
    private static int dimLayerColor;
    private static boolean roundScreenCorners;
    /**
     * Corner radius in tenths of a dp, e.g. 80 means 8.0 dp.
     */
    private static int roundScreenCornersRadius;
    /**
     * com.android.systemui.SystemUICompatibility, whose static onNotificationClear removes a
     * notification for the REMOVE_NOTIFICATION broadcast.
     */
    private static Class<?> systemUICompatibilityClass;
    /**
     * The PhoneStatusBar instance, captured before makeStatusBarView runs; most reflective calls
     * go through it.
     */
    private static Object statusBar;
    /**
     * Degrees of Y rotation per screen of distance from the center in the recents transform.
     */
    private static int recentsAnimationAngle;
    /**
     * True while a non-empty clock pattern is set; the updateClock hook then formats the clock
     * with clockDateFormat.
     */
    private static boolean customClockFormat;
    /**
     * True when the custom pattern contains seconds, so clockTickRunnable keeps reposting itself
     * every second.
     */
    private static boolean clockUpdateEverySecond;
    /**
     * Updates visible clocks and reposts itself one second later; clockTickScheduled records
     * whether a repost is pending.
     */
    private static Runnable clockTickRunnable;
    private static boolean clockTickScheduled;
    private static boolean syncErrorIconVisible;
    private static boolean ringerSilentIconVisible;
    /**
     * Lets badge broadcasts and notification numbers drive MIUI message counts; loaded only when
     * both launcher preferences are on.
     */
    private static boolean fixBadges;
    private static int layoutMode;
    private static float primaryAlpha;
    private static float secondaryAlpha;
    /**
     * 0 leaves in-call floating notifications alone, 2 refuses to float them, 1 floats them with
     * no time limit unless a block check succeeds.
     */
    private static int incallFloatingNotificationMode;
    private static boolean risingRingerVolume;
    /**
     * Milliseconds per step when the ringer volume rises in 20 steps, e.g. 15 s gives 750 ms.
     */
    private static int risingRingerVolumeStep;
    private static boolean removeNotificationOnFloatDismiss;
    private static boolean showExpandedHeaderClock;
    private static boolean disableChargerPlugSound;
    private static boolean disableChargerUnplugSound;
    private static boolean disableLowBatterySound;
    private static boolean disableLowBatteryWarning;
    private static boolean lowBatteryWarningLevelEnabled;
    /**
     * Custom low and critical battery levels written into PowerUI's reminder array before each
     * bucket lookup.
     */
    private static int lowBatteryWarningLevel;
    private static boolean criticalBatteryWarningEnabled;
    private static int criticalBatteryWarningLevel;
    private static boolean disableWakeupOnChargerPlugged;
    private static boolean disableWakeupOnChargerUnplugged;
    private static boolean statusIconsVisibilityEnabled;
    private static boolean nfcIconVisible;
    /**
     * Forces notification rows into the expanded state in expandView, userExpanded and
     * addNotificationViews.
     */
    private static boolean autoExpandNotifications;
    private static boolean batteryHidden;
    private static boolean batteryHidePercentSign;
    private static boolean hideKeyguardNotificationsDetails;
    /**
     * 0 keeps stock tab selection, 1 always opens tab 1, 2 always tab 0, 3 picks tab 1 for touches
     * in the left half, and other values pick tab 0 there.
     */
    private static int smartNotificationPanelMode;
    private static boolean showStatusbarSearch;
    private static boolean replaceNotificationPanelBackground;
    /**
     * Color multiplied over the notification panel drawables on MIUI 8 while
     * replaceNotificationPanelBackground is true.
     */
    private static int notificationPanelBackgroundColor;
    private static boolean hideTrafficArrows;
    private static boolean customNotificationsColors;
    private static int notificationsTextColor;
    private static int notificationsButtonsColor;
    private static boolean customNotificationsButtonsTextSize;
    private static float notificationsButtonsTextSize;
    private static boolean customStatusbarColors;
    private static boolean customIconsColors;
    private static boolean showKeyguardStatusbarCarrier;
    private static boolean keyguardShowClock = true;
    /**
     * 0 leaves the weather view alone, 1 reads weather from the two external providers, 2 hides
     * temperature and description; values outside 0..2 are reset to 0.
     */
    private static int weatherType = 0;

    /**
     * Last x position reported by the launcher, or -1 for none; used by selectTabForTouch when it
     * is called without a touch event.
     */
    private static int lastTouchX;
    /**
     * Pattern used by the updateClock hook while customClockFormat is true.
     */
    private static SimpleDateFormat clockDateFormat;
    private static BroadcastReceiver settingsReceiver;

    static {
        // Some fields above are assigned again here; the receiver below is registered twice in
        // makeStatusBarView, once per IntentFilter.
        clockViews = new TextView[2];
        networkSpeedViews = new TextView[2];
        lastTouchX = -1;
        clockDateFormat = new SimpleDateFormat();
        statusIconVisibility = new HashMap<>();
        badgeCounts = new HashMap<>();
        // Settings arrive as one recognized extra per intent. Within MOD_SYSTEMUI_APPLY the first
        // matching extra in the if-chain wins, except that the MIUI 8 group and
        // custom_statusbar_colors are independent checks that let the chain continue.
        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("software.fensario.xmiui.MOD_SYSTEMUI_APPLY")) {
                    XposedBridge.log("ACTION_MOD_SYSTEMUI_APPLY: ");
                    // System.exit ends the process; if it throws, the process sends itself
                    // SIGKILL. The log line after it runs only if neither ended the process.
                    if (intent.hasExtra("restart")) {
                        XposedBridge.log("  restarting System UI");
                        try {
                            System.exit(0);
                        } catch (Throwable e2) {
                            XposedBridge.log(e2);
                            android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
                        }
                        XposedBridge.log("\n");
                    } else if (intent.hasExtra("recents_animation_apply")) {
                        recentsAnimationEnabled = intent.getBooleanExtra("enable", false);
                        recentsAnimationAngle = intent.getIntExtra("angle", 0);
                        XposedBridge.log("  isRecentsAnimationEnabled = " + recentsAnimationEnabled);
                        XposedBridge.log("  mRecentsAnimationAngle = " + recentsAnimationAngle);
                        XposedBridge.log("\n");
                    } else if (intent.hasExtra("hide_statusbar_clock_apply")) {
                        allowHideClock = intent.getBooleanExtra("allow", false);
                        XposedBridge.log("  allow hide statusbar clock = " + allowHideClock);
                        XposedBridge.log("\n");
                    } else if (intent.hasExtra("autoexpand_notifications")) {
                        autoExpandNotifications = intent.getBooleanExtra("autoexpand_notifications", false);
                        XposedBridge.log("  autoexpand notifications = " + autoExpandNotifications);
                        XposedBridge.log("\n");
                    } else if (intent.hasExtra("hide_keyguard_notifications_details")) {
                        hideKeyguardNotificationsDetails = intent.getBooleanExtra("hide_keyguard_notifications_details", false);
                        XposedBridge.log("  hide keyguard notififcations details = " + hideKeyguardNotificationsDetails);
                    } else if (intent.hasExtra("toggles_rows")) {
                        // sendThemeConfigurationChangeMsg is called with 8192 so the toggle panel
                        // is built again with the new grid; the flag value is passed as is.
                        togglesPanelRows = intent.getIntExtra("toggles_rows", 3);
                        XposedBridge.log("  toggles panel rows = " + togglesPanelRows);
                        XposedBridge.log("\n");
                        XposedHelpers.callStaticMethod(miuiConfigurationClass, "sendThemeConfigurationChangeMsg", 8192L);
                    } else if (intent.hasExtra("toggles_columns")) {
                        togglesPanelColumns = intent.getIntExtra("toggles_columns", 3);
                        XposedBridge.log("  toggles panel columns = " + togglesPanelColumns);
                        XposedBridge.log("\n");
                        XposedHelpers.callStaticMethod(miuiConfigurationClass, "sendThemeConfigurationChangeMsg", 8192L);
                    } else {
                        // MIUI 8 only. These are separate ifs, so one intent may set several of
                        // them, and control then continues into the chain below.
                        if (xMIUI.miuiVersion == 8) {
                            if (intent.hasExtra("toggles_list_columns")) {
                                togglesListColumns = intent.getIntExtra("toggles_list_columns", 4);
                                XposedBridge.log("  toggles list columns = " + togglesListColumns);
                                XposedHelpers.callStaticMethod(miuiConfigurationClass, "sendThemeConfigurationChangeMsg", 8192L);
                            }
                            if (intent.hasExtra("toggles_list_rows")) {
                                togglesListRows = intent.getIntExtra("toggles_list_rows", 3);
                                XposedBridge.log("  toggles list rows = " + togglesListRows);
                                XposedHelpers.callStaticMethod(miuiConfigurationClass, "sendThemeConfigurationChangeMsg", 8192L);
                            }
                            if (intent.hasExtra("toggles_list_hide_edit_toggle")) {
                                togglesListHideEditToggle = intent.getBooleanExtra("toggles_list_hide_edit_toggle", false);
                                XposedBridge.log("  toggles list hide edit toggle = " + togglesListHideEditToggle);
                                XposedHelpers.callStaticMethod(miuiConfigurationClass, "sendThemeConfigurationChangeMsg", 8192L);
                            }
                            if (intent.hasExtra("expanded_statusbar_clock")) {
                                showExpandedHeaderClock = intent.getBooleanExtra("expanded_statusbar_clock", false);
                                XposedBridge.log("  show expanded status bar header clock = " + showExpandedHeaderClock);
                                // Shows or hides the header clock and, when shown, redraws its
                                // digits at once.
                                updateHeaderClock();
                            }
                        }
                        if (intent.hasExtra("clock_position")) {
                            clockPosition = intent.getIntExtra("clock_position", 0);
                            XposedBridge.log("  statusbar clock position = " + clockPosition);
                            XposedBridge.log("\n");
                            // refreshViews re-seats both clock views according to the new
                            // position.
                            refreshViews();
                        } else if (intent.hasExtra("clock_format")) {
                            String format = intent.getStringExtra("clock_format");
                            // An empty pattern turns the custom clock off and leaves
                            // clockDateFormat's previous pattern in place.
                            customClockFormat = !TextUtils.isEmpty(format);
                            if (customClockFormat) {
                                clockDateFormat.applyPattern(format);
                            }
                            // a format with seconds needs a ticking clock
                            boolean hasSeconds = customClockFormat && format.contains("s");
                            // The tick is posted only when seconds are being switched on, so a
                            // tick that is already running is not doubled. Turning seconds off
                            // lets the running tick stop itself, because it rereads
                            // clockUpdateEverySecond before each repost.
                            if (customClockFormat && !clockUpdateEverySecond && hasSeconds) {
                                handler.postDelayed(clockTickRunnable, 1000);
                            }
                            clockUpdateEverySecond = hasSeconds;
                            if (clockViews[0] != null) {
                                // updateClock is hooked, so this call redraws the clock with the
                                // new pattern.
                                XposedHelpers.callMethod(clockViews[0], "updateClock", new Object[0]);
                            }
                            if (clockViews[1] != null) {
                                XposedHelpers.callMethod(clockViews[1], "updateClock", new Object[0]);
                            }
                            XposedBridge.log("  statusbar clock format = " + format);
                            XposedBridge.log("\n");
                        } else if (intent.hasExtra("clock_text_size")) {
                            clockTextSize = intent.getIntExtra("clock_text_size", 11);
                            XposedBridge.log("  clock text size = " + clockTextSize);
                            XposedBridge.log("\n");
                            if (clockViews[0] != null) {
                                clockViews[0].setTextSize(clockTextSize);
                            }
                            if (clockViews[1] != null) {
                                clockViews[1].setTextSize(clockTextSize);
                            }
                        } else if (intent.hasExtra("signal_cluster_position")) {
                            signalClusterPosition = intent.getIntExtra("signal_cluster_position", 2);
                            XposedBridge.log("  statusbar signal cluster position = " + signalClusterPosition);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("signal_cluster_dimens_mult")) {
                            signalClusterDimensMult = intent.getIntExtra("signal_cluster_dimens_mult", 100);
                            XposedBridge.log("  statusbar signal cluster dimens mult = " + signalClusterDimensMult);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("signal_cluster_show")) {
                            signalClusterShowMode = intent.getIntExtra("signal_cluster_show", 0);
                            XposedBridge.log("  statusbar signal cluster show = " + signalClusterShowMode);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("hide_traffic_arrows")) {
                            hideTrafficArrows = intent.getBooleanExtra("hide_traffic_arrows", false);
                            XposedBridge.log("  statusbar hide traffic arrows = " + hideTrafficArrows);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("network_speed_position")) {
                            networkSpeedPosition = intent.getIntExtra("network_speed_position", 2);
                            XposedBridge.log("  statusbar network speed position = " + networkSpeedPosition);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("battery_position")) {
                            batteryPosition = intent.getIntExtra("battery_position", 2);
                            XposedBridge.log("  statusbar battery position = " + batteryPosition);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("battery_hide")) {
                            batteryHidden = intent.getBooleanExtra("battery_hide", false);
                            XposedBridge.log("  hide battery icon = " + batteryHidden);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("battery_dimens_mult")) {
                            batteryDimensMult = intent.getIntExtra("battery_dimens_mult", 100);
                            XposedBridge.log("  battery dimens mult = " + batteryDimensMult);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("battery_text_size")) {
                            batteryTextSize = intent.getIntExtra("battery_text_size", 10);
                            XposedBridge.log("  battery text size = " + batteryTextSize);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("battery_hide_percent_sign")) {
                            batteryHidePercentSign = intent.getBooleanExtra("battery_hide_percent_sign", false);
                            XposedBridge.log("  hide battery percent sign = " + batteryHidePercentSign);
                            XposedBridge.log("\n");
                            if (batteryController != null) {
                                // The updateLableView hook reads batteryHidePercentSign, so the
                                // labels are redrawn with or without the percent sign.
                                XposedHelpers.callMethod(batteryController, "updateViews", new Object[0]);
                            }
                        } else if (intent.hasExtra("status_icons_position")) {
                            statusIconsPosition = intent.getIntExtra("status_icons_position", 2);
                            XposedBridge.log("  statusbar status icons position = " + statusIconsPosition);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("status_icons_dimens_mult")) {
                            statusIconsDimensMult = intent.getIntExtra("status_icons_dimens_mult", 100);
                            XposedBridge.log("  statusbar status icons dimens mult = " + statusIconsDimensMult);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("notifications_icons_position")) {
                            notificationIconsPosition = intent.getIntExtra("notifications_icons_position", 0);
                            XposedBridge.log("  statusbar notifications icons position = " + notificationIconsPosition);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("notification_icons_dimens_mult")) {
                            notificationIconsDimensMult = intent.getIntExtra("notification_icons_dimens_mult", 100);
                            XposedBridge.log("  statusbar notifications icons dimens mult = " + notificationIconsDimensMult);
                            XposedBridge.log("\n");
                            if (statusBar != null) {
                                // Re-runs the StatusBarSimple.updateNotificationIcons hook, which
                                // resizes each icon slot with the new percentage.
                                XposedHelpers.callMethod(statusBar, "updateNotificationIcons", new Object[0]);
                            }
                            refreshViews();
                        } else if (intent.hasExtra("right_wifi_icon")) {
                            rightWifiIcon = intent.getBooleanExtra("right_wifi_icon", false);
                            XposedBridge.log("  right wifi icon = " + rightWifiIcon);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("battery_text_pos")) {
                            batteryTextPosition = intent.getIntExtra("battery_text_pos", 2);
                            XposedBridge.log("  battery text position = " + batteryTextPosition);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("network_speed_text_size")) {
                            networkSpeedTextSize = intent.getIntExtra("network_speed_text_size", 11);
                            XposedBridge.log("  network speed text size = " + networkSpeedTextSize);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("omni_network_speed")) {
                            omniNetworkSpeed = intent.getBooleanExtra("omni_network_speed", false);
                            XposedBridge.log("  omni network speed = " + omniNetworkSpeed);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("hide_network_speed_when_zero")) {
                            hideNetworkSpeedWhenZero = intent.getBooleanExtra("hide_network_speed_when_zero", false);
                            XposedBridge.log("  hide network speed when zero = " + hideNetworkSpeedWhenZero);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("network_speed_update_interval")) {
                            networkSpeedUpdateInterval = intent.getIntExtra("network_speed_update_interval", 4000);
                            XposedBridge.log("  network speed update interval = " + networkSpeedUpdateInterval);
                            XposedBridge.log("\n");
                            if (networkSpeedViews[0] != null) {
                                // Network speed views are updated immediately, so the new interval
                                // is written into the view by the update hook.
                                XposedHelpers.callMethod(networkSpeedViews[0], "updateNetworkSpeed", new Object[0]);
                            }
                            if (networkSpeedViews[1] != null) {
                                XposedHelpers.callMethod(networkSpeedViews[1], "updateNetworkSpeed", new Object[0]);
                            }
                        } else if (!intent.hasExtra("max_notification_icons_count_enable") && !intent.hasExtra("max_notification_icons_count")) {
                            if (intent.hasExtra("ticker_show_on_keyguard")) {
                                showTickersOnKeyguard = intent.getBooleanExtra("ticker_show_on_keyguard", false);
                                XposedBridge.log("  show notifications tickers on keyguard = " + showTickersOnKeyguard);
                                XposedBridge.log("\n");
                            } else if (intent.hasExtra("ticker_segment_delay")) {
                                tickerSegmentDelay = intent.getIntExtra("ticker_segment_delay", 3000);
                                XposedBridge.log("  ticker segment delay = " + tickerSegmentDelay);
                                XposedBridge.log("\n");
                            } else if (intent.hasExtra("notification_ticker")) {
                                showNotificationTickers = intent.getBooleanExtra("notification_ticker", false);
                                XposedBridge.log("  show notifications tickers = " + showNotificationTickers);
                                XposedBridge.log("\n");
                            } else if (intent.hasExtra("notification_ticker_text_size")) {
                                tickerTextSize = intent.getIntExtra("notification_ticker_text_size", 11);
                                XposedBridge.log("  notification ticker text size = " + tickerTextSize);
                                XposedBridge.log("\n");
                                // Both children get the size, so the line that switches in next
                                // matches the one shown now.
                                if (tickerTextSwitcher != null) {
                                    ((TextView) tickerTextSwitcher.getChildAt(0)).setTextSize(tickerTextSize);
                                    ((TextView) tickerTextSwitcher.getChildAt(1)).setTextSize(tickerTextSize);
                                }
                            } else if (intent.hasExtra("shade_statusbar")) {
                                shadeStatusbar = intent.getBooleanExtra("shade_statusbar", false);
                                XposedBridge.log("  shade statusbar = " + shadeStatusbar);
                                XposedBridge.log("\n");
                                // The shaded background is the opposite of the text color: the
                                // light color behind dark-mode text, the dark color otherwise.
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
                            } else {
                                // A separate if, so an intent may carry this together with one of
                                // the settings below. The defaults are 0xCCFFFFFF and 0xA6000000
                                // written as signed ints, the same values initHooks uses.
                                if (intent.hasExtra("custom_statusbar_colors")) {
                                    customStatusbarColors = intent.getBooleanExtra("custom_statusbar_colors", false);
                                    customIconsColors = intent.getBooleanExtra("custom_icons_colors", false);
                                    lightColor = intent.getIntExtra("color_light", -855638017);
                                    darkColor = intent.getIntExtra("color_dark", -1509949440);
                                    XposedBridge.log("  custom statusbar colors = " + customStatusbarColors);
                                    XposedBridge.log("  statusbar color light = " + Integer.toHexString(lightColor));
                                    XposedBridge.log("  statusbar color dark = " + Integer.toHexString(darkColor));
                                    XposedBridge.log("  custom statusbar icons colors = " + customIconsColors);
                                    XResources res = (XResources) appContext.getResources();
                                    if (customStatusbarColors) {
                                        res.setReplacement("com.android.systemui", "color", "status_bar_textColor", lightColor);
                                        res.setReplacement("com.android.systemui", "color", "status_bar_textColor_darkmode", darkColor);
                                    } else {
                                        // A null replacement removes the earlier override, so the
                                        // stock colors return after the theme change below.
                                        res.setReplacement("com.android.systemui", "color", "status_bar_textColor", null);
                                        res.setReplacement("com.android.systemui", "color", "status_bar_textColor_darkmode", null);
                                    }
                                    XposedBridge.log("\n");
                                    XposedHelpers.callStaticMethod(miuiConfigurationClass, "sendThemeConfigurationChangeMsg", 8192L);
                                }
                                if (intent.hasExtra("expand_notifications_mode")) {
                                    expandNotificationsMode = intent.getIntExtra("expand_notifications_mode", 0);
                                    XposedBridge.log("  expand notifications mode = " + expandNotificationsMode);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("notifications_icons_style")) {
                                    notificationIconsStyle = intent.getIntExtra("notifications_icons_style", 0);
                                    XposedBridge.log("  notifications icons style = " + notificationIconsStyle);
                                    XposedBridge.log("\n");
                                    XposedHelpers.callStaticMethod(miuiConfigurationClass, "sendThemeConfigurationChangeMsg", 8192L);
                                } else if (intent.hasExtra("dark_notifications_icons")) {
                                    darkNotificationIcons = intent.getBooleanExtra("dark_notifications_icons", false);
                                    XposedBridge.log("  dark notifications icons = " + darkNotificationIcons);
                                    XposedBridge.log("\n");
                                    XposedHelpers.callStaticMethod(miuiConfigurationClass, "sendThemeConfigurationChangeMsg", 8192L);
                                } else if (intent.hasExtra("custom_notifications_colors")) {
                                    customNotificationsColors = intent.getBooleanExtra("custom_notifications_colors", false);
                                    notificationsTextColor = intent.getIntExtra("notifications_text_color", -1);
                                    notificationsButtonsColor = intent.getIntExtra("notifications_buttons_color", -1);
                                    XposedBridge.log("  custom notifications colors = " + customNotificationsColors);
                                    XposedBridge.log("  notifications text color = " + Integer.toHexString(notificationsTextColor));
                                    XposedBridge.log("  notifications buttons color = " + Integer.toHexString(notificationsButtonsColor));
                                    XposedBridge.log("\n");
                                    XposedHelpers.callStaticMethod(miuiConfigurationClass, "sendThemeConfigurationChangeMsg", 8192L);
                                } else if (intent.hasExtra("notifications_buttons_text_size")) {
                                    customNotificationsButtonsTextSize = intent.getBooleanExtra("notifications_buttons_text_size_enable", false);
                                    // The size arrives in tenths of an sp, e.g. 110 becomes 11.0.
                                    notificationsButtonsTextSize = intent.getIntExtra("notifications_buttons_text_size", 110) / 10.0f;
                                    XposedBridge.log("  custom notifications buttons text size = " + customNotificationsButtonsTextSize);
                                    XposedBridge.log("  notifications buttons text size = " + notificationsButtonsTextSize);
                                    XposedBridge.log("\n");
                                    XposedHelpers.callStaticMethod(miuiConfigurationClass, "sendThemeConfigurationChangeMsg", 8192L);
                                } else if (intent.hasExtra("smart_notification_panel_mode")) {
                                    smartNotificationPanelMode = intent.getIntExtra("smart_notification_panel_mode", 0);
                                    XposedBridge.log("  smart notification panel mode = " + smartNotificationPanelMode);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("show_statusbar_search")) {
                                    showStatusbarSearch = intent.getBooleanExtra("show_statusbar_search", true);
                                    XposedBridge.log("  show statusbar search = " + showStatusbarSearch);
                                    try {
                                        // Forcing config_show_statusbar_search to false hides the
                                        // search bar; null restores the stock value. Errors are
                                        // ignored because the resource may not exist.
                                        if (!showStatusbarSearch) {
                                            ((XResources) appContext.getResources()).setReplacement("com.android.systemui", "bool", "config_show_statusbar_search", false);
                                        } else {
                                            ((XResources) appContext.getResources()).setReplacement("com.android.systemui", "bool", "config_show_statusbar_search", null);
                                        }
                                    } catch (Throwable e3) {
                                    }
                                    XposedBridge.log("\n");
                                    XposedHelpers.callStaticMethod(miuiConfigurationClass, "sendThemeConfigurationChangeMsg", 8192L);
                                } else if (intent.hasExtra("show_expanded_statusbar_carrier")) {
                                    showExpandedStatusbarCarrier = intent.getBooleanExtra("show_expanded_statusbar_carrier", true);
                                    XposedBridge.log("  show expanded statusbar carrier = " + showExpandedStatusbarCarrier);
                                } else if (intent.hasExtra("color_ext_reboot")) {
                                    // Stored as a system property that is read elsewhere; nothing
                                    // in this process changes.
                                    MiuiUtils.setSystemProperty("sys.is_color_power_menu", Boolean.toString(intent.getBooleanExtra("color_ext_reboot", false)));
                                } else if (intent.hasExtra("replace_notification_panel_background")) {
                                    if (xMIUI.miuiVersion == 8) {
                                        replaceNotificationPanelBackground = intent.getBooleanExtra("replace_notification_panel_background", false);
                                        notificationPanelBackgroundColor = intent.getIntExtra("notification_panel_background_color", -0x1f800000);
                                        XposedBridge.log("  replace notification panel background = " + replaceNotificationPanelBackground);
                                        XposedBridge.log("  notification panel background color = " + Integer.toHexString(notificationPanelBackgroundColor));
                                        XposedBridge.log("\n");
                                        XposedHelpers.callStaticMethod(miuiConfigurationClass, "sendThemeConfigurationChangeMsg", 8192L);
                                    }
                                } else if (intent.hasExtra("dim_enabled")) {
                                    dimLayerEnabled = intent.getBooleanExtra("dim_enabled", false);
                                    // Adds or removes the dim window to match the new state.
                                    updateDimLayer();
                                    XposedBridge.log("  dim layer enable = " + dimLayerEnabled);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("dim_color")) {
                                    // keep the alpha byte, take RGB from the extra
                                    dimLayerColor = (dimLayerColor & ~0xffffff) | (intent.getIntExtra("dim_color", 0) & 0xffffff);
                                    // Example: dimLayerColor 0x80000000 and an extra of 0xFFFF0000
                                    // give 0x80FF0000; updateDimLayer then repaints the attached
                                    // window.
                                    updateDimLayer();
                                    XposedBridge.log("  dim layer color = " + Integer.toHexString(dimLayerColor));
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("dim_power")) {
                                    // the power becomes the alpha byte, RGB is kept
                                    dimLayerColor = (intent.getIntExtra("dim_power", 0) << 24) | (dimLayerColor & 0xffffff);
                                    // Example: power 100 (0x64) over 0x80FF0000 gives 0x64FF0000.
                                    // Only the low eight bits of the power survive the shift, so
                                    // 256 gives alpha 0.
                                    updateDimLayer();
                                    XposedBridge.log("  dim layer color = " + Integer.toHexString(dimLayerColor));
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("round_screen_corners")) {
                                    // This setting uses the generic extras enable and radius; the
                                    // radius is in tenths of a dp, as logged below.
                                    roundScreenCorners = intent.getBooleanExtra("enable", false);
                                    roundScreenCornersRadius = intent.getIntExtra("radius", 0);
                                    updateDimLayer();
                                    XposedBridge.log("  round screen corners = " + roundScreenCorners);
                                    XposedBridge.log("  round screen radius = " + String.format("%.1f", roundScreenCornersRadius / 10f));
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("disable_fullscreen_keyboard")) {
                                    boolean enable = intent.getBooleanExtra("disable_fullscreen_keyboard", false);
                                    MiuiUtils.setSystemProperty("sys.dfk", Boolean.toString(enable));
                                    XposedBridge.log("  disable fullscreen keyboard = " + enable);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("remove_notification_when_dismiss_floating_window")) {
                                    removeNotificationOnFloatDismiss = intent.getBooleanExtra("remove_notification_when_dismiss_floating_window", false);
                                    XposedBridge.log("  remove notification when dismiss floating window = " + removeNotificationOnFloatDismiss);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("keyguard_show_statusbar_clock")) {
                                    keyguardShowClock = intent.getBooleanExtra("keyguard_show_statusbar_clock", false);
                                    XposedBridge.log("  keyguard show statusbar clock = " + keyguardShowClock);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("disable_charger_plugging_sound")) {
                                    disableChargerPlugSound = intent.getBooleanExtra("disable_charger_plugging_sound", false);
                                    XposedBridge.log("  disable charger plugging sound = " + disableChargerPlugSound);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("disable_charger_unplugging_sound")) {
                                    disableChargerUnplugSound = intent.getBooleanExtra("disable_charger_unplugging_sound", false);
                                    XposedBridge.log("  disable charger unplugging sound = " + disableChargerUnplugSound);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("disable_low_battery_sound")) {
                                    disableLowBatterySound = intent.getBooleanExtra("disable_low_battery_sound", false);
                                    XposedBridge.log("  disable low battery sound = " + disableLowBatterySound);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("disable_low_battery_warning")) {
                                    disableLowBatteryWarning = intent.getBooleanExtra("disable_low_battery_warning", false);
                                    XposedBridge.log("  disable low battery warning = " + disableLowBatteryWarning);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("low_battery_warning_level")) {
                                    lowBatteryWarningLevelEnabled = intent.getBooleanExtra("low_battery_warning_level_enable", false);
                                    lowBatteryWarningLevel = intent.getIntExtra("low_battery_warning_level", 25);
                                    XposedBridge.log("  low battery warning level enable = " + lowBatteryWarningLevelEnabled);
                                    XposedBridge.log("  low battery warning level = " + lowBatteryWarningLevel);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("critical_battery_warning_level")) {
                                    criticalBatteryWarningEnabled = intent.getBooleanExtra("critical_battery_warning_level_enable", false);
                                    criticalBatteryWarningLevel = intent.getIntExtra("critical_battery_warning_level", 10);
                                    XposedBridge.log("  critical battery warning level enable = " + criticalBatteryWarningEnabled);
                                    XposedBridge.log("  critical battery warning level = " + criticalBatteryWarningLevel);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("disable_wakeup_when_charger_plugging")) {
                                    disableWakeupOnChargerPlugged = intent.getBooleanExtra("disable_wakeup_when_charger_plugging", false);
                                    XposedBridge.log("  disable wakeup when charger plugging = " + disableWakeupOnChargerPlugged);
                                    MiuiUtils.setSystemProperty("sys.dwwcp", Boolean.toString(disableWakeupOnChargerPlugged));
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("disable_wakeup_when_charger_unplugging")) {
                                    disableWakeupOnChargerUnplugged = intent.getBooleanExtra("disable_wakeup_when_charger_unplugging", false);
                                    XposedBridge.log("  disable wakeup when charger unplugging = " + disableWakeupOnChargerUnplugged);
                                    MiuiUtils.setSystemProperty("sys.dwwcu", Boolean.toString(disableWakeupOnChargerUnplugged));
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("status_icons_visibility_enable")) {
                                    // The eleven flags are copied into statusIconVisibility, then
                                    // updateStatusIcons reapplies them to icons that already
                                    // exist.
                                    statusIconsVisibilityEnabled = intent.getBooleanExtra("status_icons_visibility_enable", false);
                                    alarmIconVisible = intent.getBooleanExtra("status_icons_alarm", false);
                                    bluetoothIconVisible = intent.getBooleanExtra("status_icons_bluetooth", false);
                                    bluetoothHandsfreeIconVisible = intent.getBooleanExtra("status_icons_bluetooth_battery", false);
                                    headsetIconVisible = intent.getBooleanExtra("status_icons_headset", false);
                                    gpsIconVisible = intent.getBooleanExtra("status_icons_gps", false);
                                    nfcIconVisible = intent.getBooleanExtra("status_icons_nfc", false);
                                    syncActiveIconVisible = intent.getBooleanExtra("status_icons_sync_active", false);
                                    syncErrorIconVisible = intent.getBooleanExtra("status_icons_sync_error", false);
                                    ringerSilentIconVisible = intent.getBooleanExtra("status_icons_ringer_silent", false);
                                    quietModeIconVisible = intent.getBooleanExtra("status_icons_quiet_mode", false);
                                    cdmaRoamingIconVisible = intent.getBooleanExtra("status_icons_roaming_cdma", false);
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
                                    statusIconVisibility.put("alarm_clock", alarmIconVisible);
                                    statusIconVisibility.put("bluetooth", bluetoothIconVisible);
                                    statusIconVisibility.put("bluetooth_handsfree_battery", bluetoothHandsfreeIconVisible);
                                    statusIconVisibility.put("headset", headsetIconVisible);
                                    statusIconVisibility.put("gps", gpsIconVisible);
                                    statusIconVisibility.put("nfc", nfcIconVisible);
                                    statusIconVisibility.put("sync_active", syncActiveIconVisible);
                                    statusIconVisibility.put("sync_failing", syncErrorIconVisible);
                                    // The volume slot is driven by the ringer silent flag.
                                    statusIconVisibility.put("volume", ringerSilentIconVisible);
                                    statusIconVisibility.put("quiet", quietModeIconVisible);
                                    statusIconVisibility.put("cdma_eri", cdmaRoamingIconVisible);
                                    // Icons added or updated later pass through the addIcon and
                                    // updateIcon hooks, which read the same map.
                                    updateStatusIcons();
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("fix_badges")) {
                                    fixBadges = intent.getBooleanExtra("fix_badges", false);
                                    XposedBridge.log("  fix badges = " + fixBadges);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("fix_next_alarm_type")) {
                                    int fnaf = intent.getIntExtra("fix_next_alarm_type", 0);
                                    XposedBridge.log("  fix next alarm formatted = " + fnaf);
                                    XposedBridge.log("\n");
                                    MiuiUtils.setSystemProperty("sys.fnaf", Integer.toString(fnaf));
                                } else if (intent.hasExtra("keyguard_show_statusbar_carrier")) {
                                    showKeyguardStatusbarCarrier = intent.getBooleanExtra("keyguard_show_statusbar_carrier", true);
                                    XposedBridge.log("  show lock screen statusbar carrier = " + showKeyguardStatusbarCarrier);
                                    XposedBridge.log("\n");
                                    // Read by System UI when it decides whether to show the
                                    // carrier on the lock screen bar.
                                    XposedHelpers.setBooleanField(statusBar, "sShowCarrierUnderKeyguard", showKeyguardStatusbarCarrier);
                                } else if (intent.hasExtra("save_screenshots_to_pictures")) {
                                    saveScreenshotsToPictures = intent.getBooleanExtra("save_screenshots_to_pictures", false);
                                    XposedBridge.log("  save screenshots to pictures = " + saveScreenshotsToPictures);
                                    MiuiUtils.setSystemProperty("sys.sstp", Boolean.toString(saveScreenshotsToPictures));
                                    XposedBridge.log("\n");
                                } else {
                                    // MIUI 8 only. Each of these returns after handling its extra,
                                    // so the handy mode check below runs only when none of them
                                    // matched.
                                    if (xMIUI.miuiVersion == 8) {
                                        if (intent.hasExtra("enable_blur_background")) {
                                            blurBackgroundEnabled = intent.getBooleanExtra("enable_blur_background", false);
                                            XposedBridge.log("  status bar enable blur background = " + blurBackgroundEnabled);
                                            XposedBridge.log("\n");
                                            XposedHelpers.callStaticMethod(miuiConfigurationClass, "sendThemeConfigurationChangeMsg", 8192L);
                                            return;
                                        } else if (intent.hasExtra("blur_background_shade_color")) {
                                            blurShadeColor = intent.getIntExtra("blur_background_shade_color", -0x1000000);
                                            XposedBridge.log("  status bar blur background shade color = " + Integer.toHexString(blurShadeColor));
                                            XposedBridge.log("\n");
                                            return;
                                        } else if (intent.hasExtra("blur_background_shade_power")) {
                                            blurShadePower = intent.getIntExtra("blur_background_shade_power", 50);
                                            XposedBridge.log("  status bar blur background shade power = " + blurShadePower);
                                            XposedBridge.log("\n");
                                            return;
                                        } else if (intent.hasExtra("statusbar_weather_type")) {
                                            weatherType = intent.getIntExtra("statusbar_weather_type", 0);
                                            // Only 0, 1 and 2 have meaning in the weather hooks;
                                            // anything else falls back to 0.
                                            if (weatherType < 0 || weatherType > 2) {
                                                weatherType = 0;
                                            }
                                            XposedBridge.log("  status bar weather type = " + weatherType);
                                            XposedBridge.log("\n");
                                            XposedHelpers.callStaticMethod(miuiConfigurationClass, "sendThemeConfigurationChangeMsg", 8192L);
                                            return;
                                        }
                                    }
                                    if (intent.hasExtra("handy_mode_size")) {
                                        // The size arrives in tenths, so 45 becomes 4.5 for
                                        // HandyModeUtils; it is applied only when the enable flag
                                        // is true.
                                        int handyModeSize = intent.getIntExtra("handy_mode_size", 45);
                                        boolean handyModeSizeEnabled = intent.getBooleanExtra("handy_mode_size_enabled", false);
                                        XposedBridge.log("  handy mode size enabled = " + handyModeSizeEnabled);
                                        XposedBridge.log("  handy mode size = " + String.format("%.1f", handyModeSize / 10f));
                                        XposedBridge.log("\n");
                                        if (handyModeSizeEnabled) {
                                            try {
                                                HandyModeUtils.getInstance(appContext).setSize(handyModeSize / 10f);
                                            } catch (Throwable e) {
                                                XposedBridge.log(e);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            maxNotificationIconsEnabled = intent.getBooleanExtra("max_notification_icons_count_enable", false);
                            // Both max-icons values are read together whichever extra triggered
                            // this branch, so a missing one falls back to its default.
                            maxNotificationIconsCount = intent.getIntExtra("max_notification_icons_count", 10);
                            XposedBridge.log("  max notifications number enabled = " + maxNotificationIconsEnabled);
                            XposedBridge.log("  max notifications number = " + maxNotificationIconsCount);
                            XposedBridge.log("\n");
                            if (statusBar != null) {
                                XposedHelpers.callMethod(statusBar, "updateNotificationIcons", new Object[0]);
                            }
                            refreshViews();
                        }
                    }
                } else if (action.equals("software.fensario.xmiui.MOD_LAUNCHER_UPDATE_LAST_TOUCH_X")) {
                    // Kept for selectTabForTouch calls that come without a MotionEvent.
                    lastTouchX = intent.getIntExtra("last_touch_x", -1);
                } else if (action.equals("software.fensario.xmiui.MOD_SYSTEMUI_REMOVE_NOTIFICATION")) {
                    try {
                        // The key is compared with the hashCode of each entry's IBinder key. Only
                        // the first match is handled, and only a clearable notification is
                        // removed.
                        int key = intent.getIntExtra("key", -1);
                        ArrayList<Object> entryList = (ArrayList<Object>) XposedHelpers.getObjectField(XposedHelpers.getObjectField(statusBar, "mNotificationData"), "mEntries");
                        for (int i = 0; i < entryList.size(); i++) {
                            Object entry = entryList.get(i);
                            IBinder tKey = (IBinder) XposedHelpers.getObjectField(entry, "key");
                            if (tKey.hashCode() == key) {
                                StatusBarNotification n = (StatusBarNotification) XposedHelpers.getObjectField(entry, "notification");
                                if (n.isClearable()) {
                                    Object barService = XposedHelpers.getObjectField(statusBar, "mBarService");
                                    XposedHelpers.callStaticMethod(systemUICompatibilityClass, "onNotificationClear", n, barService);
                                }
                                return;
                            }
                        }
                    } catch (Throwable e) {
                        XposedBridge.log(e);
                    }
                } else if (action.equals("software.fensario.xmiui.IMPORT_PREFERENCES")) {
                    XposedBridge.log("  Preferences was imported... need reboot now!");
                    XposedBridge.log("\n");
                    MiuiUtils.setSystemProperty("xmiui.import_preferences", "1");
                } else if (action.equals("software.fensario.xmiui.MOD_CONTACTS_APPLY")) {
                    if (intent.hasExtra("rising_ringer_volume")) {
                        risingRingerVolume = intent.getBooleanExtra("rising_ringer_volume", false);
                    } else if (intent.hasExtra("rising_ringer_volume_time")) {
                        // seconds to milliseconds, split into 20 steps
                        risingRingerVolumeStep = (intent.getIntExtra("rising_ringer_volume_time", 15) * 1000) / 20;
                    } else if (intent.hasExtra("incall_floating_notification_mode")) {
                        incallFloatingNotificationMode = intent.getIntExtra("incall_floating_notification_mode", 0);
                        XposedBridge.log("  incall floating notification mode = " + incallFloatingNotificationMode);
                    } else if (intent.hasExtra("fix_russian_t9_search")) {
                        boolean frt9s = intent.getBooleanExtra("fix_russian_t9_search", false);
                        MiuiUtils.setSystemProperty("sys.frt9s", frt9s ? "1" : "0");
                        XposedBridge.log("  fix russian t9 search = " + frt9s);
                    } else if (intent.hasExtra("extended_t9_search")) {
                        boolean et9s = intent.getBooleanExtra("extended_t9_search", false);
                        MiuiUtils.setSystemProperty("sys.et9s", et9s ? "1" : "0");
                        XposedBridge.log("  extended t9 search = " + et9s);
                    } else if (intent.hasExtra("fix_russian_alphabet_indexer")) {
                        boolean frai = intent.getBooleanExtra("fix_russian_alphabet_indexer", false);
                        MiuiUtils.setSystemProperty("sys.frai", frai ? "1" : "0");
                        XposedBridge.log("  fix russian alphabet indexer = " + frai);
                    }
                } else if (action.equals("android.intent.action.BADGE_COUNT_UPDATE")) {
                    Object integerObj;
                    // The count may arrive as an Integer or a String; any other type, or text that
                    // is not a number, leaves it at 0.
                    Integer count = 0;
                    integerObj = intent.getExtras().get("badge_count");
                    if (integerObj instanceof Integer) {
                        count = (Integer) integerObj;
                    } else if (integerObj instanceof String) {
                        try {
                            count = Integer.valueOf((String) integerObj);
                        } catch (NumberFormatException e) { // a count that is no number counts none
                        }
                    }
                    String packageName = intent.getStringExtra("badge_count_package_name");
                    String className = intent.getStringExtra("badge_count_class_name");
                    // Stored before the filter check, so the updateAppMessage hook can still
                    // substitute it when fixBadges is on.
                    badgeCounts.put(packageName, count);
                    if (NotificationFilterHelper.isAllowed(appContext, packageName, "_message")) {
                        try {
                            // Some builds take an extra user-id argument, so a failed
                            // three-argument call is retried with the current user id; a second
                            // failure is ignored.
                            XposedHelpers.callMethod(statusBar, "updateAppMessage", packageName, className, count);
                        } catch (Throwable e) {
                            try {
                                int currentUserId = XposedHelpers.getIntField(statusBar, "mCurrentUserId");
                                XposedHelpers.callMethod(statusBar, "updateAppMessage", packageName, className, count, currentUserId);
                            } catch (Throwable e2) {
                            }
                        }
                    }
                } else if (intent.getAction().equals("com.sonyericsson.home.action.UPDATE_BADGE")) {
                    Object integerObj;
                    // Same count parsing and delivery as the generic badge broadcast, using the
                    // Sony extras for count, package and activity.
                    Integer count = 0;
                    integerObj = intent.getExtras().get("com.sonyericsson.home.intent.extra.badge.MESSAGE");
                    if (integerObj instanceof Integer) {
                        count = (Integer) integerObj;
                    } else if (integerObj instanceof String) {
                        try {
                            count = Integer.valueOf((String) integerObj);
                        } catch (NumberFormatException e) { // a count that is no number counts none
                        }
                    }
                    String packageName = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME");
                    String className = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME");
                    badgeCounts.put(packageName, count);
                    if (NotificationFilterHelper.isAllowed(appContext, packageName, "_message")) {
                        try {
                            XposedHelpers.callMethod(statusBar, "updateAppMessage", packageName, className, count);
                        } catch (Throwable e) {
                            try {
                                int currentUserId = XposedHelpers.getIntField(statusBar, "mCurrentUserId");
                                XposedHelpers.callMethod(statusBar, "updateAppMessage", packageName, className, count, currentUserId);
                            } catch (Throwable e2) {
                            }
                        }
                    }
                } else if (action.equals("software.fensario.xmiui.LAUNCHER_START")) {
                    // counts launcher restarts that follow each other within 30 seconds
                    int lastLauncherStartReboots = MiuiUtils.getSystemPropertyInt("sys.llr", 0);
                    long currentTime = System.currentTimeMillis();
                    // A missing time defaults to now, so a first start counts. Example: starts at
                    // 0 s and 10 s raise sys.llr to 1 and 2; a start 40 s after that resets it to
                    // 0.
                    long lastLauncherStartTime = MiuiUtils.getSystemPropertyLong("sys.llst", currentTime);
                    if (currentTime - lastLauncherStartTime < 30000) {
                        lastLauncherStartReboots++;
                        MiuiUtils.setSystemProperty("sys.llr", Integer.toString(lastLauncherStartReboots));
                    } else {
                        MiuiUtils.setSystemProperty("sys.llr", "0");
                    }
                    MiuiUtils.setSystemProperty("sys.llst", Long.toString(currentTime));
                } else if (action.equals("software.fensario.xmiui.MOD_LAUNCHER_APPLY")) {
                    // Applying launcher settings resets the restart counter.
                    MiuiUtils.setSystemProperty("sys.llr", "0");
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    // Stops the per-second clock; clockTickRunnable sees the flag at its next run
                    // and does not repost.
                    clockTickEnabled = false;
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    clockTickEnabled = true;
                    // Restarts the tick only if none is pending, so turning the screen on twice
                    // does not start two ticks.
                    if (!clockTickScheduled && handler != null && clockTickRunnable != null) {
                        if (customClockFormat && clockUpdateEverySecond) {
                            handler.post(clockTickRunnable);
                        }
                    }
                }
            }
        };
    }

	private static int recentsAnimationDirection;

	/**
	 * Constructor of System UI's AnimatedImageView taking a Context; the two ticker icon views are
	 * built with it.
	 */
	private static Constructor<?> animatedImageViewConstructor;
	
	private static int animationCounter = 0;
	
	private static boolean hidePcMode;

	/**
	 * Adds the dim window when either dimming mode is on, removes it when both are off, then
	 * repaints it. dimLayerAdded records whether dimLayerView is attached, so it is never added
	 * twice or removed while detached.
	 */
	public static void updateDimLayer() {
		try {
			if (!dimLayerEnabled && !roundScreenCorners && dimLayerAdded) {
				WindowManager wMgr = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
				dimLayerAdded = false;
				wMgr.removeView(dimLayerView);
			} else if ((dimLayerEnabled || roundScreenCorners) && !dimLayerAdded){
				WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT);
				layoutParams.type = 2015;
				layoutParams.flags = 
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
				layoutParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

				XposedHelpers.setIntField(
						layoutParams,
						"privateFlags",
						XposedHelpers.getIntField(layoutParams, "privateFlags")
								| 2);
				// A translucent format lets the alpha of the dim color, and the clear inside of
				// the rounded bitmap, show what lies beneath.
				layoutParams.format = PixelFormat.TRANSLUCENT;

				layoutParams.setTitle("xMIUI DimLayer");
				
				WindowManager wMgr = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
				dimLayerAdded = true;
				wMgr.addView(dimLayerView, layoutParams);
			}

			// With only roundScreenCorners on, the foreground is 0 (fully transparent). The inside of
			// the bitmap then stays clear and only the black rounded-off corners are drawn.
			int color = dimLayerEnabled ? dimLayerColor : 0;

			// screenSize is read once in makeStatusBarView; in landscape the pair is swapped, e.g.
			// 1080x1920 becomes 1920x1080, so the bitmap matches the rotated screen.
			int width = screenSize.x;
			int height = screenSize.y;
			
			if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				width = screenSize.y;
				height = screenSize.x;
			}
			
			// Painting is done only while the window is attached; the layout listener on
			// dimLayerView calls this method again when the view's size changes.
			if (dimLayerAdded) {
				if (roundScreenCorners) {
					// roundScreenCornersRadius is kept in tenths of a dp: a value of 125 gives a 12.5 dp corner
					// radius.
					dimLayerView
							.setBackground(new BitmapDrawable(createRoundedBitmap(
									width, height, MiuiUtils.dpToPx(appContext,
											((float) roundScreenCornersRadius) / 10), 0xff000000,
									color)));
				} else {
					// Without rounded corners a flat color is enough, and no bitmap is built.
					dimLayerView.setBackgroundColor(color);
				}
			}
		} catch (Throwable t) {
			XposedBridge.log(t);
		}
	}

	/**
	 * Shows the ticker only if the status bar and controller exist, tickers are on, lights
	 * are on, the device is provisioned, the notification belongs to a current profile and it has
	 * ticker text. Each failed check returns silently.
	 */
	static void showTickerIfAllowed(StatusBarNotification notification,
			boolean allowOpenDrawer) {
		if (statusBar == null) {
			return;
		}
		if (controller == null) {
			XposedBridge.log("mTicker = null ******************************");
			return;
		}
		if (!showNotificationTickers
				|| !(Boolean) XposedHelpers.callMethod(statusBar, "areLightsOn")
				|| !(Boolean) XposedHelpers.callMethod(statusBar, "isDeviceProvisioned")) {
			return;
		}
		// isNotificationForCurrentProfiles may be missing; a failed call is ignored and the ticker
		// goes ahead.
		try {
			if (!(Boolean) XposedHelpers.callMethod(statusBar,
					"isNotificationForCurrentProfiles", notification)) {
				return;
			}
		} catch (Throwable t) {
		}

		Notification n = notification.getNotification();
		
		// extractNotification has already filled an empty ticker text from the title and text
		// where it could, so a null here means nothing usable was found.
		if (n.tickerText == null) {
			return;
		}

		// the status bar window must still be attached
		if (statusBarWindow == null || statusBarWindow.getWindowToken() == null) {
			return;
		}

		// enqueue drops a notice identical to the one being shown and replaces queued notices with
		// the same id and package.
		controller.enqueue(notification);
	}

	/**
	 * The whole bitmap is painted background first; drawing the rounded rect with SRC_IN then puts
	 * foreground over the opaque pixels inside the rounding, so only the corners outside it keep
	 * background. With foreground 0 the inside turns fully transparent.
	 */
	public static Bitmap createRoundedBitmap(int width, int height, float r,
			int background, int foreground) {
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		paint.setColor(background);
		canvas.drawRect(0, 0, width, height, paint);

		paint.setColor(foreground);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawRoundRect(new RectF(0, 0, width, height), r, r, paint);
		return out;
	}

	// fills an empty ticker text from the title and text extras
	static StatusBarNotification extractNotification(Object thisObject) {
		// The argument is a NotificationData entry; its Notification is changed in place, so every
		// later reader sees the filled ticker text.
		StatusBarNotification notification = (StatusBarNotification) XposedHelpers.getObjectField(thisObject, "notification");
		Notification n = notification.getNotification();
		if (TextUtils.isEmpty(n.tickerText)) {
			Bundle extras = n.extras; 
			
			CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
			CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
			CharSequence subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
			CharSequence infoText = extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
			
			boolean titleEmpty = TextUtils.isEmpty(title);
			boolean textEmpty = TextUtils.isEmpty(text);
			
			// Example: title "Mail" and text "2 new" give "Mail: 2 new"; with only one of them,
			// that one is used alone.
			if (!titleEmpty && !textEmpty) {
				n.tickerText = title + ": " + text;
			} else if (!textEmpty) {
				n.tickerText = text;
			} else if (!titleEmpty) {
				n.tickerText = title;
			}
		}
		return notification;
	}

	/**
	 * Sizes every ImageView under v to its drawable's intrinsic size times multiplier and centers
	 * it vertically, e.g. 24x16 at 1.5 becomes 36x24. A null drawable or a multiplier of 0 or less
	 * collapses the view to 0x0, which the battery hook uses to hide icons.
	 */
	static void scaleViewImages(View v, float multiplier) {
		if (v == null) {
			return;
		}
		Drawable d;
		ViewGroup.LayoutParams p;
		View viewToUpdate = null;
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				viewToUpdate = vg.getChildAt(i);
				if (viewToUpdate instanceof ViewGroup) {
					scaleViewImages(viewToUpdate, multiplier);
				} else if (viewToUpdate instanceof ImageView) {
					ImageView imageViewToUpdate = (ImageView) viewToUpdate;
					d = imageViewToUpdate.getDrawable();
					p = imageViewToUpdate.getLayoutParams();
					if (d != null && multiplier > 0) {
						int width = d.getIntrinsicWidth();
						int height = d.getIntrinsicHeight();
						p.width = (int) (width * multiplier);
						p.height = (int) (height * multiplier);

						// Only Frame and Linear layout params carry a gravity; other params keep
						// their own placement.
						if (p instanceof FrameLayout.LayoutParams) {
							((FrameLayout.LayoutParams) p).gravity = Gravity.CENTER_VERTICAL;
						} else if (p instanceof LinearLayout.LayoutParams) {
							((LinearLayout.LayoutParams) p).gravity = Gravity.CENTER_VERTICAL;
						}
					} else {
						p.width = 0;
						p.height = 0;
					}
					imageViewToUpdate.setLayoutParams(p);
				}
			}
		} else if (v instanceof ImageView) {
			ImageView imageViewToUpdate = (ImageView) v;
			d = imageViewToUpdate.getDrawable();
			p = imageViewToUpdate.getLayoutParams();
			if (d != null && multiplier > 0) {
				int width = d.getIntrinsicWidth();
				int height = d.getIntrinsicHeight();
				p.width = (int) (width * multiplier);
				p.height = (int) (height * multiplier);

				if (p instanceof FrameLayout.LayoutParams) {
					((FrameLayout.LayoutParams) p).gravity = Gravity.CENTER_VERTICAL;
				} else if (p instanceof LinearLayout.LayoutParams) {
					((LinearLayout.LayoutParams) p).gravity = Gravity.CENTER_VERTICAL;
				}
			} else {
				p.width = 0;
				p.height = 0;
			}
			imageViewToUpdate.setLayoutParams(p);
		}
	}

	private static int moreIconId;
	private static int signalClusterContainerId;

	private static int signalCluster2Id;

	/**
	 * Runs while System UI's resources are initialised, before its layouts inflate, so
	 * replacements made here apply to the first inflation.
	 */
	protected static void initPackageResources(
			final xMIUI.ModPreferences modPreferences, XC_InitPackageResources.InitPackageResourcesParam rparam) {
		XposedBridge.log("xMIUI: ModSystemUI->initResources()");
		modPreferences.reloadPrefs();

		// statusbar search toggle
		showStatusbarSearch = modPreferences.getBoolean("pref_cat_systemui_show_statusbar_search", true);
		XposedBridge.log("  show statusbar search = " + showStatusbarSearch);
		
		try {
			if (!showStatusbarSearch) {
				rparam.res
						.setReplacement("com.android.systemui", "bool",
								"config_show_statusbar_search", false);

			} else {
				rparam.res
						.setReplacement("com.android.systemui", "bool",
								"config_show_statusbar_search", null);
			}
		} catch (Throwable t) {
		}

		if (xMIUI.miuiVersion == 8) {
			// custom notifications panel background
			int notificationListBgId = rparam.res.getIdentifier("notification_list_bg",
					"drawable", "com.android.systemui");
			int togglesBgId = rparam.res.getIdentifier("toggles_bg", "drawable",
					"com.android.systemui");
			int notificationItemBgId = rparam.res.getIdentifier("notification_item_bg",
					"drawable", "com.android.systemui");

			// The loader removes its own replacement while it fetches the stock drawable and puts
			// itself back afterwards; without that, getDrawable would call this loader again.
			XResources.DrawableLoader drawableLoader = new XResources.DrawableLoader() {
				@Override
				public Drawable newDrawable(XResources res, int id)
						throws Throwable {
					if (replaceNotificationPanelBackground && id != 0) {
						res.setReplacement(id, null);
						Drawable drawable = res.getDrawable(id);
						res.setReplacement(id, this);

						if (drawable != null) {
							// MULTIPLY keeps the drawable's shapes and shading while tinting them
							// with the chosen color.
							drawable.setColorFilter(
									notificationPanelBackgroundColor,
									PorterDuff.Mode.MULTIPLY);
							return drawable;
						}
					}
					return null;
				}
			};

			// getIdentifier returns 0 for a missing name, so only drawables that exist on this
			// build are replaced.
			if (notificationListBgId > 0) {
				rparam.res.setReplacement(notificationListBgId, drawableLoader);
			}
			if (togglesBgId > 0) {
				rparam.res.setReplacement(togglesBgId, drawableLoader);
			}
			if (notificationItemBgId > 0) {
				rparam.res.setReplacement(notificationItemBgId, drawableLoader);
			}
		}

		// custom statusbar colors
		customStatusbarColors = modPreferences.getBoolean("pref_cat_systemui_custom_statusbar_colors", false);
		if (customStatusbarColors) {
			lightColor = modPreferences.getInt("pref_cat_systemui_statusbar_light_color", 0xCCFFFFFF);
			darkColor = modPreferences.getInt("pref_cat_systemui_statusbar_dark_color", 0xA6000000);
			rparam.res.setReplacement("com.android.systemui", "color",
					"status_bar_textColor", lightColor);
			rparam.res.setReplacement("com.android.systemui", "color",
					"status_bar_textColor_darkmode", darkColor);

			// Gives the tint color a start value before the first updateDarkMode call.
			currentStatusbarColor = lightColor;
		} else {
			rparam.res.setReplacement("com.android.systemui", "color",
					"status_bar_textColor", null);
			rparam.res.setReplacement("com.android.systemui", "color",
					"status_bar_textColor_darkmode", null);
		}

		// make statusbar transparent
		rparam.res.setReplacement("com.android.systemui", "drawable",
				"status_bar_background", new XResources.DrawableLoader() {
					@Override
					public Drawable newDrawable(XResources resources, int id)
							throws Throwable {
						return new ColorDrawable(0);
					}
				});

		XposedBridge.log("\n");
	}

	private static boolean animationRunning;

	/**
	 * Per-bar containers and views moved around by buildStatusBarLayout and rebuildLayout, indexed
	 * like the other per-bar arrays.
	 */
	private static LinearLayout[] batteryContainers = new LinearLayout[2];
	private static View[] wifiComboViews = new View[2];
	private static View[] wifiApOnViews = new View[2];
	private static TextView[] batteryNumViews = new TextView[2];

	/**
	 * PhoneStatusBar.mStatusBarWindow; showTickerIfAllowed refuses to queue tickers while it has
	 * no window token.
	 */
	private static FrameLayout statusBarWindow;
	
	/**
	 * Takes the stock icons RelativeLayout, clock, notification icon area, signal cluster, battery
	 * pieces, status icons and network speed view out of vg, and rebuilds them into new left,
	 * right and center rows inside a new FrameLayout added back to vg. A missing view throws, and
	 * the error is logged, leaving the bar partly rebuilt.
	 */
	private static void buildStatusBarLayout(ViewGroup vg, int index) {
		try {
			Resources res = appContext.getResources();
			RelativeLayout centerLayout = (RelativeLayout) vg
					.findViewById(iconsId);
			clockViews[index] = (TextView) vg.findViewById(clockId);
			notificationIconAreas[index] = (LinearLayout) vg.findViewById(notificationIconAreaId);

			ViewGroup iconStyleLayout = (ViewGroup) vg.findViewById(statusbarIconId);

			// right
			signalClusterContainers[index] = (LinearLayout) vg
					.findViewById(signalClusterContainerId);
			signalClusters[index] = signalClusterContainers[index]
					.findViewById(signalClusterId);

			// remove existing views from parents
			MiuiUtils.removeFromParent(centerLayout);
			if (signalCluster2Id > 0) {
				signalClusters2[index] = signalClusterContainers[index]
						.findViewById(signalCluster2Id);
			}
			// signalClusters2 is looked up before signalClusterContainers is moved, and is read only
			// when signalCluster2Id is set.
			MiuiUtils.removeFromParent(clockViews[index]);
			MiuiUtils.removeFromParent(notificationIconAreas[index]);
			MiuiUtils.removeFromParent(iconStyleLayout);

			// left
			leftLayouts[index] = new LinearLayout(appContext);
			leftLayouts[index].setOrientation(LinearLayout.HORIZONTAL);
			leftLayouts[index].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			// right
			rightLayouts[index] = new LinearLayout(appContext);
			rightLayouts[index].setOrientation(LinearLayout.HORIZONTAL);
			rightLayouts[index].setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			
			// center
			centerLayouts[index] = new LinearLayout(appContext);
			centerLayouts[index].setOrientation(LinearLayout.HORIZONTAL);
			centerLayouts[index].setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);

			// battery
			batteryContainers[index] = new LinearLayout(appContext);
			batteryContainers[index].setOrientation(LinearLayout.HORIZONTAL);
			batteryContainers[index].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			// The battery container holds, in order, the charging icon, the battery icon and the
			// number; rebuildLayout later moves the number to the front when batteryTextPosition
			// is 0.
			View batteryChargingIcon = iconStyleLayout
					.findViewById(batteryChargingIconId);
			MiuiUtils.removeFromParent(batteryChargingIcon);

			batteryContainers[index].addView(batteryChargingIcon);
			
			batteryIconViews[index] = iconStyleLayout
					.findViewById(batteryId);
			MiuiUtils.removeFromParent(batteryIconViews[index]);
			batteryContainers[index].addView(batteryIconViews[index]);

			batteryNumViews[index] = (TextView) iconStyleLayout
					.findViewById(batteryNumId);
			MiuiUtils.removeFromParent(batteryNumViews[index]);
			batteryContainers[index].addView(batteryNumViews[index]);

			// status icon row
			statusIconRows[index] = new LinearLayout(appContext);
			statusIconRows[index].setOrientation(LinearLayout.HORIZONTAL);
			statusIconRows[index].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			View statusIconsView = iconStyleLayout.findViewById(statusIconsId);
			MiuiUtils.removeFromParent(statusIconsView);

			statusIconRows[index].addView(statusIconsView);

			networkSpeedViews[index] = (TextView) iconStyleLayout
					.findViewById(networkSpeedViewId);
			// The network speed view is detached here but placed only by rebuildLayout, according
			// to networkSpeedPosition.
			MiuiUtils.removeFromParent(networkSpeedViews[index]);

			View extraIconView = iconStyleLayout.findViewById(moreIconId);
			MiuiUtils.removeFromParent(extraIconView);

			statusIconRows[index].addView(extraIconView);

			MiuiUtils
					.removeFromParent(signalClusterContainers[index]);
			// The emptied stock layout is hidden and, further down, removed from vg.
			iconStyleLayout.setVisibility(View.GONE);

			// add views to containers
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			centerLayout.addView(leftLayouts[index], rlp);
			
			RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			centerLayout.addView(rightLayouts[index], rlp2);
			
			RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			rlp3.addRule(RelativeLayout.CENTER_IN_PARENT);
			centerLayout.addView(centerLayouts[index], rlp3);

			leftLayouts[index].addView(clockViews[index]);
			leftLayouts[index].addView(notificationIconAreas[index]);
			rightLayouts[index].addView(statusIconRows[index]);
			rightLayouts[index].addView(signalClusterContainers[index]);
			rightLayouts[index].addView(batteryContainers[index]);
			
			// The signal cluster container is now inside the right row, but the cluster view still
			// sits inside it, so the wifi views can be pulled out of it.
			ViewGroup iconGroup = (ViewGroup) signalClusterContainers[index]
					.findViewById(signalClusterId);

			wifiComboViews[index] = iconGroup
					.findViewById(wifiComboId);
			MiuiUtils.removeFromParent(wifiComboViews[index]);

			wifiApOnViews[index] = iconGroup
					.findViewById(wifiApOnId);
			MiuiUtils.removeFromParent(wifiApOnViews[index]);

			// Both views are inserted at position 0, so wifiComboViews ends up first, then
			// wifiApOnViews, ahead of the existing children.
			signalClusterContainers[index].addView(wifiApOnViews[index], 0);
			signalClusterContainers[index].addView(wifiComboViews[index], 0);
			signalClusterContainers[index].setGravity(Gravity.CENTER_VERTICAL);

			// The new frame is added to vg after the stock layout is removed, so it fills the bar.
			statusBarFrames[index] = new FrameLayout(appContext);
			MiuiUtils.removeFromParent(iconStyleLayout);
			statusBarFrames[index].addView(centerLayout,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			vg.addView(statusBarFrames[index],
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// Only the normal bar gets the ticker overlay and controller; the expanded bar has no
			// ticker.
			if (index == 0) {
				LinearLayout overlay = new LinearLayout(appContext);
				overlay.setOrientation(LinearLayout.HORIZONTAL);
				overlay.setAnimationCacheEnabled(false);
				overlay.setPadding(MiuiUtils.dpToPx(res, 6), 0,
						MiuiUtils.dpToPx(res, 6), 0);
				overlay.setGravity(Gravity.CENTER_VERTICAL);
				ImageSwitcher is = new ImageSwitcher(appContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						notificationIconSize, notificationIconSize);
				params.rightMargin = MiuiUtils.dpToPx(res, 4);

				// ImageSwitcher needs exactly two children to animate between icons.
				ImageView iv1 = (ImageView) animatedImageViewConstructor
						.newInstance(appContext);
				iv1.setScaleType(ImageView.ScaleType.FIT_CENTER);
				is.addView(iv1, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

				ImageView iv2 = (ImageView) animatedImageViewConstructor
						.newInstance(appContext);
				iv2.setScaleType(ImageView.ScaleType.FIT_CENTER);
				is.addView(iv2, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

				overlay.addView(is, params);

				SizeAwareTextSwitcher tickerText;
				tickerText = new SizeAwareTextSwitcher(appContext);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				// Single-line views, because the controller feeds one laid-out line at a time.
				TextView tv1 = new TextView(appContext);
				tv1.setSingleLine();
				tickerText.addView(tv1, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				TextView tv2 = new TextView(appContext);
				tv2.setSingleLine();
				tickerText.addView(tv2, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				
				overlay.addView(tickerText, lp);
				// Hidden at first; AnimatedTicker.animateIn makes it visible when the first notice
				// arrives.
				overlay.setVisibility(View.GONE);
				vg.addView(overlay, RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				overlayView = overlay;

				// Must be set before AnimatedTicker is built, because the TickerController
				// constructor sets animations on these switchers and reads their paint.
				tickerIconSwitcher = is;
				tickerTextSwitcher = tickerText;
				controller = new AnimatedTicker(appContext, vg);
			}
		} catch (Throwable t) {

			XposedBridge.log(t);
		}
	}
	
	/**
	 * Scales the drawable so its height fits notificationIconSize, then by statusIconsDimensMult percent.
	 * Example: 48x48, notificationIconSize 24 and 125 give 0.5 × 1.25 = 0.625, so 30x30. Setting both min
	 * and max pins the view to that size. A null drawable leaves the view unchanged.
	 */
	private static void scaleImageToFit(ImageView displayImage) {
		Drawable d = displayImage.getDrawable();
		if (d == null) {
			XposedBridge.log("\n");
			return;
		}

		// The drawable is scaled by height only; the width follows the same factor, so the aspect
		// ratio is kept.
		float multiplier = ((float) notificationIconSize) / d.getIntrinsicHeight();
		float finalMultiplier = (statusIconsDimensMult / ((float) 100))
				* multiplier;
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		int finalW = (int) (w * finalMultiplier);
		int finalH = (int) (h * finalMultiplier);
		displayImage.setMaxWidth(finalW);
		displayImage.setMaxHeight(finalH);
		displayImage.setMinimumWidth(finalW);
		displayImage.setMinimumHeight(finalH);
		displayImage.setAdjustViewBounds(true);
		ViewGroup.LayoutParams p = displayImage.getLayoutParams();
		p.width = finalW;
		p.height = finalH;

		if (p instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) p).gravity = Gravity.CENTER_VERTICAL;
		} else if (p instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) p).gravity = Gravity.CENTER_VERTICAL;
		}
		displayImage.setLayoutParams(p);
	}

	/**
	 * status_bar_icon_padding in pixels; each notification icon slot is the scaled icon plus this
	 * padding on both sides.
	 */
	private static int iconPadding;
	/**
	 * Set by the network speed update hook when fewer than 100 bytes per second moved during the
	 * last interval.
	 */
	private static boolean networkSpeedZero;
	/**
	 * Framework animation ids from the android package, used by the ticker switchers and by
	 * AnimatedTicker.
	 */
	private static int pushUpInAnim;
	private static int pushUpOutAnim;
	private static int pushDownInAnim;
	/**
	 * The most recently constructed WeatherView; its content observer and click listeners reach it
	 * through this field.
	 */
	private static ViewGroup weatherView;
	private static int temperatureId;
	private static int weatherDescriptionId;
	/**
	 * Whether either weather app can be launched, checked again each time a WeatherView is built
	 * or attached.
	 */
	private static boolean miWeatherInstalled;
	private static boolean weatherInstalled;
	/**
	 * Full-screen OpaqueView window whose alpha follows the panel background while blur is
	 * enabled.
	 */
	private static View blurView;
	/**
	 * NotificationPanelView.mHeader, whose expand-toggles button gets its row height set when the
	 * toggle list has one row.
	 */
	private static Object notificationPanelHeader;
	private static int pushDownOutAnim;
	private static int fadeInAnim;
	private static Object signalClusterView2;
	/**
	 * Set when the stock receiver gets the refresh-notification action; the next updateAppMessage
	 * call then passes through unchanged and clears the flag.
	 */
	private static boolean refreshNotificationPending;
	/**
	 * Minimum fling speed in pixels per second; a slower release ends a row resize instead of
	 * animating it.
	 */
	private static int minFlingVelocity;
	/**
	 * notification_row_min_height in pixels, or 0 when the dimen is missing; shouldResize treats
	 * it as the collapsed height.
	 */
	private static int notificationRowMinHeight;
	/**
	 * The row under the last ACTION_DOWN if it was eligible for resizing, else null; while set,
	 * the row container flag hook forces its argument to false.
	 */
	private static View touchedRow;
	/**
	 * Captured after resizeHelperInitMethod runs; resizing and animateToggle do nothing while it
	 * is null.
	 */
	private static Object rowResizeHelper;
	/**
	 * True once a height change has been started on rowResizeHelper for the touched row.
	 */
	private static boolean rowResizing;
	/**
	 * While true, the resetTracking hooks skip the panel's reset, so a touch on a row does not
	 * reset panel tracking.
	 */
	private static boolean suppressTrackingReset;
	/**
	 * Row height when the drag started; the new height is this minus the vertical finger offset.
	 */
	private static float rowStartHeight;
	/**
	 * True from ACTION_DOWN on an eligible row until the finger moves past touchSlop; on release a
	 * pending tap is replayed to the row as a click.
	 */
	private static boolean rowTapPending;
	/**
	 * com.android.systemui.statusbar.NotificationData, whose static methods are reached by name
	 * for the eligibility and row checks.
	 */
	private static Class<?> notificationDataClass;
	private static View statusBarView;
	/**
	 * Reflection names for the row-resize gesture hooks; they stay null until initStrings sets
	 * them.
	 */
	private static String panelClassName;
	private static String expandHelperField;
	/**
	 * Images for the digits 0 to 9, indexed by digit value, plus the separator dot, all loaded
	 * from the module's resources.
	 */
	private static Drawable[] digitDrawables;
	private static Drawable dotDrawable;
	/**
	 * Header clock made of five ImageViews: hour tens, hour units, dot, minute tens, minute units.
	 */
	private static LinearLayout clockLayout;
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
	/**
	 * Forces the carrier label of the expanded bar's signal clusters on or off in the
	 * updateLabelVisible hook.
	 */
	private static boolean showExpandedStatusbarCarrier;
	private static View[] signalCluster2Containers = new View[2];

	/**
	 * Reads preferences, calls initStrings, then installs the hooks. Each hook group sits in its
	 * own try block, so a class or method missing on one build loses only that feature; the
	 * findClass calls above the first try are not guarded and abort the whole method.
	 */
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
		// The results are not kept; these calls throw only if the named class is missing.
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
		// Integer.valueOf throws NumberFormatException for a stored value that is not a number,
		// which would end initHooks here.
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
		// Stored in tenths of an sp, e.g. 110 becomes 11.0.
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
		// The power is clamped to 0..200 before it becomes the alpha byte. Example: power 255 and
		// color 0x123456 give 0xC8123456.
		if (alpha < 0) {
			alpha = 0;
		}
		dimLayerColor = (alpha > 200 ? 200 : alpha) << 24 | color & 0xffffff;
		clockPosition = Integer.valueOf(prefs.getString("pref_cat_systemui_statusbar_clock_pos", "0"));
		// Positions outside 0..2 fall back to each setting's default, so rebuildLayout always
		// finds a row.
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
		// Seconds to milliseconds, divided into 20 steps, e.g. 15 gives 750.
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
		// Badge fixing needs both the launcher tweaks switch and the badge preference.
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

		// Must run before the gesture, floating-notification and static-list hooks below, which
		// look classes, fields and methods up by these names.
		initStrings();

		// создание статус-бара
		try {
			// Setting statusBar and appContext before the stock body lets code reached during it
			// use them; everything that needs the finished views waits for the after hook.
			findAndHookMethod(classStatusBarPhone, "makeStatusBarView", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					statusBar = param.thisObject;
					appContext = (Context) getObjectField(param.thisObject, "mContext");
				}

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					// The after hook runs once the stock views exist, so controllers, handler and
					// window manager can be read from PhoneStatusBar.
					batteryController = getObjectField(param.thisObject, "mBatteryController");
					handler = (Handler) getObjectField(param.thisObject, "mHandler");
					powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
					windowManager = (WindowManager) getObjectField(param.thisObject, "mWindowManager");
					// The display size is read once here; updateDimLayer swaps it for landscape.
					windowManager.getDefaultDisplay().getSize(screenSize);

					// Clears the flag that the IMPORT_PREFERENCES action sets.
					MiuiUtils.setSystemProperty("xmiui.import_preferences", "0");

					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
					intentFilter.addAction("software.fensario.xmiui.MOD_CONTACTS_APPLY");
					intentFilter.addAction("software.fensario.xmiui.MOD_LAUNCHER_APPLY");
					// settings come from the settings app alone; badges and the rest from other apps
					appContext.registerReceiver(settingsReceiver, intentFilter, ModConstants.applyPermission, null);
					intentFilter = new IntentFilter();
					intentFilter.addAction("software.fensario.xmiui.MOD_LAUNCHER_UPDATE_LAST_TOUCH_X");
					intentFilter.addAction("software.fensario.xmiui.MOD_SYSTEMUI_REMOVE_NOTIFICATION");
					intentFilter.addAction("software.fensario.xmiui.IMPORT_PREFERENCES");
					intentFilter.addAction("software.fensario.xmiui.LAUNCHER_START");
					intentFilter.addAction("com.sonyericsson.home.action.UPDATE_BADGE");
					intentFilter.addAction("android.intent.action.BADGE_COUNT_UPDATE");
					intentFilter.addAction("dump_status_bar_view");
					// Screen on and off broadcasts are delivered only to receivers registered in
					// code; they pause and restart the per-second clock.
					intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
					intentFilter.addAction(Intent.ACTION_SCREEN_ON);
					appContext.registerReceiver(settingsReceiver, intentFilter);

					dimLayerView = new View(appContext);
					// Re-runs updateDimLayer when the view's right or bottom edge moves, e.g.
					// after rotation changes its size.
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

					// appContext, screenSize and dimLayerView are ready now, so the dim window can
					// be shown at startup.
					updateDimLayer();
					Resources resources = appContext.getResources();

					// A fully qualified name needs no type or package arguments.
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

					// Reads the colors from resources, which initPackageResources may have
					// replaced with the custom ones; this overrides the preference values loaded
					// in initHooks.
					lightColor = resources.getColor(lightColorResourceId);
					darkColor = resources.getColor(darkColorResourceId);

					currentStatusbarColor = lightColor;

					statusBarWindow = (FrameLayout) getObjectField(param.thisObject, "mStatusBarWindow");
					simpleStatusBar = (FrameLayout) getObjectField(param.thisObject, "mSimpleStatusbar");
					expandedSimpleStatusBar = (FrameLayout) getObjectField(param.thisObject, "mExpandedSimpleStatusbar");
					statusBarView = (ViewGroup) getObjectField(param.thisObject, "mStatusBarView");
					// The expanded bar's signal cluster views are kept for the label hook, which
					// compares by identity.
					signalClusterView = getObjectField(expandedSimpleStatusBar, "mSignalClusterView");
					signalClusterView2 = getObjectField(expandedSimpleStatusBar, "mSignalClusterView2");

					setBooleanField(statusBar, "sShowCarrierUnderKeyguard", showKeyguardStatusbarCarrier);

					int iconSizeResId = resources.getIdentifier("status_bar_notification_icon_size", "dimen", "com.android.systemui");
					int iconPaddingResId = resources.getIdentifier("status_bar_icon_padding", "dimen", "com.android.systemui");
					// Icon size and padding in pixels; every notification icon size computation
					// scales from these two.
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
								// MIUI 8 only: builds the image-digit clock in the panel header
								// next to the weather view.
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
								// The tap opens the clock app and then collapses the panel;
								// startActivityAsUser is tried by reflection first, and plain
								// startActivity is the fallback.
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

								// Five slots, all showing 0 until updateHeaderClock draws the real
								// time; slot 2 holds the dot.
								LinearLayout.LayoutParams digitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								ImageView digitView = new ImageView(appContext);
								digitView.setImageDrawable(digitDrawables[0]);
								clockLayout.addView(digitView, digitParams);

								digitView = new ImageView(appContext);
								digitView.setImageDrawable(digitDrawables[0]);
								clockLayout.addView(digitView, digitParams);

								digitView = new ImageView(appContext);
								digitView.setImageDrawable(dotDrawable);
								clockLayout.addView(digitView, digitParams);

								digitView = new ImageView(appContext);
								digitView.setImageDrawable(digitDrawables[0]);
								clockLayout.addView(digitView, digitParams);

								digitView = new ImageView(appContext);
								digitView.setImageDrawable(digitDrawables[0]);
								clockLayout.addView(digitView, digitParams);

								FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(MiuiUtils.dpToPx(resources, 92.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
								clockParams.gravity = Gravity.RIGHT | Gravity.TOP;
								// The clock sits 4 dp from the top when the search bar is shown
								// and 8 dp otherwise.
								if (showSearch) {
									clockParams.topMargin = MiuiUtils.dpToPx(resources, 4.0f);
								} else {
									clockParams.topMargin = MiuiUtils.dpToPx(resources, 8.0f);
								}
								clockParams.rightMargin = MiuiUtils.dpToPx(resources, 8.0f);
								weatherViewParentLayout.addView(clockLayout, clockParams);

								updateHeaderClock();
							} catch (Throwable t0) {
								XposedBridge.log(t0);
							}
						}

						// Hooks the stock receiver's class to notice the refresh-notification
						// action before System UI handles it.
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

					// The layouts must exist before refreshViews, which reads the per-bar arrays
					// they fill.
					buildStatusBarLayouts();

					refreshViews();
					// Handy mode size is stored in tenths, so 45 becomes 4.5.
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
					// A missing dimen leaves the height at 0.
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
			// Keeps appNotificationPanel current, because System UI can replace the panel.
			findAndHookMethod(classStatusBarPhone, "updateAppNotificationPanel", new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					appNotificationPanel = getObjectField(param.thisObject, "mAppNotificationPanel");
				}
			});

			// After a notification reaches the app panel, a ticker is shown when tickers are on
			// and either keyguard tickers are allowed or System UI is not under the keyguard.
			findAndHookMethod(classAppNotificationPanel, "addNotification", classNotificationDataEntry, String.class, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (showNotificationTickers) {
						boolean underKeyguard = (Boolean) callMethod(statusBar, "isUnderKeyguard");
						if (showTickersOnKeyguard || !underKeyguard) {
							showTickerIfAllowed(extractNotification(param.args[0]), true);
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
							showTickerIfAllowed(extractNotification(param.args[1]), true);
						}
					}
				}
			});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}

		// иконки нотификаций
		try {
			// Shared by the three getRowIcon overloads. args[1] is either a Notification, with the
			// package name in args[2], or a StatusBarNotification that carries both.
			XC_MethodHook rowIconHook = new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					// Styles 0 and 3 keep the stock small icon here.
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
								// The app's own drawable is loaded from its resources and mutated,
								// so later color filters do not change the copy other views share;
								// setResult skips the stock method.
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

				// Kept in the hook object so afterHookedMethod can reach the icon view found in
				// beforeHookedMethod.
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
									// Style 3 shows a blurred version of the large icon, the other
									// non-zero styles the large icon itself; setResult skips the
									// stock method.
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
								// The colored-pixel check is cached on the drawable as an extra
								// field, so each drawable is scanned once.
								Object isColored = getAdditionalInstanceField(drawable, "isColored");
								if (isColored == null) {
									isColored = MiuiUtils.hasColorPixels(drawable);
									setAdditionalInstanceField(drawable, "isColored", isColored);
								}

								// Only monochrome icons are tinted; colored ones are left as they
								// are.
								if (!(Boolean) isColored) {
									iconView.setColorFilter(darkColor, PorterDuff.Mode.MULTIPLY);
								}
							} else {
								iconView.setColorFilter(null);
							}
						}

						// Tinting and text size changes are applied after the stock method, so
						// they override the colors and sizes it set.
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
			// Runs before the stock update: records dark mode, picks the text color, paints or
			// clears the shaded background, and tints monochrome notification icons and the
			// ticker.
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

					// The ticker is tinted with the same color as the bar, so its text and icon
					// match the bar.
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

				// After the stock update, the battery views are refreshed so the outline color
				// follows the new mode.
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
			// Re-tints the signal cluster and battery icon after their own dark mode updates;
			// tintIcons clears the filter when custom icon colors are off.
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
					// With custom icon colors, the requested id is returned as is (0 for null) and
					// the stock lookup is skipped, so the tint alone decides the icon color.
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
			// Tints monochrome icons and resizes every slot. Example: 125%, a 40 px icon size and
			// 2 px padding give icons 50 px high in slots 54 px wide.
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
					// The slot width includes the padding on both sides; the height is the icon
					// alone.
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
					// args[2] is the index at which the new icon was inserted into mStatusIcons.
					View iconView = ((LinearLayout) getObjectField(param.thisObject, "mStatusIcons")).getChildAt((Integer) param.args[2]);

					scaleImagesToFit(iconView);
					tintIcons(iconView, (Boolean) callMethod(param.thisObject, "isDarkMode"));
				}
			});

			findAndHookMethod(classStatusBarPhone, "addIcon", String.class, int.class, int.class, classExpandedIcon, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					String slot = (String) param.args[0];
					// The system's visible flag is recorded before the override, so
					// updateStatusIcons can restore it later.
					boolean visible = getBooleanField(param.args[3], "visible");
					statusIconStates.put(slot, visible);

					// A slot the user hid is added as invisible; slots set to true or missing from
					// the map keep the system's flag.
					if (statusIconsVisibilityEnabled) {
						Boolean isIconVisible = statusIconVisibility.get(slot);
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
					// args[4] is the icon after the update, so its flag is the current one.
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

					// Hidden slots stay GONE on every update; slots set to true follow the
					// system's flag.
					if (statusIconsVisibilityEnabled) {
						Boolean isIconVisible = statusIconVisibility.get(slot);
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
						// The width is the child count times the slot width, e.g. 3 icons in 54 px
						// slots measure 162 px.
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
						// With the cap on, 7 icons and a cap of 4 measure as 4 slots.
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
							// Alpha is left alone while the screen is still shifted vertically, so
							// the entrance animation from the show hook keeps control of it.
							if (view.getTranslationY() == 0.0f) {
								view.setAlpha(resultAlpha);
							}

							view.setRotationY(recentsAnimationAngle * offset);
							float abs = Math.abs(offset);
							view.setScaleX(1.5f - abs * 0.6f);
							view.setScaleY(1.5f - abs * 0.6f);

							// The stock transformation is skipped, so only the values set here
							// apply.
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
							// Screens start 300 dp below, fade and slide in, each starting 150 ms
							// plus 50 ms per index later.
							float translation = 300.0f * Resources.getSystem().getDisplayMetrics().density;

							LinearInterpolator interpolator = new LinearInterpolator();
							int screenCount = (Integer) callMethod(param.thisObject, "getScreenCount");
							for (int screenId = 0; screenId < screenCount; screenId++) {
								final View view = (View) callMethod(param.thisObject, "getScreen", new Object[] { Integer.valueOf(screenId) });
								if (lockTipsSupported) {
									try {
										callMethod(view, "setIsShowLockUnlockTips", new Object[] { Boolean.valueOf(false) });
									} catch (Throwable t) {
										// Once the tips call fails, it is not tried again on later
										// screens, and the end action does not restore it.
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

								// The first screen fades to full alpha, the others to 0.2,
								// matching the alpha the transform hook gives off-center screens.
								ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, screenId == 0 ? new float[] { 1.0f } : new float[] { 0.2f });
								animator.setInterpolator(interpolator);
								animator.setStartDelay(screenId * 50 + 150);
								animator.start();
							}

							// The stock show method is skipped entirely while the animation is
							// enabled.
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
					// Only while the panel is expanded; the expand helper click expands the row,
					// and true is returned in place of the stock result.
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
						// Forces the expand argument to true.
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
						// After the views are added, the entry is looked up by key, marked
						// user-expanded and expanded.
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
					// Under the keyguard the clock is shown when keyguardShowClock is on;
					// otherwise, when hiding is not allowed, it is shown exactly when not under
					// the keyguard. Both cases skip the stock method.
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
					// The stock 3 by 3 grid needs no changes.
					if (togglesPanelRows == 3 && togglesPanelColumns == 3) {
						return;
					}

					LinearLayout layout = (LinearLayout) param.args[1];

					toggleColumns = (Integer) param.args[2];
					int cellHeight = (Integer) param.args[3];
					((Integer) param.args[4]).intValue();
					int paddingBottom = layout.getPaddingBottom();

					if (toggleColumns == 3) {
						// Example: cell height 100, paddingBottom 30 and 4 rows give padding 22
						// and a cell height of (30 + 300 - 22) / 4 = 77.
						int defaultMaxRowHeight = cellHeight * toggleColumns;
						int padding = toggleColumns * paddingBottom / togglesPanelRows;

						param.args[2] = togglesPanelColumns;
						param.args[3] = (paddingBottom + defaultMaxRowHeight - padding) / togglesPanelRows;

						layout.setPadding(0, 0, 0, padding);
					}
				}

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					// With a non-stock column count, the minimum widths of the toggle cells are
					// cleared so narrower cells fit.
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
					// Portrait only: the column argument is replaced, and the old count is kept
					// for scaling the cells afterwards.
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
									// Widths and weights are scaled by the old over the new column
									// count, e.g. 240 px at 3 columns becomes 180 px at 4.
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
						// Sets the portrait row count before the stock code computes the item
						// height.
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
									// Portrait only: the column count is replaced and the two size
									// arguments scaled, e.g. 200 at 4 columns becomes 160 at 5.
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
									// With one toggle row, the expand button's row height percent
									// is set to 100.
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
										// Returning null skips the stock state change while the
										// single-row height is applied.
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
			// The stock detach code is skipped, so rebuildLayout can remove and re-add the signal
			// cluster views without running it.
			findAndHookMethod(classSignalClusterView, "onDetachedFromWindow", new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					param.setResult(null);
				}
			});

			findAndHookMethod(classSignalClusterView, "setVisible", boolean.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					// Mode 1 keeps the second clusters hidden and mode 2 the first, whatever the
					// stock code asks for.
					if (signalClusterShowMode == 1 && (param.thisObject == signalClusters2[0] || param.thisObject == signalClusters2[1])) {
						param.args[0] = false;
					} else if (signalClusterShowMode == 2 && (param.thisObject == signalClusters[0] || param.thisObject == signalClusters[1])) {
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
					// Images in the cluster and in both rebuilt containers are scaled before the
					// stock apply runs.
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
					// The data activity arrows are hidden after the stock apply, which may have
					// shown them.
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
					// Replaces the battery number with an OutlineTextView that copies typeface,
					// colors, size and id, at the same index and params, so lookups by id find the
					// new view.
					TextView batteryNum = (TextView) getObjectField(param.thisObject, "mBatteryNum");

					Context context = batteryNum.getContext();
					OutlineTextView outlineView = new OutlineTextView(context);
					batteryStrokeWidth = MiuiUtils.dpToPx(context, 1.0f);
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

					// The field is updated too, so the stock code writes the level into the new
					// view.
					setObjectField(param.thisObject, "mBatteryNum", outlineView);
				}
			});

			final Class<?> classBatteryController = findClass("com.android.systemui.statusbar.policy.BatteryController", lpparam.classLoader);
			final Class<?> classBatteryIndicator = findClass("com.android.systemui.statusbar.phone.BatteryIndicator", lpparam.classLoader);

			findAndHookMethod(classBatteryController, "updateViews", new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					try {
						// Battery style 2 collapses every icon except the BatteryIndicator class
						// to 0x0; other styles scale them by batteryDimensMult.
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

						// With the number over the icon, the label gets the icon's width and a
						// negative margin of that width, e.g. 40 px wide with leftMargin -40, or
						// rightMargin in right-to-left layouts.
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

									// The outline uses the color opposite to the text, so the
									// number stays readable over the icon.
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

								// With the icon hidden, a left margin of iconPadding keeps the
								// number off the previous item.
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

					// Style 1 with the sign hidden shows the bare level, and the stock label
					// update is skipped.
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
					// The interval is written into the view before every update, so a change takes
					// effect on the next one.
					setIntField(param.thisObject, "mNetworkUpdateInterval", networkSpeedUpdateInterval);

					if (hideNetworkSpeedWhenZero) {
						long totalBytes = getLongField(param.thisObject, "mTotalBytes");
						// Example: with a 4000 ms interval, 300 bytes give 75 bytes per second,
						// which is under 100, so the view hides.
						if (((Long) callMethod(param.thisObject, "getTotalByte") - totalBytes) * 1000L / networkSpeedUpdateInterval < 100L) {
							networkSpeedZero = true;
						} else {
							networkSpeedZero = false;
						}
					}
				}
			};

			// Builds differ in the update method's name; the async one is tried first.
			try {
				findAndHookMethod(classNetworkSpeedView, "updateNetworkSpeedAsync", updateSpeedHook);
			} catch (Throwable t) {
				findAndHookMethod(classNetworkSpeedView, "updateNetworkSpeed", updateSpeedHook);
			}

			findAndHookMethod(classNetworkSpeedView, "onAttachedToWindow", new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					TextView speedView = (TextView) param.thisObject;
					// Omni mode shows two lines at half size, e.g. 11 sp becomes 5.5 sp, with
					// slightly tighter line spacing.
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
					// The stock onTextChanged is skipped in omni mode.
					if (omniNetworkSpeed) {
						param.setResult(0);
					}
				}
			});

			findAndHookMethod(classNetworkSpeedView, "setTextToViewList", CharSequence.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					// Zero speed, a disabled view, no network or a keyguard hide request all hide
					// the views and skip the stock text update.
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
						// Omni mode substitutes the combined text; a null result, returned within
						// 100 ms of the last call, skips the update and keeps the previous text.
						CharSequence speedText = NetworkSpeedText.getSpeedText(3);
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
					// Keeps the views hidden while the speed counts as zero, whatever the stock
					// code asks for.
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
					// Skipped while the toggles are shown as a list; otherwise modes 1 and 2 pick
					// a fixed tab and the other modes split the bar in half.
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
								// Without a touch event or a known launcher x position, the stock
								// method runs unchanged.
								if (lastTouchX < 0) {
									return;
								}
								x = lastTouchX;
							}

							if (x <= statusBarWidth / 2) {
								// Example: on a bar 1080 px wide, x 300 is in the left half, so
								// mode 3 opens tab 1 and other modes tab 0.
								tab = (smartNotificationPanelMode == 3) ? 1 : 0;
							} else {
								tab = (smartNotificationPanelMode == 3) ? 0 : 1;
							}
						}

						Object panel = null;

						try {
							// Builds name the panel field differently, so mNotificationPanel is
							// tried first and mTrackingView after it.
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

			// Wakes the screen only when the sensor reports nothing near, then unregisters and
			// clears proximitySensor, so one reading ends the check.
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
						// Replaces the icon with the app icon, the title with the app label and
						// the content with a module string; empty title or content are left empty.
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

						// The wake-up check below runs only with a non-default lock screen theme,
						// the wakeup setting equal to 1, the screen off and no check already
						// pending.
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
						// MIUI 8 only: clears the stock backgrounds, so the drawables replaced in
						// initPackageResources and the chosen color show.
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
					// The header clock is refreshed on every stock clock tick while it is visible.
					if (clockLayout != null && clockLayout.getVisibility() == View.VISIBLE) {
						updateHeaderClock();
					}

					// Only the two bar clocks get the custom pattern; true replaces the stock
					// result and skips its formatting.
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

					// Reposts itself while the screen is on and the pattern has seconds; otherwise
					// it clears clockTickScheduled so the screen-on handler can start it again.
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
							// The blur window is added once, hidden and fully transparent; the
							// panel height hooks reveal it.
							if (blurView == null) {
								blurView = new OpaqueView(appContext);
								statusBarWindow.setBackgroundColor(0);

								blurView.setBackgroundColor(blurShadeColor);

								WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 2017, 16777484, PixelFormat.TRANSLUCENT);
								layoutParams.gravity = Gravity.FILL;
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
						// With blur on, the stock expanded background is hidden and the blur
						// window takes its place.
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

							// The stock background's alpha drives the blur: 0 hides it, and
							// otherwise min(alpha, 1) times the power percentage is used, e.g. 0.5
							// at 50% gives 0.25.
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

						// With external weather selected, a change in either provider's data makes
						// the view query again.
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
								// Taps on the date view open the calendar; taps on the other views
								// open whichever weather app is installed, the first one
								// preferred.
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
						// The cursor handed to the stock method is replaced by a MatrixCursor with
						// the stock column names, filled from the first provider that returns
						// rows; both the provider cursor and the stock one are closed.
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
						// Mode 2 hides temperature and description after every refresh.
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
					// A call caused by the refresh action passes through unchanged. Otherwise
					// packages not allowed to show messages get 0, and with fixBadges the last
					// broadcast count replaces the stock one.
					if (refreshNotificationPending) {
						refreshNotificationPending = false;
					} else if (NotificationFilterHelper.isAllowed(appContext, (String) param.args[0], "_message")) {
						if (fixBadges) {
							String postPkg = (String) param.args[0];
							Integer count = badgeCounts.get(postPkg);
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

							// A notification number becomes the MIUI message count. Without one,
							// the count is parsed from a setText action on android:id/info, e.g.
							// "5" gives 5; text that is not a number is ignored.
							if (notification.number > 0) {
								extraNotification.setMessageCount(notification.number);
								notification.number = 0; // the count now shows as the message count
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

			// Each of these hooks skips the stock method while its switch is on.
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
					// Captures MIUI's own low and critical levels once PowerUI has started, so
					// they can be restored later.
					int[] levels = (int[]) getObjectField(param.thisObject, "mLowBatteryReminderLevels");
					defaultBatteryLevels[0] = levels[0];
					defaultBatteryLevels[1] = levels[1];
				}
			});

			findAndHookMethod(classPowerUI, "findBatteryLevelBucket", int.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					// The levels array is rewritten before every bucket lookup, so setting changes
					// apply on the next battery update.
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

			// Runs after the panel's own touch handler. On ACTION_DOWN it decides whether the
			// touched row may be resized; while such a row is held, a move asks the parent not to
			// intercept and reports the event handled.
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
								// A touch on an eligible row blocks the panel's tracking reset and
								// starts a possible tap.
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

			// Runs after the panel's intercept handler, and decides on each move whether the drag
			// resizes the touched row or goes to the panel. dragging belongs to the hook object
			// and survives between events.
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
								// The fling speed uses the panel's own maximum velocity times its
								// fling scale, in pixels per second.
								velocityTracker.computeCurrentVelocity(1000,
										getIntField(param.thisObject, maxVelocityField) * getFloatField(param.thisObject, flingScaleField));

								if (touchedRow != null) {
									float xVelocity = velocityTracker.getXVelocity();
									float yVelocity = velocityTracker.getYVelocity();
									float xAbs = Math.abs(xVelocity);
									float yAbs = Math.abs(yVelocity);

									// A mainly vertical fling at or above minFlingVelocity tries
									// animateToggle; when no fling qualifies or the animation does
									// not start, the manual resize is ended instead.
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

										// The tap is replayed as a down 50 ms in the past and an
										// up now, at the position relative to the row.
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
							// Offsets are positive when the finger moved left or up from where it
							// went down.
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

								// A drag along the panel's axis past the panel's own slop hands
								// the gesture to the panel's tracking and drops the row.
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
										// The direction decides expand or collapse: a finger
										// moving down means expand.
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
											// A direction in which the row cannot resize gives the
											// gesture back to the list and drops the row.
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

												// The new height is the start height minus dy,
												// clamped by the helper, e.g. 200 px dragged down 60
												// px gives 260 px.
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

			// Skips the panel's tracking reset while a row touch is being handled.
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

			// While a row is held, a true argument is turned into false.
			findAndHookMethod(classRowContainer, rowContainerFlagMethod, boolean.class, new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (touchedRow != null && (Boolean) param.args[0]) {
						param.args[0] = false;
					}
				}
			});

			// Replaced entirely by the static NotificationData method with the same two arguments.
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
					// Only in-call notifications are affected: mode 2 refuses to float them, and
					// mode 1 floats them with Integer.MAX_VALUE as float time unless one of the
					// block checks says otherwise.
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
					// Replaces the stock method: the bars are rebuilt and the stock body is
					// skipped.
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

						// The Screenshots folder under the public Pictures directory is created if
						// it does not exist yet.
						File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
						if (!folder.exists()) {
							folder.mkdirs();
						}

						String imageFilePath = String.format("", folder, imageFileName);
						String tempImageFilePath = String.format("", folder, "." + imageFileName);

						// Each field is set in its own try, so a build lacking one still gets the
						// other.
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

    private static boolean extraOptionEnabled;
    private static boolean hooksEnabled;
    private static int statusBarMode;
    private static int statusBarStyle;
    private static float firstOffset;
    private static float secondOffset;

    // Expand/collapse animation state, resolved by reflection.
    private static String fieldName;
    private static String staticMethodName;

    /**
     * Empties the three rows, then places every item in a fixed order. Items for the left and
     * center rows are appended, while items for the right row are inserted at index 0. Example:
     * everything at 2 gives, from left, notification icons, network speed, status icons, signal
     * cluster, battery, clock.
     */
    private static void rebuildLayout(int idx) {
        try {
            leftLayouts[idx].removeAllViews();
            rightLayouts[idx].removeAllViews();
            centerLayouts[idx].removeAllViews();
            MiuiUtils.removeFromParent(wifiComboViews[idx]);
            MiuiUtils.removeFromParent(wifiApOnViews[idx]);
            // The wifi views are appended at the end of the signal container when on the right,
            // and inserted at its front otherwise, wifi combo first.
            if (rightWifiIcon) {
                signalClusterContainers[idx].addView(wifiApOnViews[idx]);
                signalClusterContainers[idx].addView(wifiComboViews[idx]);
            } else {
                signalClusterContainers[idx].addView(wifiApOnViews[idx], 0);
                signalClusterContainers[idx].addView(wifiComboViews[idx], 0);
            }
            // Re-position the battery number view within its layout.
            View batteryNumView = batteryContainers[idx].findViewById(batteryNumId);
            MiuiUtils.removeFromParent(batteryNumView);
            // Position 0 puts the number in front of the icon; any other value puts it after.
            if (batteryTextPosition == 0) {
                batteryContainers[idx].addView(batteryNumView, 0);
            } else {
                batteryContainers[idx].addView(batteryNumView);
            }
            if (batteryHidden) {
                batteryIconViews[idx].setVisibility(View.GONE);
            } else {
                batteryIconViews[idx].setVisibility(View.VISIBLE);
            }
            MiuiUtils.removeFromParent(clockViews[idx]);
            if (clockPosition == 0) {
                leftLayouts[idx].addView(clockViews[idx]);
            } else if (clockPosition == 1) {
                centerLayouts[idx].addView(clockViews[idx]);
            } else if (clockPosition == 2) {
                rightLayouts[idx].addView(clockViews[idx]);
            }
            if (batteryPosition == 0) {
                leftLayouts[idx].addView(batteryContainers[idx]);
            } else if (batteryPosition == 1) {
                centerLayouts[idx].addView(batteryContainers[idx]);
            } else if (batteryPosition == 2) {
                rightLayouts[idx].addView(batteryContainers[idx], 0);
            }
            if (signalClusterPosition == 0) {
                leftLayouts[idx].addView(signalClusterContainers[idx]);
            } else if (signalClusterPosition == 1) {
                centerLayouts[idx].addView(signalClusterContainers[idx]);
            } else if (signalClusterPosition == 2) {
                rightLayouts[idx].addView(signalClusterContainers[idx], 0);
            }
            if (statusIconsPosition == 0) {
                leftLayouts[idx].addView(statusIconRows[idx]);
            } else if (statusIconsPosition == 1) {
                centerLayouts[idx].addView(statusIconRows[idx]);
            } else if (statusIconsPosition == 2) {
                rightLayouts[idx].addView(statusIconRows[idx], 0);
            }
            if (networkSpeedPosition == 0) {
                leftLayouts[idx].addView(networkSpeedViews[idx]);
            } else if (networkSpeedPosition == 1) {
                centerLayouts[idx].addView(networkSpeedViews[idx]);
            } else if (networkSpeedPosition == 2) {
                rightLayouts[idx].addView(networkSpeedViews[idx], 0);
            }
            if (notificationIconsPosition == 0) {
                leftLayouts[idx].addView(notificationIconAreas[idx]);
            } else if (notificationIconsPosition == 1) {
                centerLayouts[idx].addView(notificationIconAreas[idx]);
            } else if (notificationIconsPosition == 2) {
                rightLayouts[idx].addView(notificationIconAreas[idx], 0);
            }
            // The same show modes are applied again by the setVisible hook whenever System UI
            // changes cluster visibility.
            if (signalClusterShowMode == 0) {
                signalClusters[idx].setVisibility(View.VISIBLE);
                if (signalClusters2[idx] != null) {
                    signalClusters2[idx].setVisibility(View.VISIBLE);
                }
            } else if (signalClusterShowMode == 1) {
                signalClusters[idx].setVisibility(View.VISIBLE);
                if (signalClusters2[idx] != null) {
                    signalClusters2[idx].setVisibility(View.GONE);
                }
            } else if (signalClusterShowMode == 2) {
                signalClusters[idx].setVisibility(View.GONE);
                if (signalClusters2[idx] != null) {
                    signalClusters2[idx].setVisibility(View.VISIBLE);
                }
            }
            float scale = ((float)signalClusterDimensMult) / 100;
            scaleViewImages(signalClusterContainers[idx], scale);
            scaleImagesToFit(statusIconRows[idx]);
            // updateNetworkSpeed re-runs the speed hooks, so the moved view gets its text and
            // visibility at once.
            XposedHelpers.callMethod(networkSpeedViews[idx], "updateNetworkSpeed");
            clockViews[idx].setTextSize(clockTextSize);
        } catch (Throwable t) {
            XposedBridge.log(t);
        }
    }

    /**
     * Walks the tree recursively. Styled text is flattened to plain text so span colors cannot
     * override the new color, titles get the full text color, and other texts get a lower alpha.
     */
    private static void tintViewTree(View root, int txtColor, int iconColor) {
        if (root == null || !(root instanceof ViewGroup)) return;
        ViewGroup container = (ViewGroup) root;
        for (int i = 0; i < container.getChildCount(); i++) {
            View cur = container.getChildAt(i);
            if (cur instanceof ViewGroup) {
                tintViewTree(cur, txtColor, iconColor);
            } else if (cur instanceof TextView) {
                TextView tv = (TextView) cur;
                if (tv.getText() instanceof SpannedString) {
                    tv.setText(tv.getText().toString());
                }
                if (tv.getId() == android.R.id.title) {
                    tv.setTextColor(txtColor);
                } else {
                    int textColor = txtColor;
                    // Lower the alpha of opaque enough colours, keeping the RGB part.
                    if ((textColor >>> 24) >= 0x60) {
                        // Example: 0xFFFFFFFF becomes 0xBFFFFFFF; 0x50FFFFFF is below 0x60 and
                        // stays as it is.
                        textColor = ((textColor & ~0xffffff) - (0x40 << 24)) | (textColor & 0xffffff);
                    }
                    tv.setTextColor(textColor);
                }
                // The leading compound drawable and image button icons get the icon color through
                // SRC_IN, which keeps their shape.
                Drawable leadingIcon = tv.getCompoundDrawablesRelative()[0];
                if (leadingIcon != null) {
                    leadingIcon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
            } else if (cur instanceof ImageButton) {
                Drawable btnIcon = ((ImageButton) cur).getDrawable();
                if (btnIcon != null) {
                    btnIcon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    // Starts the expand/collapse animation of the item when it may be resized in the given direction.
    private static boolean animateToggle(float yVelocity, View item) {
        boolean result = false;
        boolean expand = yVelocity >= 0;
        // A yVelocity of exactly 0 counts as expanding.
        if (shouldResize(item, expand)) {
            // Returns false when the rowResizeHelper was never resolved, even if the item could be
            // resized.
            if (rowResizeHelper == null) return result;
            // Starts the height change, writes a target height field, finishes the user action and
            // then calls the static NotificationData method with the direction.
            XposedHelpers.callMethod(rowResizeHelper, startHeightChangeMethod, item, View.INVISIBLE);
            if (expand) {
                XposedHelpers.setFloatField(rowResizeHelper, fieldName, notificationRowMinHeight);
            } else {
                XposedHelpers.setFloatField(rowResizeHelper, fieldName, notificationRowMaxHeight);
            }
            XposedHelpers.callMethod(rowResizeHelper, resizeUserActionMethod, true);
            XposedHelpers.callMethod(rowResizeHelper, resizeFinishMethod);
            XposedHelpers.callStaticMethod(notificationDataClass, staticMethodName, item, expand);
            result = true;
        }
        return result;
    }

    /**
     * Recursively applies the text color as an SRC_IN filter while both custom color switches are
     * on, and clears every filter otherwise.
     */
    private static void tintIcons(View iconView, boolean dark) {
        if (iconView == null) return;
        int tintColor = dark ? darkColor : lightColor;
        if (iconView instanceof ImageView) {
            if (customStatusbarColors && customIconsColors) {
                ((ImageView) iconView).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            } else {
                ((ImageView) iconView).setColorFilter(null);
            }
        } else if (iconView instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) iconView;
            for (int j = 0; j < vg.getChildCount(); j++) {
                tintIcons(vg.getChildAt(j), dark);
            }
        }
    }

    /**
     * Index 0 of the per-bar arrays belongs to simpleStatusBar and index 1 to
     * expandedSimpleStatusBar; rebuildLayout uses the same two indices.
     */
    private static void buildStatusBarLayouts() {
        buildStatusBarLayout(simpleStatusBar, 0);
        buildStatusBarLayout(expandedSimpleStatusBar, 1);
    }

    /**
     * Reapplies every layout setting to both bars, the ticker size and the background. It needs
     * buildStatusBarLayouts to have run; until then rebuildLayout throws on the empty arrays, and
     * the error is logged.
     */
    private static void refreshViews() {
        rebuildLayout(0);
        rebuildLayout(1);
        if (tickerIconSwitcher != null) {
            // The size is a percentage of notificationIconSize, e.g. 80 with a base of 50 gives 40.
            int newSize = (int) (((float) notificationIconsDimensMult / 100) * notificationIconSize);
            ViewGroup.LayoutParams params = tickerIconSwitcher.getLayoutParams();
            params.width = newSize;
            params.height = newSize;
            tickerIconSwitcher.setLayoutParams(params);
        }
        if (tickerTextSwitcher != null) {
            ((TextView) tickerTextSwitcher.getChildAt(0)).setTextSize(tickerTextSize);
            ((TextView) tickerTextSwitcher.getChildAt(1)).setTextSize(tickerTextSize);
        }
        if (batteryController != null) {
            XposedHelpers.callMethod(batteryController, "updateViews");
        }
        if (shadeStatusbar) {
            if (simpleStatusBar != null) simpleStatusBar.setBackgroundColor(darkMode ? lightColor : darkColor);
            if (expandedSimpleStatusBar != null) expandedSimpleStatusBar.setBackgroundColor(darkMode ? lightColor : darkColor);
        } else {
            if (simpleStatusBar != null) simpleStatusBar.setBackgroundColor(0);
            if (expandedSimpleStatusBar != null) expandedSimpleStatusBar.setBackgroundColor(0);
        }
    }

    /**
     * Draws the current time into the five digit images; in 12-hour mode an hour under 10 hides
     * the tens digit, e.g. 9:05 shows "9", dot, "0", "5".
     */
    private static void updateHeaderClock() {
        if (clockLayout != null) {
            if (!showExpandedHeaderClock) {
                if (clockLayout.getVisibility() != View.GONE) {
                    clockLayout.setVisibility(View.GONE);
                }
            } else {
                if (clockLayout.getVisibility() != View.VISIBLE) {
                    clockLayout.setVisibility(View.VISIBLE);
                }
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(System.currentTimeMillis());
                boolean is24h = DateFormat.is24HourFormat(appContext);
                int hour = is24h ? now.get(Calendar.HOUR_OF_DAY) : now.get(Calendar.HOUR);
                // Calendar.HOUR is 0 at twelve o'clock.
                if (!is24h && hour == 0) {
                    hour = 12;
                }
                int minute = now.get(Calendar.MINUTE);
                // In 24-hour mode the tens digit is always shown, e.g. 09:05 shows "0" and "9".
                if (is24h || hour > 9) {
                    ImageView hourTens = (ImageView) clockLayout.getChildAt(0);
                    hourTens.setImageDrawable(digitDrawables[hour / 10]);
                    hourTens.setVisibility(View.VISIBLE);
                    ((ImageView) clockLayout.getChildAt(1)).setImageDrawable(digitDrawables[hour % 10]);
                } else {
                    clockLayout.getChildAt(0).setVisibility(View.GONE);
                    ((ImageView) clockLayout.getChildAt(1)).setImageDrawable(digitDrawables[hour]);
                }
                ImageView minTens = (ImageView) clockLayout.getChildAt(3);
                minTens.setImageDrawable(digitDrawables[minute / 10]);
                minTens.setVisibility(View.VISIBLE);
                ((ImageView) clockLayout.getChildAt(4)).setImageDrawable(digitDrawables[minute % 10]);
            }
        }
    }

    /**
     * Reapplies visibility to every icon already in each status bar. With the custom switch on, a
     * slot set to false is hidden, and a slot set to true follows its recorded system flag. With
     * the switch off, recorded flags are restored.
     */
    private static void updateStatusIcons() {
        if (statusBar != null) {
            try {
                List<?> statusBars = (List<?>) XposedHelpers.getObjectField(statusBar, "mStatusBars");
                for (int i = 0; i < statusBars.size(); i++) {
                    Object bar = statusBars.get(i);
                    if (bar == null) continue;
                    ViewGroup statusIconContainer = (ViewGroup) XposedHelpers.getObjectField(bar, "mStatusIcons");
                    for (int j = 0; j < statusIconContainer.getChildCount(); j++) {
                        View iconView = statusIconContainer.getChildAt(j);
                        String slot = (String) XposedHelpers.getObjectField(iconView, "mSlot");
                        Boolean overrideFlag = statusIconVisibility.get(slot);
                        // Slots missing from statusIconVisibility are left exactly as the system set
                        // them.
                        if (overrideFlag == null) continue;
                        Boolean desiredVisible = statusIconStates.get(slot);
                        if (statusIconsVisibilityEnabled) {
                            if (overrideFlag && desiredVisible != null) {
                                iconView.setVisibility(desiredVisible ? View.VISIBLE : View.GONE);
                            } else {
                                iconView.setVisibility(View.GONE);
                            }
                        } else if (desiredVisible != null) {
                            iconView.setVisibility(desiredVisible ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            } catch (Throwable t) {
                XposedBridge.log(t);
            }
        }
    }

    private static boolean SHADE_STATUSBAR;

    private static boolean DUMMY;

    /**
     * Name of the static NotificationData method that isEligible calls; set by initStrings.
     */
    private static String isEligibleMethod;

    /**
     * Clears animationRunning once the ticker's push-down-out animation ends.
     */
    private static Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            SystemUiHooks.animationRunning = false;
        }

        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Only text inside the android:id/actions view is resized, so titles and body text keep their
     * size.
     */
    private static void setContainerTextSize(View bar, float textSize) {
        if (bar == null || (!(bar instanceof ViewGroup)))
            return;

        ViewGroup nsv = (ViewGroup) bar;
        nsv = (ViewGroup) nsv.findViewById(actionsId);
        if (nsv == null)
            return;

        setTextSizeRecursive(nsv, textSize);
    }

    /**
     * Reports no overlapping rendering, so changing its alpha does not need an offscreen layer.
     */
    static class OpaqueView extends View {
        public OpaqueView(Context context) {
            super(context);
        }

        public boolean hasOverlappingRendering() {
            return false;
        }
    }

    private static boolean shouldResize(View view, boolean expand) {
        if (rowResizeHelper == null)
            return false;

        boolean eligible = isEligible(view);
        // The visible height is read before measureHeight remeasures the view, which it does even
        // when the view turns out to be ineligible.
        float currentHeight = getVisibleHeight(view);
        float fittedHeight = measureHeight(view);
        if (!eligible)
            return false;

        // Resizing is skipped when the view is already at its target height: the fitted height
        // when expand is true, or notificationRowMinHeight when it is false.
        if (expand && currentHeight == fittedHeight || !expand && currentHeight == notificationRowMinHeight)
            return false;

        return true;
    }

    /**
     * Applies scaleImageToFit to every ImageView under bar, recursing into nested groups.
     */
    private static void scaleImagesToFit(View bar) {
        if (bar instanceof ImageView)
            scaleImageToFit((ImageView) bar);
        else if (bar instanceof ViewGroup) {
            ViewGroup nsv = (ViewGroup) bar;
            for (int i = 0; i < nsv.getChildCount(); i++) {
                View child = nsv.getChildAt(i);
                if (child instanceof ImageView)
                    scaleImageToFit((ImageView) child);
                else if (bar instanceof ViewGroup)
                    scaleImagesToFit(child);
            }
        }
    }

    /**
     * An exact layout height wins; MATCH_PARENT and WRAP_CONTENT are negative, so the measured
     * height is used instead.
     */
    private static float getVisibleHeight(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        float h = lp.height;
        if (h < 0)
            h = view.getMeasuredHeight();

        return h;
    }

    private static float measureHeight(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int h = lp.height;
        // The view is measured as WRAP_CONTENT at its current exact width, capped at notificationRowMaxHeight. The
        // original layout height is then restored, so only the returned value reflects the wrapped
        // size.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(lp);
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(notificationRowMaxHeight, View.MeasureSpec.AT_MOST));

        lp.height = h;
        view.setLayoutParams(lp);

        return view.getMeasuredHeight();
    }

    /**
     * The float height is truncated, e.g. 260.7 becomes 260 px.
     */
    private static void setHeight(View view, float height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = (int) height;
        view.setLayoutParams(lp);
        view.requestLayout();
    }

    /**
     * Sets the size in sp on every TextView under bar.
     */
    private static void setTextSizeRecursive(View bar, float textSize) {
        if (bar == null || (!(bar instanceof ViewGroup)))
            return;

        ViewGroup nsv = (ViewGroup) bar;

        for (int i = 0; i < nsv.getChildCount(); i++) {
            View child = nsv.getChildAt(i);
            if (child instanceof ViewGroup) {
                setTextSizeRecursive(child, textSize);
            } else if (child instanceof TextView) {
                TextView tv = (TextView) child;
                tv.setTextSize(textSize);
            }
        }
    }

    /**
     * Unboxes the result, so a null return from the static method would throw.
     */
    private static boolean isEligible(View view) {
        return (boolean) XposedHelpers.callStaticMethod(notificationDataClass, isEligibleMethod, view);
    }

    /**
     * Follows a quarter circle: 0 gives 0, 0.5 gives about 0.866, 1 gives 1, so movement is fast
     * at first and slows at the end.
     */
    static class CircularEaseOut implements Interpolator {
        public static final CircularEaseOut INSTANCE = new CircularEaseOut();

        public float getInterpolation(float input) {
            input -= 1.0f;

            return (float) Math.sqrt(1.0f - input * input);
        }
    }

    /**
     * Queue of notices whose head is on screen. advanceRunnable shows the head's next line or
     * moves on to the next notice every tickerSegmentDelay, and hides the ticker once the queue is
     * empty. The no-argument Handler binds to the looper of the thread that builds the controller.
     */
    static abstract class TickerController {
        private Handler handler = new Handler();
        private TextPaint paint;
        private ArrayList<QueuedNotice> queue = new ArrayList<QueuedNotice>();

        private Runnable advanceRunnable = new Runnable() {
            public void run() {
                while (queue.size() > 0) {
                    QueuedNotice nextQn = queue.get(0);
                    // The first notice's flag is cleared in enqueue, so only later notices switch
                    // the icon here.
                    if (nextQn.firstPass) {
                        tickerIconSwitcher.setImageDrawable(nextQn.icon);
                    }
                    CharSequence nextLine = nextQn.advance();
                    // A notice with no lines left is dropped, and the loop tries the next one at
                    // once without waiting.
                    if (nextLine != null) {
                        tickerTextSwitcher.setText(nextLine);
                        scheduleNext();
                        return;
                    } else {
                        queue.remove(0);
                    }
                }

                if (queue.size() == 0) {
                    animateOut();
                }
            }
        };

        /**
         * Requires tickerIconSwitcher and tickerTextSwitcher to be set already;
         * buildStatusBarLayout assigns them just before constructing the controller.
         */
        public TickerController(Context context, View anchor) {
            SystemUiHooks.appContext = context;
            context.getResources();

            tickerIconSwitcher.setInAnimation(AnimationUtils.loadAnimation(appContext, pushUpInAnim));
            tickerIconSwitcher.setOutAnimation(AnimationUtils.loadAnimation(appContext, pushUpOutAnim));
            tickerTextSwitcher.setInAnimation(AnimationUtils.loadAnimation(appContext, pushUpInAnim));
            tickerTextSwitcher.setOutAnimation(AnimationUtils.loadAnimation(appContext, pushUpOutAnim));

            // The first text child's paint is used to lay out lines, so both children must share
            // its size and font.
            paint = ((TextView) tickerTextSwitcher.getChildAt(0)).getPaint();
        }

        public abstract void animateIn();

        public abstract void animateOut();

        private void scheduleNext() {
            handler.postDelayed(advanceRunnable, tickerSegmentDelay);
        }

        /**
         * Spaces count as unprintable too, so they are trimmed from line ends and skipped at line
         * starts.
         */
        public boolean isPrintable(char c) {
            final int t = Character.getType(c);
            return t != Character.CONTROL
                    && t != Character.FORMAT
                    && t != Character.UNASSIGNED
                    && t != Character.LINE_SEPARATOR
                    && t != Character.PARAGRAPH_SEPARATOR
                    && t != Character.SPACE_SEPARATOR;
        }

        private boolean sameText(CharSequence a, CharSequence b) {
            boolean same = false;
            if (a.length() == b.length()) {
                same = true;
                final int i = a.length();
                for (int j = 0; j < i; j++) {
                    if (a.charAt(j) != b.charAt(j)) {
                        same = false;
                        break;
                    }
                }
            }

            return same;
        }

        /**
         * A notice identical to the head, by package, icon, icon level and ticker text, is
         * dropped. Otherwise any queued notice with the same id and package is removed and the new
         * one appended. When the queue was empty before, the ticker starts at once.
         */
        public void enqueue(StatusBarNotification n) {
            final int N = queue.size();
            if (N > 0) {
                QueuedNotice qn = queue.get(0);
                if (n.getPackageName().equals(qn.notification.getPackageName())   &&
                    n.getNotification().icon == qn.notification.getNotification().icon &&
                    n.getNotification().iconLevel == qn.notification.getNotification().iconLevel  &&
                    sameText(qn.notification.getNotification().tickerText, n.getNotification().tickerText))
                {
                    return;
                }
            }

            Drawable icon = null;
            CharSequence text = null;
            Notification notification = n.getNotification();
                try {
                    PackageManager pm = appContext.getPackageManager();
                    Resources res = pm.getResourcesForApplication(n.getPackageName());
                    // A package that cannot be found leaves the icon null, and the notice is shown
                    // without one.
                    icon = res.getDrawable(notification.icon).mutate();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            text = n.getNotification().tickerText;
            QueuedNotice qn = new QueuedNotice(n, icon, text);
            for (int i = 0; i < queue.size(); i++) {
                QueuedNotice currentQn = queue.get(i);
                if (n.getId() == currentQn.notification.getId() && n.getPackageName().equals(currentQn.notification.getPackageName())) {
                    queue.remove(i);
                    i--;
                }
            }

            queue.add(qn);

            if (N == 0 && queue.size() > 0) {
                QueuedNotice nextQn = queue.get(0);
                nextQn.firstPass = false;
                tickerIconSwitcher.setAnimateFirstView(false);
                tickerIconSwitcher.reset();
                tickerIconSwitcher.setImageDrawable(nextQn.icon);
                tickerTextSwitcher.setAnimateFirstView(false);
                tickerTextSwitcher.reset();
                tickerTextSwitcher.setText(nextQn.takeNextLine());
                animateIn();
                scheduleNext();
            }
        }

        public void refreshText() {
            if (queue.size() > 0) {
                CharSequence nextLine = queue.get(0).takeNextLine();
                tickerTextSwitcher.setCurrentText(nextLine);
            }
        }

        /**
         * One queued notice. textStart is where the line on screen begins; nextOffset is where the
         * next line begins.
         */
        private final class QueuedNotice {
            StatusBarNotification notification;
            Drawable icon;
            CharSequence text;
            int textStart;
            int nextOffset;
            boolean firstPass;

            QueuedNotice(StatusBarNotification n, Drawable icon, CharSequence text) {
                this.notification = n;
                this.icon = icon;
                this.text = text;
                int start = 0;
                final int len = text.length();
                // Leading unprintable characters are skipped, e.g. "  Hi" starts at index 2.
                while (start < len && !isPrintable(text.charAt(start))) {
                    start++;
                }
                this.textStart = start;
                this.nextOffset = start;
                this.firstPass = true;
            }

            StaticLayout buildLayout(CharSequence t) {
                // The width excludes the switcher's padding; it is 0 before the first layout,
                // which is why onSizeChanged calls refreshText.
                int w = tickerTextSwitcher.getWidth() - tickerTextSwitcher.getPaddingLeft() - tickerTextSwitcher.getPaddingRight();
                return new StaticLayout(t, paint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
            }

            /**
             * Lays out the rest of the text from textStart and returns its first line, trimmed; a
             * layout with no lines throws.
             */
            CharSequence takeNextLine() {
                if (textStart > text.length()) {
                    return null;
                }

                final CharSequence t = text.subSequence(textStart, text.length());
                StaticLayout layout = buildLayout(t);

                final int lineCount = layout.getLineCount();
                if (lineCount > 0) {
                    final int start = layout.getLineStart(0);
                    final int end = layout.getLineEnd(0);
                    this.nextOffset = textStart + end;
                    return trimLine(t, start, end);
                }
                throw new RuntimeException("lineCount=" + lineCount
                        + " current=" + textStart + " text=" + text);
            }

            /**
             * Removes trailing unprintable characters; null means the line held nothing printable.
             */
            CharSequence trimLine(CharSequence t, int start, int end) {

                while (end > start && !isPrintable(t.charAt(end - 1))) {
                    end--;
                }
                if (end > start) {
                    return t.subSequence(start, end);
                }

                return null;
            }

            /**
             * Skips unprintable characters from nextOffset, lays out the rest and returns the
             * first line with printable content, moving nextOffset to the start of the line after
             * it. Null means the notice is used up, with textStart set to the text length.
             */
            CharSequence advance() {
                CharSequence ret = null;
                firstPass = false;
                int start = nextOffset;
                final int len = text.length();
                while (start < len && !isPrintable(text.charAt(start))) {
                    start++;
                }
                if (start < len) {
                    final CharSequence t = text.subSequence(start, text.length());
                    final StaticLayout layout = buildLayout(t);

                    final int lineCount = layout.getLineCount();
                    for (int i = 0; i < lineCount; i++) {
                        final int ls = layout.getLineStart(i);
                        final int le = layout.getLineEnd(i);
                        if (i == lineCount - 1) {
                            // On the last line nothing follows, so the next call finds the text
                            // used up.
                            nextOffset = len;
                        } else {
                            nextOffset = layout.getLineStart(i + 1) + start;
                        }
                        final CharSequence nextText = trimLine(t, ls, le);
                        if (nextText != null) {
                            textStart = start + ls;
                            return nextText;
                        }
                    }
                    textStart = len;
                }

                return ret;
            }
        }
    }

    /**
     * Swaps bar 0 and the ticker overlay, with push-up animations when the ticker starts and
     * push-down animations when it ends.
     */
    static class AnimatedTicker extends TickerController {

        AnimatedTicker(Context context, View anchor) {
            super(context, anchor);
        }

        private Animation createAnimation(int r, Animation.AnimationListener listener) {
            final Animation a = AnimationUtils.loadAnimation(appContext, r);
            if (listener != null) {
                a.setAnimationListener(listener);
            }
            return a;
        }

        @Override
        public void animateIn() {
            animationRunning = true;
            statusBarFrames[0].setVisibility(View.GONE);
            overlayView.setVisibility(View.VISIBLE);
            overlayView.startAnimation(createAnimation(pushUpInAnim, null));
            statusBarFrames[0].startAnimation(createAnimation(pushUpOutAnim, null));
        }

        @Override
        public void animateOut() {
            statusBarFrames[0].setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.GONE);
            statusBarFrames[0].startAnimation(createAnimation(pushDownInAnim, null));
            overlayView.startAnimation(
                    createAnimation(pushDownOutAnim, collapseListener));
        }

    }

    /**
     * Computes receive and send rates from TrafficStats deltas since the previous call and builds
     * text with small arrows; the counters and last text are static and shared by every caller.
     */
    public static class NetworkSpeedText {
        static long lastUpdateTime = 0;
        static long lastTxBytes;
        static long lastRxBytes;
        static DecimalFormat speedFormat = new DecimalFormat("##0.00");
        static String speedText;
        static float rxSpeed;
        static float txSpeed;

        public static CharSequence getSpeedText(int direction) {
            // Calls less than 100 ms apart return null without moving the baseline, so the next
            // rate covers the longer period.
            long elapsedTime = SystemClock.elapsedRealtime() - lastUpdateTime;
            if (elapsedTime < 100)
                return null;

            int smallIndex = -1;
            int smallIndex2 = -1;
            if (direction > 0) {
                // Bytes per second over the elapsed time. The first call measures from counters of
                // 0 and an update time of 0, so it gives the average since boot.
                txSpeed = (TrafficStats.getTotalTxBytes() - lastTxBytes) * 1000 / elapsedTime;
                rxSpeed = (TrafficStats.getTotalRxBytes() - lastRxBytes) * 1000 / elapsedTime;
                StringBuilder sb = new StringBuilder(128);
                // Direction 1 shows receive, 2 shows send, and any other positive value shows send
                // over receive on two lines; the arrow is hollow when the rate is 0.
                if (direction == 1) {
                    sb.append(formatSpeed(rxSpeed));
                    smallIndex = sb.length();
                    if (rxSpeed != 0)
                        sb.append(" ▼");
                    else
                        sb.append(" ▽");
                } else if (direction == 2) {
                    sb.append(formatSpeed(txSpeed));
                    smallIndex = sb.length();
                    if (txSpeed != 0)
                        sb.append(" ▲");
                    else
                        sb.append(" △");
                } else {
                    sb.append(formatSpeed(txSpeed));
                    smallIndex2 = sb.length();
                    if (txSpeed != 0)
                        sb.append(" ▲\n");
                    else
                        sb.append(" △\n");
                    sb.append(formatSpeed(rxSpeed));
                    smallIndex = sb.length();
                    if (rxSpeed != 0)
                        sb.append(" ▼");
                    else
                        sb.append(" ▽");
                }

                speedText = sb.toString();
            }

            lastUpdateTime = SystemClock.elapsedRealtime();
            lastTxBytes = TrafficStats.getTotalTxBytes();
            lastRxBytes = TrafficStats.getTotalRxBytes();

            SpannableString ss = new SpannableString(speedText);
            if (smallIndex > 0) {
                // The span covers the space and arrow after the number, e.g. " ▼" in "1.50 K/s ▼",
                // shrinking it to 80% and raising it a little.
                ss.setSpan(new RelativeSizeSpan(0.80f), smallIndex, smallIndex + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(new BaselineShiftSpan(0.1f), smallIndex, smallIndex + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            if (smallIndex2 > 0) {
                ss.setSpan(new RelativeSizeSpan(0.80f), smallIndex2, smallIndex2 + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(new BaselineShiftSpan(0.1f), smallIndex2, smallIndex2 + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            return ss;
        }

        /**
         * Steps are 1024 bytes: 512 gives "512.00 B/s", 1536 gives "1.50 K/s", and 3145728 gives
         * "3.00 M/s".
         */
        private static String formatSpeed(float speed) {
            if (speed == 0)
                return "0 B/s";
            else if (speed < 1024)
                return speedFormat.format(speed) + " B/s";
            else if (speed < 1048576)
                return speedFormat.format(speed / 1024) + " K/s";
            else
                return speedFormat.format(speed / 1048576) + " M/s";
        }

        /**
         * Moves text up by a share of the font ascent; the ascent is negative, so a factor of 0.1
         * with ascent -20 shifts the baseline up 2 px.
         */
        public static class BaselineShiftSpan extends MetricAffectingSpan {
            double shiftFactor = 0.5;

            public BaselineShiftSpan() {
            }

            public BaselineShiftSpan(double factor) {
                this.shiftFactor = factor;
            }

            @Override
            public void updateDrawState(TextPaint tp) {
                tp.baselineShift += (int) (tp.ascent() * shiftFactor);
            }

            @Override
            public void updateMeasureState(TextPaint tp) {
                tp.baselineShift += (int) (tp.ascent() * shiftFactor);
            }
        }
    }

    private static View contentView;

    // Decodes the encoded names into the static string fields.
    private static void initStrings() {
        // The names set here are looked up by reflection in the row-resize, floating notification
        // and static list hooks, which initHooks installs after calling this.
        panelClassName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        expandHelperField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        startResizeMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        resetTrackingMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        touchedViewField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        trackingField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        velocityTrackerField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        touchPositionMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        initialTouchField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        touchSlopField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        contentOffsetMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        contentField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        flingScaleField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        maxVelocityField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        finishResizeMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        clampHeightMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        touchEventMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        interceptTouchEventMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        resizeHelperOwnerClassName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        resizeHelperInitMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        secondPanelClassName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        rowContainerClassName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        rowContainerFlagMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        rowCheckMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        rowCheckStaticMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        resizeHelperField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        startHeightChangeMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        fieldName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        resizeUserActionMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        resizeFinishMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        staticMethodName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        isEligibleMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        staticListClassName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        staticListField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        staticListEntry = MiuiUtils.decryptWithLicenseKey(new byte[]{});
    }
}
