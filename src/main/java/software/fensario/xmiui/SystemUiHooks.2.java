package software.fensario.xmiui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.XResources;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import miui.util.HandyModeUtils;
import miui.util.NotificationFilterHelper;

public class SystemUiHooks {
    private static int pageIndex;
    private static int signalClusterShow;
    private static int batteryPos;
    private static int lastPage;
    private static int networkSpeedPosition;
    private static int dataPosition;
    private static int signalClusterDimensMult;
    private static int batteryDimensMult;
    private static int batteryTextSize;
    private static int batteryTextPos;
    private static int statusIconsDimensMult;
    private static int networkSpeedTextSize;
    private static int notificationIconsDimensMult;
    private static boolean rightWifiIcon;
    private static int clockTextSize;
    private static boolean omniNetworkSpeed;
    private static boolean hideNetworkSpeedWhenZero;
    private static int networkSpeedInterval;
    private static boolean maxNotificationIconsCountEnabled;
    private static int brightness;
    private static boolean active;
    private static Handler clockHandler;
    private static Object batteryController;
    private static FrameLayout statusBarFrame;
    private static FrameLayout expandedSimpleStatusBar;
    private static int activeColor;
    private static int colorDark;
    private static boolean attached;
    private static boolean hidden;
    private static SizeAwareTextSwitcher tickerTextSwitcher;
    private static int lineSpacing;
    private static int expandNotificationsMode;
    private static boolean allowHideStatusbarClock;
    private static boolean shadeStatusbar;
    private static int togglesColumns;
    private static int togglesRows;
    private static int togglesListColumns;
    private static int togglesListRows;
    private static boolean togglesListHideEditToggle;
    private static boolean blurBackgroundEnabled;
    private static int blurBackgroundShadeColor;
    private static int blurBackgroundShadePower;
    private static boolean dimLayerEnabled;
    private static int dimColor;
    private static boolean dimWithBitmap;
    private static int dimRadius;
    private static Class<?> statusBarClass;
    private static Class<?> notificationHelperClass;
    private static Object statusBarInstance;
    private static Context appContext;
    private static int recentsAnimationAngle;
    private static boolean clockFormatCustom;
    private static boolean clockFormatActive;
    private static Runnable clockTickRunnable;
    private static boolean clockTickScheduled;
    private static int notificationIconsStyle;
    private static boolean syncErrorIconVisible;
    private static boolean ringerSilentIconVisible;
    private static boolean quietModeIconVisible;
    private static boolean cdmaRoamingIconVisible;
    private static boolean fixBadges;
    private static int layoutMode;
    private static float primaryAlpha;
    private static float secondaryAlpha;
    private static int incallFloatingNotificationMode;
    private static boolean risingRingerVolume;
    private static int risingRingerVolumeTime;
    private static boolean removeNotificationOnFloatingDismiss;
    private static boolean clockEnabled;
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
    private static boolean syncIconVisible;
    private static boolean darkNotificationIcons;
    private static boolean autoExpandNotifications;
    private static boolean batteryHidden;
    private static boolean batteryHidePercentSign;
    private static boolean hideKeyguardNotificationsDetails;
    private static int smartNotificationPanelMode;
    private static boolean showStatusbarSearch;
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
    private static boolean showKeyguardCarrier;
    private static boolean saveScreenshotsToPictures;
    private static int clockPosition;
    private static boolean clockUpdating = true;
    private static boolean keyguardShowStatusbarClock = true;
    private static int statusbarWeatherType = 0;
    private static boolean darkMode = false;

    private static int tickerSegmentDelay = 0xbb8;

    private static TextView[] clockViews;
    private static TextView[] networkSpeedViews;

    private static int lastTouchX;
    private static SimpleDateFormat clockDateFormat;
    private static HashMap<String, Boolean> statusIconsVisibility;
    private static HashMap<String, Integer> appBadgeCounts;
    private static BroadcastReceiver settingsReceiver;

    static {
        clockViews = new TextView[2];
        networkSpeedViews = new TextView[2];
        lastTouchX = -1;
        clockDateFormat = new SimpleDateFormat();
        statusIconsVisibility = new HashMap<>();
        appBadgeCounts = new HashMap<>();
        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("software.fensario.xmiui.MOD_SYSTEMUI_APPLY")) {
                    XposedBridge.log("ACTION_MOD_SYSTEMUI_APPLY: ");
                    if (intent.hasExtra("restart")) {
                        XposedBridge.log("  restarting System UI");
                        try {
                            System.exit(0);
                        } catch (Throwable e2) {
                            XposedBridge.log(e2);
                            android.os.Process.sendSignal(android.os.Process.myPid(), 9);
                        }
                        XposedBridge.log("\n");
                    } else if (intent.hasExtra("recents_animation_apply")) {
                        active = intent.getBooleanExtra("enable", false);
                        recentsAnimationAngle = intent.getIntExtra("angle", 0);
                        XposedBridge.log("  isRecentsAnimationEnabled = " + active);
                        XposedBridge.log("  mRecentsAnimationAngle = " + recentsAnimationAngle);
                        XposedBridge.log("\n");
                    } else if (intent.hasExtra("hide_statusbar_clock_apply")) {
                        allowHideStatusbarClock = intent.getBooleanExtra("allow", false);
                        XposedBridge.log("  allow hide statusbar clock = " + allowHideStatusbarClock);
                        XposedBridge.log("\n");
                    } else if (intent.hasExtra("autoexpand_notifications")) {
                        autoExpandNotifications = intent.getBooleanExtra("autoexpand_notifications", false);
                        XposedBridge.log("  autoexpand notifications = " + autoExpandNotifications);
                        XposedBridge.log("\n");
                    } else if (intent.hasExtra("hide_keyguard_notifications_details")) {
                        hideKeyguardNotificationsDetails = intent.getBooleanExtra("hide_keyguard_notifications_details", false);
                        XposedBridge.log("  hide keyguard notififcations details = " + hideKeyguardNotificationsDetails);
                    } else if (intent.hasExtra("toggles_rows")) {
                        togglesRows = intent.getIntExtra("toggles_rows", 3);
                        XposedBridge.log("  toggles panel rows = " + togglesRows);
                        XposedBridge.log("\n");
                        XposedHelpers.callStaticMethod(statusBarClass, "sendThemeConfigurationChangeMsg", 8192L);
                    } else if (intent.hasExtra("toggles_columns")) {
                        togglesColumns = intent.getIntExtra("toggles_columns", 3);
                        XposedBridge.log("  toggles panel columns = " + togglesColumns);
                        XposedBridge.log("\n");
                        XposedHelpers.callStaticMethod(statusBarClass, "sendThemeConfigurationChangeMsg", 8192L);
                    } else {
                        if (xMIUI.moduleVersion == 8) {
                            if (intent.hasExtra("toggles_list_columns")) {
                                togglesListColumns = intent.getIntExtra("toggles_list_columns", 4);
                                XposedBridge.log("  toggles list columns = " + togglesListColumns);
                                XposedHelpers.callStaticMethod(statusBarClass, "sendThemeConfigurationChangeMsg", 8192L);
                            }
                            if (intent.hasExtra("toggles_list_rows")) {
                                togglesListRows = intent.getIntExtra("toggles_list_rows", 3);
                                XposedBridge.log("  toggles list rows = " + togglesListRows);
                                XposedHelpers.callStaticMethod(statusBarClass, "sendThemeConfigurationChangeMsg", 8192L);
                            }
                            if (intent.hasExtra("toggles_list_hide_edit_toggle")) {
                                togglesListHideEditToggle = intent.getBooleanExtra("toggles_list_hide_edit_toggle", false);
                                XposedBridge.log("  toggles list hide edit toggle = " + togglesListHideEditToggle);
                                XposedHelpers.callStaticMethod(statusBarClass, "sendThemeConfigurationChangeMsg", 8192L);
                            }
                            if (intent.hasExtra("expanded_statusbar_clock")) {
                                clockEnabled = intent.getBooleanExtra("expanded_statusbar_clock", false);
                                XposedBridge.log("  show expanded status bar header clock = " + clockEnabled);
                                updateClock();
                            }
                        }
                        if (intent.hasExtra("clock_position")) {
                            clockPosition = intent.getIntExtra("clock_position", 0);
                            XposedBridge.log("  statusbar clock position = " + clockPosition);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("clock_format")) {
                            String format = intent.getStringExtra("clock_format");
                            clockFormatCustom = !TextUtils.isEmpty(format);
                            if (clockFormatCustom) {
                                clockDateFormat.applyPattern(format);
                            }
                            // a format with seconds needs a ticking clock
                            boolean contains = clockFormatCustom && format.contains("s");
                            if (clockFormatCustom && !clockFormatActive && contains) {
                                clockHandler.postDelayed(clockTickRunnable, 1000);
                            }
                            clockFormatActive = contains;
                            if (clockViews[0] != null) {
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
                            pageIndex = intent.getIntExtra("signal_cluster_position", 2);
                            XposedBridge.log("  statusbar signal cluster position = " + pageIndex);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("signal_cluster_dimens_mult")) {
                            signalClusterDimensMult = intent.getIntExtra("signal_cluster_dimens_mult", 100);
                            XposedBridge.log("  statusbar signal cluster dimens mult = " + signalClusterDimensMult);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("signal_cluster_show")) {
                            signalClusterShow = intent.getIntExtra("signal_cluster_show", 0);
                            XposedBridge.log("  statusbar signal cluster show = " + signalClusterShow);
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
                            batteryPos = intent.getIntExtra("battery_position", 2);
                            XposedBridge.log("  statusbar battery position = " + batteryPos);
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
                                XposedHelpers.callMethod(batteryController, "updateViews", new Object[0]);
                            }
                        } else if (intent.hasExtra("status_icons_position")) {
                            lastPage = intent.getIntExtra("status_icons_position", 2);
                            XposedBridge.log("  statusbar status icons position = " + lastPage);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("status_icons_dimens_mult")) {
                            statusIconsDimensMult = intent.getIntExtra("status_icons_dimens_mult", 100);
                            XposedBridge.log("  statusbar status icons dimens mult = " + statusIconsDimensMult);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("notifications_icons_position")) {
                            dataPosition = intent.getIntExtra("notifications_icons_position", 0);
                            XposedBridge.log("  statusbar notifications icons position = " + dataPosition);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("notification_icons_dimens_mult")) {
                            notificationIconsDimensMult = intent.getIntExtra("notification_icons_dimens_mult", 100);
                            XposedBridge.log("  statusbar notifications icons dimens mult = " + notificationIconsDimensMult);
                            XposedBridge.log("\n");
                            if (statusBarInstance != null) {
                                XposedHelpers.callMethod(statusBarInstance, "updateNotificationIcons", new Object[0]);
                            }
                            refreshViews();
                        } else if (intent.hasExtra("right_wifi_icon")) {
                            rightWifiIcon = intent.getBooleanExtra("right_wifi_icon", false);
                            XposedBridge.log("  right wifi icon = " + rightWifiIcon);
                            XposedBridge.log("\n");
                            refreshViews();
                        } else if (intent.hasExtra("battery_text_pos")) {
                            batteryTextPos = intent.getIntExtra("battery_text_pos", 2);
                            XposedBridge.log("  battery text position = " + batteryTextPos);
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
                            networkSpeedInterval = intent.getIntExtra("network_speed_update_interval", 4000);
                            XposedBridge.log("  network speed update interval = " + networkSpeedInterval);
                            XposedBridge.log("\n");
                            if (networkSpeedViews[0] != null) {
                                XposedHelpers.callMethod(networkSpeedViews[0], "updateNetworkSpeed", new Object[0]);
                            }
                            if (networkSpeedViews[1] != null) {
                                XposedHelpers.callMethod(networkSpeedViews[1], "updateNetworkSpeed", new Object[0]);
                            }
                        } else if (!intent.hasExtra("max_notification_icons_count_enable") && !intent.hasExtra("max_notification_icons_count")) {
                            if (intent.hasExtra("ticker_show_on_keyguard")) {
                                hidden = intent.getBooleanExtra("show_on_keyguard", false);
                                XposedBridge.log("  show notifications tickers on keyguard = " + hidden);
                                XposedBridge.log("\n");
                            } else if (intent.hasExtra("ticker_segment_delay")) {
                                tickerSegmentDelay = intent.getIntExtra("ticker_segment_delay", 3000);
                                XposedBridge.log("  ticker segment delay = " + tickerSegmentDelay);
                                XposedBridge.log("\n");
                            } else if (intent.hasExtra("notification_ticker")) {
                                attached = intent.getBooleanExtra("notification_ticker", false);
                                XposedBridge.log("  show notifications tickers = " + attached);
                                XposedBridge.log("\n");
                            } else if (intent.hasExtra("notification_ticker_text_size")) {
                                lineSpacing = intent.getIntExtra("notification_ticker_text_size", 11);
                                XposedBridge.log("  notification ticker text size = " + lineSpacing);
                                XposedBridge.log("\n");
                                if (tickerTextSwitcher != null) {
                                    ((TextView) tickerTextSwitcher.getChildAt(0)).setTextSize(lineSpacing);
                                    ((TextView) tickerTextSwitcher.getChildAt(1)).setTextSize(lineSpacing);
                                }
                            } else if (intent.hasExtra("shade_statusbar")) {
                                shadeStatusbar = intent.getBooleanExtra("shade_statusbar", false);
                                XposedBridge.log("  shade statusbar = " + shadeStatusbar);
                                XposedBridge.log("\n");
                                if (shadeStatusbar) {
                                    if (statusBarFrame != null) {
                                        statusBarFrame.setBackgroundColor(darkMode ? activeColor : colorDark);
                                    }
                                    if (expandedSimpleStatusBar != null) {
                                        expandedSimpleStatusBar.setBackgroundColor(darkMode ? activeColor : colorDark);
                                    }
                                } else {
                                    if (statusBarFrame != null) {
                                        statusBarFrame.setBackgroundColor(0);
                                    }
                                    if (expandedSimpleStatusBar != null) {
                                        expandedSimpleStatusBar.setBackgroundColor(0);
                                    }
                                }
                            } else {
                                if (intent.hasExtra("custom_statusbar_colors")) {
                                    customStatusbarColors = intent.getBooleanExtra("custom_statusbar_colors", false);
                                    customIconsColors = intent.getBooleanExtra("custom_icons_colors", false);
                                    activeColor = intent.getIntExtra("color_light", -855638017);
                                    colorDark = intent.getIntExtra("color_dark", -1509949440);
                                    XposedBridge.log("  custom statusbar colors = " + customStatusbarColors);
                                    XposedBridge.log("  statusbar color light = " + Integer.toHexString(activeColor));
                                    XposedBridge.log("  statusbar color dark = " + Integer.toHexString(colorDark));
                                    XposedBridge.log("  custom statusbar icons colors = " + customIconsColors);
                                    XResources res = (XResources) appContext.getResources();
                                    if (customStatusbarColors) {
                                        res.setReplacement("com.android.systemui", "color", "status_bar_textColor", activeColor);
                                        res.setReplacement("com.android.systemui", "color", "status_bar_textColor_darkmode", colorDark);
                                    } else {
                                        res.setReplacement("com.android.systemui", "color", "status_bar_textColor", null);
                                        res.setReplacement("com.android.systemui", "color", "status_bar_textColor_darkmode", null);
                                    }
                                    XposedBridge.log("\n");
                                    XposedHelpers.callStaticMethod(statusBarClass, "sendThemeConfigurationChangeMsg", 8192L);
                                }
                                if (intent.hasExtra("expand_notifications_mode")) {
                                    expandNotificationsMode = intent.getIntExtra("expand_notifications_mode", 0);
                                    XposedBridge.log("  expand notifications mode = " + expandNotificationsMode);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("notifications_icons_style")) {
                                    notificationIconsStyle = intent.getIntExtra("notifications_icons_style", 0);
                                    XposedBridge.log("  notifications icons style = " + notificationIconsStyle);
                                    XposedBridge.log("\n");
                                    XposedHelpers.callStaticMethod(statusBarClass, "sendThemeConfigurationChangeMsg", 8192L);
                                } else if (intent.hasExtra("dark_notifications_icons")) {
                                    darkNotificationIcons = intent.getBooleanExtra("dark_notifications_icons", false);
                                    XposedBridge.log("  dark notifications icons = " + darkNotificationIcons);
                                    XposedBridge.log("\n");
                                    XposedHelpers.callStaticMethod(statusBarClass, "sendThemeConfigurationChangeMsg", 8192L);
                                } else if (intent.hasExtra("custom_notifications_colors")) {
                                    customNotificationsColors = intent.getBooleanExtra("custom_notifications_colors", false);
                                    notificationsTextColor = intent.getIntExtra("notifications_text_color", -1);
                                    notificationsButtonsColor = intent.getIntExtra("notifications_buttons_color", -1);
                                    XposedBridge.log("  custom notifications colors = " + customNotificationsColors);
                                    XposedBridge.log("  notifications text color = " + Integer.toHexString(notificationsTextColor));
                                    XposedBridge.log("  notifications buttons color = " + Integer.toHexString(notificationsButtonsColor));
                                    XposedBridge.log("\n");
                                    XposedHelpers.callStaticMethod(statusBarClass, "sendThemeConfigurationChangeMsg", 8192L);
                                } else if (intent.hasExtra("notifications_buttons_text_size")) {
                                    customNotificationsButtonsTextSize = intent.getBooleanExtra("notifications_buttons_text_size_enable", false);
                                    notificationsButtonsTextSize = (float) (intent.getIntExtra("notifications_buttons_text_size", 110) / 10);
                                    XposedBridge.log("  custom notifications buttons text size = " + customNotificationsButtonsTextSize);
                                    XposedBridge.log("  notifications buttons text size = " + notificationsButtonsTextSize);
                                    XposedBridge.log("\n");
                                    XposedHelpers.callStaticMethod(statusBarClass, "sendThemeConfigurationChangeMsg", 8192L);
                                } else if (intent.hasExtra("smart_notification_panel_mode")) {
                                    smartNotificationPanelMode = intent.getIntExtra("smart_notification_panel_mode", 0);
                                    XposedBridge.log("  smart notification panel mode = " + smartNotificationPanelMode);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("show_statusbar_search")) {
                                    showStatusbarSearch = intent.getBooleanExtra("show_statusbar_search", true);
                                    XposedBridge.log("  show statusbar search = " + showStatusbarSearch);
                                    try {
                                        if (!showStatusbarSearch) {
                                            ((XResources) appContext.getResources()).setReplacement("com.android.systemui", "bool", "config_show_statusbar_search", false);
                                        } else {
                                            ((XResources) appContext.getResources()).setReplacement("com.android.systemui", "bool", "config_show_statusbar_search", null);
                                        }
                                    } catch (Throwable e3) {
                                    }
                                    XposedBridge.log("\n");
                                    XposedHelpers.callStaticMethod(statusBarClass, "sendThemeConfigurationChangeMsg", 8192L);
                                } else if (intent.hasExtra("replace_notification_panel_background")) {
                                    if (xMIUI.moduleVersion == 8) {
                                        replaceNotificationPanelBackground = intent.getBooleanExtra("replace_notification_panel_background", false);
                                        notificationPanelBackgroundColor = intent.getIntExtra("notification_panel_background_color", -0x1f800000);
                                        XposedBridge.log("  replace notification panel background = " + replaceNotificationPanelBackground);
                                        XposedBridge.log("  notification panel background color = " + Integer.toHexString(notificationPanelBackgroundColor));
                                        XposedBridge.log("\n");
                                        XposedHelpers.callStaticMethod(statusBarClass, "sendThemeConfigurationChangeMsg", 8192L);
                                    }
                                } else if (intent.hasExtra("dim_enabled")) {
                                    dimLayerEnabled = intent.getBooleanExtra("dim_enabled", false);
                                    updateDimLayer();
                                    XposedBridge.log("  dim layer enable = " + dimLayerEnabled);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("dim_color")) {
                                    // keep the alpha byte, take RGB from the extra
                                    dimColor = (dimColor & ~0xffffff) | (intent.getIntExtra("dim_color", 0) & 0xffffff);
                                    updateDimLayer();
                                    XposedBridge.log("  dim layer color = " + Integer.toHexString(dimColor));
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("dim_power")) {
                                    // the power becomes the alpha byte, RGB is kept
                                    dimColor = (intent.getIntExtra("dim_power", 0) << 24) | (dimColor & 0xffffff);
                                    updateDimLayer();
                                    XposedBridge.log("  dim layer color = " + Integer.toHexString(dimColor));
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("round_screen_corners")) {
                                    dimWithBitmap = intent.getBooleanExtra("enable", false);
                                    dimRadius = intent.getIntExtra("radius", 0);
                                    updateDimLayer();
                                    XposedBridge.log("  round screen corners = " + dimWithBitmap);
                                    XposedBridge.log("  round screen radius = " + String.format("%.1f", dimRadius / 10f));
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("disable_fullscreen_keyboard")) {
                                    boolean enable = intent.getBooleanExtra("disable_fullscreen_keyboard", false);
                                    MiuiUtils.setSystemProperty("sys.dfk", Boolean.toString(enable));
                                    XposedBridge.log("  disable fullscreen keyboard = " + enable);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("remove_notification_when_dismiss_floating_window")) {
                                    removeNotificationOnFloatingDismiss = intent.getBooleanExtra("remove_notification_when_dismiss_floating_window", false);
                                    XposedBridge.log("  remove notification when dismiss floating window = " + removeNotificationOnFloatingDismiss);
                                    XposedBridge.log("\n");
                                } else if (intent.hasExtra("keyguard_show_statusbar_clock")) {
                                    keyguardShowStatusbarClock = intent.getBooleanExtra("keyguard_show_statusbar_clock", false);
                                    XposedBridge.log("  keyguard show statusbar clock = " + keyguardShowStatusbarClock);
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
                                    statusIconsVisibilityEnabled = intent.getBooleanExtra("status_icons_visibility_enable", false);
                                    alarmIconVisible = intent.getBooleanExtra("status_icons_alarm", false);
                                    bluetoothIconVisible = intent.getBooleanExtra("status_icons_bluetooth", false);
                                    bluetoothHandsfreeIconVisible = intent.getBooleanExtra("status_icons_bluetooth_battery", false);
                                    headsetIconVisible = intent.getBooleanExtra("status_icons_headset", false);
                                    gpsIconVisible = intent.getBooleanExtra("status_icons_gps", false);
                                    nfcIconVisible = intent.getBooleanExtra("status_icons_nfc", false);
                                    syncIconVisible = intent.getBooleanExtra("status_icons_sync_active", false);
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
                                    XposedBridge.log("  status icons sync visible = " + syncIconVisible);
                                    XposedBridge.log("  status icons sync error visible = " + syncErrorIconVisible);
                                    XposedBridge.log("  status icons ringer silent visible = " + ringerSilentIconVisible);
                                    XposedBridge.log("  status icons quiet mode visible = " + quietModeIconVisible);
                                    XposedBridge.log("  status icons cdma roaming visible = " + cdmaRoamingIconVisible);
                                    statusIconsVisibility.put("alarm_clock", alarmIconVisible);
                                    statusIconsVisibility.put("bluetooth", bluetoothIconVisible);
                                    statusIconsVisibility.put("bluetooth_handsfree_battery", bluetoothHandsfreeIconVisible);
                                    statusIconsVisibility.put("headset", headsetIconVisible);
                                    statusIconsVisibility.put("gps", gpsIconVisible);
                                    statusIconsVisibility.put("nfc", nfcIconVisible);
                                    statusIconsVisibility.put("sync_active", syncIconVisible);
                                    statusIconsVisibility.put("sync_failing", syncErrorIconVisible);
                                    statusIconsVisibility.put("volume", ringerSilentIconVisible);
                                    statusIconsVisibility.put("quiet", quietModeIconVisible);
                                    statusIconsVisibility.put("cdma_eri", cdmaRoamingIconVisible);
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
                                    showKeyguardCarrier = intent.getBooleanExtra("keyguard_show_statusbar_carrier", true);
                                    XposedBridge.log("  show lock screen statusbar carrier = " + showKeyguardCarrier);
                                    XposedBridge.log("\n");
                                    XposedHelpers.setBooleanField(statusBarInstance, "sShowCarrierUnderKeyguard", showKeyguardCarrier);
                                } else if (intent.hasExtra("save_screenshots_to_pictures")) {
                                    saveScreenshotsToPictures = intent.getBooleanExtra("save_screenshots_to_pictures", false);
                                    XposedBridge.log("  save screenshots to pictures = " + saveScreenshotsToPictures);
                                    MiuiUtils.setSystemProperty("sys.sstp", Boolean.toString(saveScreenshotsToPictures));
                                    XposedBridge.log("\n");
                                } else {
                                    if (xMIUI.moduleVersion == 8) {
                                        if (intent.hasExtra("enable_blur_background")) {
                                            blurBackgroundEnabled = intent.getBooleanExtra("enable_blur_background", false);
                                            XposedBridge.log("  status bar enable blur background = " + blurBackgroundEnabled);
                                            XposedBridge.log("\n");
                                            XposedHelpers.callStaticMethod(statusBarClass, "sendThemeConfigurationChangeMsg", 8192L);
                                            return;
                                        } else if (intent.hasExtra("blur_background_shade_color")) {
                                            blurBackgroundShadeColor = intent.getIntExtra("blur_background_shade_color", -0x1000000);
                                            XposedBridge.log("  status bar blur background shade color = " + Integer.toHexString(blurBackgroundShadeColor));
                                            XposedBridge.log("\n");
                                            return;
                                        } else if (intent.hasExtra("blur_background_shade_power")) {
                                            blurBackgroundShadePower = intent.getIntExtra("blur_background_shade_power", 50);
                                            XposedBridge.log("  status bar blur background shade power = " + blurBackgroundShadePower);
                                            XposedBridge.log("\n");
                                            return;
                                        } else if (intent.hasExtra("statusbar_weather_type")) {
                                            statusbarWeatherType = intent.getIntExtra("statusbar_weather_type", 0);
                                            if (statusbarWeatherType < 0 || statusbarWeatherType > 2) {
                                                statusbarWeatherType = 0;
                                            }
                                            XposedBridge.log("  status bar weather type = " + statusbarWeatherType);
                                            XposedBridge.log("\n");
                                            XposedHelpers.callStaticMethod(statusBarClass, "sendThemeConfigurationChangeMsg", 8192L);
                                            return;
                                        }
                                    }
                                    if (intent.hasExtra("handy_mode_size")) {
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
                            maxNotificationIconsCountEnabled = intent.getBooleanExtra("max_notification_icons_count_enable", false);
                            brightness = intent.getIntExtra("max_notification_icons_count", 10);
                            XposedBridge.log("  max notifications number enabled = " + maxNotificationIconsCountEnabled);
                            XposedBridge.log("  max notifications number = " + brightness);
                            XposedBridge.log("\n");
                            if (statusBarInstance != null) {
                                XposedHelpers.callMethod(statusBarInstance, "updateNotificationIcons", new Object[0]);
                            }
                            refreshViews();
                        }
                    }
                } else if (action.equals("software.fensario.xmiui.MOD_LAUNCHER_UPDATE_LAST_TOUCH_X")) {
                    lastTouchX = intent.getIntExtra("last_touch_x", -1);
                } else if (action.equals("software.fensario.xmiui.MOD_SYSTEMUI_REMOVE_NOTIFICATION")) {
                    try {
                        int key = intent.getIntExtra("key", -1);
                        ArrayList<Object> entryList = (ArrayList<Object>) XposedHelpers.getObjectField(XposedHelpers.getObjectField(statusBarInstance, "mNotificationData"), "mEntries");
                        for (int i = 0; i < entryList.size(); i++) {
                            Object entry = entryList.get(i);
                            IBinder tKey = (IBinder) XposedHelpers.getObjectField(entry, "key");
                            if (tKey.hashCode() == key) {
                                StatusBarNotification n = (StatusBarNotification) XposedHelpers.getObjectField(entry, "notification");
                                if (n.isClearable()) {
                                    Object barService = XposedHelpers.getObjectField(statusBarInstance, "mBarService");
                                    XposedHelpers.callStaticMethod(notificationHelperClass, "onNotificationClear", n, barService);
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
                        risingRingerVolumeTime = (intent.getIntExtra("rising_ringer_volume_time", 15) * 1000) / 20;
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
                    Integer count = 0;
                    integerObj = intent.getExtras().get("badge_count");
                    if (integerObj instanceof Integer) {
                        count = (Integer) integerObj;
                    } else if (integerObj instanceof String) {
                        count = Integer.valueOf((String) integerObj);
                    }
                    String packageName = intent.getStringExtra("badge_count_package_name");
                    String className = intent.getStringExtra("badge_count_class_name");
                    appBadgeCounts.put(packageName, count);
                    if (NotificationFilterHelper.isAllowed(appContext, packageName, "_message")) {
                        try {
                            XposedHelpers.callMethod(statusBarInstance, "updateAppMessage", packageName, className, count);
                        } catch (Throwable e) {
                            try {
                                int mCurrentUserId = XposedHelpers.getIntField(statusBarInstance, "mCurrentUserId");
                                XposedHelpers.callMethod(statusBarInstance, "updateAppMessage", packageName, className, count, mCurrentUserId);
                            } catch (Throwable e2) {
                            }
                        }
                    }
                } else if (intent.getAction().equals("com.sonyericsson.home.action.UPDATE_BADGE")) {
                    Object integerObj;
                    Integer count = 0;
                    integerObj = intent.getExtras().get("com.sonyericsson.home.intent.extra.badge.MESSAGE");
                    if (integerObj instanceof Integer) {
                        count = (Integer) integerObj;
                    } else if (integerObj instanceof String) {
                        count = Integer.valueOf((String) integerObj);
                    }
                    String packageName = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME");
                    String className = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME");
                    appBadgeCounts.put(packageName, count);
                    if (NotificationFilterHelper.isAllowed(appContext, packageName, "_message")) {
                        try {
                            XposedHelpers.callMethod(statusBarInstance, "updateAppMessage", packageName, className, count);
                        } catch (Throwable e) {
                            try {
                                int mCurrentUserId = XposedHelpers.getIntField(statusBarInstance, "mCurrentUserId");
                                XposedHelpers.callMethod(statusBarInstance, "updateAppMessage", packageName, className, count, mCurrentUserId);
                            } catch (Throwable e2) {
                            }
                        }
                    }
                } else if (action.equals("software.fensario.xmiui.LAUNCHER_START")) {
                    // counts launcher restarts that follow each other within 30 seconds
                    int lastLauncherStartReboots = MiuiUtils.getSystemPropertyInt("sys.llr", 0);
                    long currentTime = System.currentTimeMillis();
                    long lastLauncherStartTime = MiuiUtils.getSystemPropertyLong("sys.llst", currentTime);
                    if (currentTime - lastLauncherStartTime < 30000) {
                        lastLauncherStartReboots++;
                        MiuiUtils.setSystemProperty("sys.llr", Integer.toString(lastLauncherStartReboots));
                    } else {
                        MiuiUtils.setSystemProperty("sys.llr", "0");
                    }
                    MiuiUtils.setSystemProperty("sys.llst", Long.toString(currentTime));
                } else if (action.equals("software.fensario.xmiui.MOD_LAUNCHER_APPLY")) {
                    MiuiUtils.setSystemProperty("sys.llr", "0");
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    clockUpdating = false;
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    clockUpdating = true;
                    if (!clockTickScheduled && clockHandler != null && clockTickRunnable != null) {
                        if (clockFormatCustom && clockFormatActive) {
                            clockHandler.post(clockTickRunnable);
                        }
                    }
                }
            }
        };
    }

    public static class SizeAwareTextSwitcher extends TextSwitcher {
        public SizeAwareTextSwitcher(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (controller != null) {
                controller.refreshText();
            }
        }
    }

}
