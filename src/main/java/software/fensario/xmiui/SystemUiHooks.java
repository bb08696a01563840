package software.fensario.xmiui;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import miui.util.ProximitySensorWrapper;

/**
 * Shared state for the hooks. Every field is static, so there is one copy per loaded class, and
 * each field keeps the last value written to it.
 */
public class SystemUiHooks {

	private static int dataPosition;
	private static int signalClusterDimensMult;
	private static int signalClusterShow;
	private static int batteryPos;
	private static int batteryDimensMult;
	private static int batteryTextSize;
	private static int batteryTextPos;
	private static int batteryStrokeWidth;
	private static int statusIconsDimensMult;
	private static int statusIconPadding;
	private static int networkSpeedPosition;
	private static int networkSpeedTextSize;
	private static int networkSpeedInterval;
	private static int notificationIconsDimensMult;
	private static int brightness;
	private static int activeColor;
	private static int colorDark;
	private static int colorLight;
	private static boolean rightWifiIcon;
	private static boolean omniNetworkSpeed;
	private static boolean hideNetworkSpeedWhenZero;
	private static boolean maxNotificationIconsCountEnabled;
	private static int maxNotificationIconsCount;
	private static boolean active;
	private static int inactiveColor;
	private static boolean modEnabled;
	private static Handler clockHandler;
	private static PowerManager powerManager;
	private static Object batteryController;
	private static Object appNotificationPanel;
	private static FrameLayout statusBarFrame;
	private static FrameLayout headerFrame;
	private static FrameLayout expandedSimpleStatusBar;
	private static int frameWidth;
	private static int frameHeight;
	private static int frameGravity;
	private static WindowManager windowManager;
	private static boolean attached;
	private static boolean hidden;
	private static TickerController controller;
	private static View overlayView;
	private static ImageSwitcher imageSwitcher;
	private static SizeAwareTextSwitcher tickerTextSwitcher;
	private static boolean animating;
	private static int statusIconsPaddings;
	private static int statusIconPaddingStart;
	private static int statusIconPaddingEnd;
	private static int dateTimeSeparatorOpacity;
	private static int leftMargin;
	private static int rightMargin;
	private static boolean notificationIconsDark;
	private static int iconMaxHeight;
	private static int currentStatusbarColor;
	private static int tickerTextColor;
	private static int tickerTextSize;
	private static boolean tickerEnabled;
	private static boolean tickerIconsHidden;
	private static int tickerPosition;
	private static int tickerAnimation;
	private static ViewGroup rootGroup;
	private static int statusBarHeight;
	private static int alphaAdjust;
	private static int expandedHeight;
	private static boolean expanded;
	private static boolean keyguardShowing;
	private static View dimLayerView;
	private static boolean screenOn;
	private static int screenOffTimeout;
	private static boolean proximityNear;
	private static int rotation;
	private static Class<?> statusBarClass;
	private static Class<?> phoneStatusBarClass;
	private static Object phoneStatusBar;
	private static Context appContext;
	private static int clockStyle;
	private static int dateTimeId;
	private static int batteryNumId;
	private static int batteryId;
	private static int batteryChargingIconId;
	private static int clockId;
	private static int contentId;
	private static int infoId;
	private static int actionsId;
	private static int iconsId;
	private static int leftContainerId;
	private static int innerContainerId;
	private static int indicatorAId;
	private static int indicatorBId;
	private static int iconRowId;
	private static View keyguardView;
	private static boolean timeTickRegistered;
	private static boolean dateFormatChanged;
	private static Runnable tickRunnable;
	private static boolean tickScheduled;
	private static Object keyguardController;
	private static int baseClockSize;
	private static int lineSpacing;
	private static Constructor<?> tickerConstructor;
	private static Object signalClusterView;
	private static Object networkController;
	private static int networkSpeedViewId;
	private static int iconGroupId;
	private static int mobileInoutId;
	private static int mobileInoutCdmaId;
	private static int notificationIconsStyle;
	private static int notificationIconsColor;
	private static int clockColor;
	private static boolean allowHideStatusbarClock;
	private static boolean togglesListHideEditToggle;
	private static boolean blurBackgroundEnabled;
	private static boolean brightnessSliderHidden;
	private static boolean quickSettingsExpanded;
	private static int touchSlop;
	private static float touchDownX;
	private static float touchDownY;
	private static View headerView;
	private static Object headerObject;
	private static boolean swipeStarted;
	private static boolean swipeHandled;
	private static float swipeThreshold;
	private static boolean longPressHandled;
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
	private static boolean cdmaRoamingIconVisible;
	private static boolean alarmIconVisible;
	private static boolean bluetoothIconVisible;
	private static boolean bluetoothHandsfreeIconVisible;
	private static boolean gpsIconVisible;
	private static int togglesListColumns;
	private static boolean togglesListRowsLimited;
	private static int togglesListRows;
	private static boolean blurShadeEnabled;
	private static boolean blurUpdating;
	private static boolean darkNotificationIcons;
	private static boolean syncIconVisible;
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
	private static int clockPosition;
	/**
	 * These three start true, so the clock updates and the icons and clock show until something
	 * turns them off.
	 */
	private static boolean clockUpdating = true;
	private static boolean iconsVisible = true;
	private static int pendingCount = 0;
	private static boolean dimLayerAdded = false;
	/**
	 * Every array of length 2 here allows only indexes 0 and 1. Any other index throws
	 * ArrayIndexOutOfBoundsException. The slots stay null until they are filled.
	 */
	private static FrameLayout[] frameArray = new FrameLayout[2];
	private static boolean darkMode = false;
	/**
	 * This is the starting value and holds until it is overwritten.
	 */
	private static int tickerSegmentDelay = 3000;
	private static LinearLayout[] leftLayouts = new LinearLayout[2];
	private static LinearLayout[] rightLayouts = new LinearLayout[2];
	private static LinearLayout[] centerTickerRow = new LinearLayout[2];
	private static LinearLayout[] notificationRow = new LinearLayout[2];
	private static LinearLayout[] iconRow = new LinearLayout[2];
	private static LinearLayout[] batteryChargingLayouts = new LinearLayout[2];
	private static LinearLayout[] dataRows = new LinearLayout[2];
	private static TextView[] clockViews = new TextView[2];
	private static TextView[] networkSpeedViews = new TextView[2];
	private static View[] activityIndicators = new View[2];
	private static View[] signalIndicators = new View[2];
	private static View[] iconGroups = new View[2];
	private static View[] optionalIcons = new View[2];
	private static TextView[] carrierViews = new TextView[2];
	private static View[] batteryLabelViews = new View[2];
	/**
	 * Starts at -1, so the first level compared against it, if 0 or more, counts as a change.
	 */
	private static int lastBatteryLevel = -1;
	/**
	 * Both stay null until assigned. Code that reads them before then must handle null.
	 */
	private static ProximitySensorWrapper proximitySensor = null;
	private static ProximitySensorWrapper.ProximitySensorChangeListener proximityListener = null;
	private static boolean clockVisible = true;
	/**
	 * One shared SimpleDateFormat instance. SimpleDateFormat is not thread-safe, so only one
	 * thread at a time may format or apply a pattern with it. Its pattern starts as the
	 * default-locale one until another is applied.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat();
	/**
	 * One shared Point. Whoever fills it last overwrites its x and y, so copy the values out
	 * before another fill.
	 */
	private static Point screenSize = new Point();
	/**
	 * Length 2 matches what View.getLocationOnScreen and getLocationInWindow need: x goes into
	 * index 0 and y into index 1. The array is shared, so each call overwrites the previous
	 * result.
	 */
	private static int[] viewLocation = new int[2];
	/**
	 * For a key that is not present, get returns null. Unboxing that straight into a boolean or
	 * int throws NullPointerException, so check containsKey or use getOrDefault. HashMap is not
	 * synchronized, so one thread at a time should touch these maps.
	 */
	private static HashMap<String, Boolean> iconVisibility = new HashMap<>();
	private static HashMap<String, Boolean> iconOverrides = new HashMap<>();
	private static HashMap<String, Integer> appBadgeCounts = new HashMap<>();

	/**
	 * Declared static, so it holds no outer instance and can be built from a Context alone.
	 */
	public static class SizeAwareTextSwitcher extends TextSwitcher {
		public SizeAwareTextSwitcher(Context context) {
			super(context);
		}

		/**
		 * Runs on every size change, including the first layout from zero size.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The superclass runs first, so the new width and height are already in place when the
			// text refresh happens.
			super.onSizeChanged(w, h, oldw, oldh);
			// Before controller is set, size changes are ignored. No refresh is queued for later.
			if (SystemUiHooks.controller != null) {
				SystemUiHooks.controller.refreshText();
			}
		}
	}

}
