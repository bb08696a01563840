package software.fensario.xmiui;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.text.SpannedString;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class SystemUiHooks {

    private static boolean batteryHidden;
    private static int signalClusterShow;
    private static int clockPosition;
    private static int clockTextSize;
    private static @SuppressLint("StaticFieldLeak") FrameLayout statusBarFrame;
    private static boolean shadeStatusbar;
    private static @SuppressLint("StaticFieldLeak") FrameLayout expandedSimpleStatusBar;
    private static @SuppressLint("StaticFieldLeak") SizeAwareTextSwitcher tickerTextSwitcher;
    private static boolean customIconsColors;
    private static boolean rightWifiIcon;
    private static @SuppressLint("StaticFieldLeak") ImageSwitcher imageSwitcher;
    private static int signalClusterDimensMult;
    private static int notificationIconsDimensMult;
    private static int networkSpeedPosition;
    private static int dataPosition;
    private static boolean customStatusbarColors;
    private static int lastPage;
    private static int pageIndex;
    private static int lineSpacing;
    private static int batteryTextPos;
    private static boolean clockEnabled;
    private static boolean statusIconsVisibilityEnabled;
    private static boolean customNotificationsColors;
    private static boolean extraOptionEnabled;
    private static boolean hooksEnabled;
    private static boolean darkMode = false;
    private static int colorDark;
    private static int activeColor;
    private static int statusBarMode;
    private static int statusBarStyle;
    private static float firstOffset;
    private static float secondOffset;
    private static @SuppressLint("StaticFieldLeak") Context appContext;
    private static PowerManager powerManager;
    private static Object batteryController;
    private static Object statusBarInstance;

    // Expand/collapse animation state, resolved by reflection.
    private static Object animator;
    private static Class<?> animationClass;
    private static int collapsedHeight;
    private static int expandedHeight;
    private static String hideMethodName;
    private static String fieldName;
    private static String setVisibleMethodName;
    private static String refreshMethodName;
    private static String staticMethodName;

    // Digit resources for the custom clock.
    private static Drawable[] digitDrawables;
    private static @SuppressLint("StaticFieldLeak") LinearLayout clockLayout;
    private static @SuppressLint("StaticFieldLeak") LinearLayout[] leftLayouts = new LinearLayout[2];
    private static @SuppressLint("StaticFieldLeak") LinearLayout[] rightLayouts = new LinearLayout[2];
    private static @SuppressLint("StaticFieldLeak") LinearLayout[] centerTickerRow = new LinearLayout[2];
    private static @SuppressLint("StaticFieldLeak") LinearLayout[] batteryNumLayouts = new LinearLayout[2];
    private static int notificationIconsStyle;
    private static @SuppressLint("StaticFieldLeak") LinearLayout[] iconRow = new LinearLayout[2];
    private static @SuppressLint("StaticFieldLeak") LinearLayout[] batteryChargingLayouts = new LinearLayout[2];
    private static @SuppressLint("StaticFieldLeak") LinearLayout[] dataRows = new LinearLayout[2];
    private static int batteryNumId;
    private static @SuppressLint("StaticFieldLeak") TextView[] clockViews = new TextView[2];
    private static @SuppressLint("StaticFieldLeak") TextView[] networkSpeedViews = new TextView[2];
    private static @SuppressLint("StaticFieldLeak") View[] firstIndicators = new View[2];
    private static @SuppressLint("StaticFieldLeak") View[] secondIndicators = new View[2];
    private static @SuppressLint("StaticFieldLeak") View[] iconGroups = new View[2];
    private static @SuppressLint("StaticFieldLeak") View[] optionalIcons = new View[2];
    private static @SuppressLint("StaticFieldLeak") View[] batteryLabelViews = new View[2];
    private static HashMap<String, Boolean> iconOverrideFlags = new HashMap<>();
    private static HashMap<String, Boolean> iconVisibilityFlags = new HashMap<>();

    private static int baseClockSize;

    private static void rebuildLayout(int idx) {
        try {
            // Views are cleared from their containers first because addView throws if the child
            // still has a parent.
            leftLayouts[idx].removeAllViews();
            rightLayouts[idx].removeAllViews();
            centerTickerRow[idx].removeAllViews();
            MiuiUtils.removeFromParent(firstIndicators[idx]);
            MiuiUtils.removeFromParent(secondIndicators[idx]);
            if (rightWifiIcon) {
                batteryChargingLayouts[idx].addView(secondIndicators[idx]);
                batteryChargingLayouts[idx].addView(firstIndicators[idx]);
            } else {
                // Inserting second and then first at index 0 puts first at the very start,
                // followed by second. The other branch appends them, so first ends up last.
                batteryChargingLayouts[idx].addView(secondIndicators[idx], 0);
                batteryChargingLayouts[idx].addView(firstIndicators[idx], 0);
            }
            // Re-position the battery number view within its layout.
            View powerSimpleView = batteryNumLayouts[idx].findViewById(batteryNumId);
            MiuiUtils.removeFromParent(powerSimpleView);
            if (batteryTextPos == 0) {
                batteryNumLayouts[idx].addView(powerSimpleView, 0);
            } else {
                batteryNumLayouts[idx].addView(powerSimpleView);
            }
            if (batteryHidden) {
                batteryLabelViews[idx].setVisibility(View.GONE);
            } else {
                batteryLabelViews[idx].setVisibility(View.VISIBLE);
            }
            MiuiUtils.removeFromParent(clockViews[idx]);
            // A position other than 0, 1 or 2 leaves the view detached, because it was removed
            // above and never re-added.
            if (clockPosition == 0) {
                leftLayouts[idx].addView(clockViews[idx]);
            } else if (clockPosition == 1) {
                centerTickerRow[idx].addView(clockViews[idx]);
            } else if (clockPosition == 2) {
                rightLayouts[idx].addView(clockViews[idx]);
            }
            if (notificationIconsStyle == 0) {
                leftLayouts[idx].addView(batteryNumLayouts[idx]);
            } else if (notificationIconsStyle == 1) {
                centerTickerRow[idx].addView(batteryNumLayouts[idx]);
            } else if (notificationIconsStyle == 2) {
                // Views go in at index 0 of the right layout, so later ones land further left. The
                // final order is data, network speed, icon row, charging, battery number, then the
                // clock appended at the end.
                rightLayouts[idx].addView(batteryNumLayouts[idx], 0);
            }
            if (pageIndex == 0) {
                leftLayouts[idx].addView(batteryChargingLayouts[idx]);
            } else if (pageIndex == 1) {
                centerTickerRow[idx].addView(batteryChargingLayouts[idx]);
            } else if (pageIndex == 2) {
                rightLayouts[idx].addView(batteryChargingLayouts[idx], 0);
            }
            if (lastPage == 0) {
                leftLayouts[idx].addView(iconRow[idx]);
            } else if (lastPage == 1) {
                centerTickerRow[idx].addView(iconRow[idx]);
            } else if (lastPage == 2) {
                rightLayouts[idx].addView(iconRow[idx], 0);
            }
            if (networkSpeedPosition == 0) {
                leftLayouts[idx].addView(networkSpeedViews[idx]);
            } else if (networkSpeedPosition == 1) {
                centerTickerRow[idx].addView(networkSpeedViews[idx]);
            } else if (networkSpeedPosition == 2) {
                rightLayouts[idx].addView(networkSpeedViews[idx], 0);
            }
            if (dataPosition == 0) {
                leftLayouts[idx].addView(dataRows[idx]);
            } else if (dataPosition == 1) {
                centerTickerRow[idx].addView(dataRows[idx]);
            } else if (dataPosition == 2) {
                rightLayouts[idx].addView(dataRows[idx], 0);
            }
            if (signalClusterShow == 0) {
                iconGroups[idx].setVisibility(View.VISIBLE);
                if (optionalIcons[idx] != null) {
                    optionalIcons[idx].setVisibility(View.VISIBLE);
                }
            } else if (signalClusterShow == 1) {
                iconGroups[idx].setVisibility(View.VISIBLE);
                if (optionalIcons[idx] != null) {
                    optionalIcons[idx].setVisibility(View.GONE);
                }
            } else if (signalClusterShow == 2) {
                iconGroups[idx].setVisibility(View.GONE);
                if (optionalIcons[idx] != null) {
                    optionalIcons[idx].setVisibility(View.VISIBLE);
                }
            }
            // The multiplier is a percentage, e.g. 150 gives 1.5.
            float scale = ((float)signalClusterDimensMult) / 100;
            scaleViewImages(batteryChargingLayouts[idx], scale);
            recycleImages(iconRow[idx]);
            XposedHelpers.callMethod(networkSpeedViews[idx], "updateNetworkSpeed");
            clockViews[idx].setTextSize(clockTextSize);
        } catch (Throwable t) {
            XposedBridge.log(t);
        }
    }

    private static void tintViewTree(View root, int txtColor, int iconColor) {
        // Only the children of a ViewGroup are tinted; a bare TextView or ImageButton passed as
        // root is ignored.
        if (root == null || !(root instanceof ViewGroup)) return;
        ViewGroup container = (ViewGroup) root;
        for (int i = 0; i < container.getChildCount(); i++) {
            View cur = container.getChildAt(i);
            if (cur instanceof ViewGroup) {
                tintViewTree(cur, txtColor, iconColor);
            } else if (cur instanceof TextView) {
                TextView tv = (TextView) cur;
                if (tv.getText() instanceof SpannedString) {
                    // Replacing spanned text with its plain string drops any colour spans, which
                    // would otherwise override the colour set below.
                    tv.setText(tv.getText().toString());
                }
                // Title views keep the full colour; all other text gets the dimmed one.
                if (tv.getId() == android.R.id.title) {
                    tv.setTextColor(txtColor);
                } else {
                    int textColor = txtColor;
                    // Lower the alpha of opaque enough colours, keeping the RGB part.
                    if ((textColor >>> 24) >= 0x60) {
                        // Takes 0x40 off the alpha byte and keeps RGB, e.g. 0xFF112233 becomes
                        // 0xBF112233. The 0x60 floor keeps the result at 0x20 or more, so the
                        // subtraction never borrows into the sign bit.
                        textColor = ((textColor & ~0xffffff) - (0x40 << 24)) | (textColor & 0xffffff);
                    }
                    tv.setTextColor(textColor);
                }
                // Index 0 of the relative compound drawables is the start drawable. mutate() keeps
                // the filter from reaching other users of the same drawable state.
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
    private static boolean animateToggle(float yOffset, View item) {
        boolean result = false;
        boolean expand = yOffset >= 0;
        // A yOffset of exactly 0 counts as expanding.
        if (shouldResize(item, expand)) {
            // Returns false when the animator was never resolved, even if the item could be
            // resized.
            if (animator == null) return result;
            XposedHelpers.callMethod(animator, hideMethodName, item, View.INVISIBLE);
            if (expand) {
                // The field gets the collapsed height when expanding and the expanded height when
                // collapsing.
                XposedHelpers.setFloatField(animator, fieldName, collapsedHeight);
            } else {
                XposedHelpers.setFloatField(animator, fieldName, expandedHeight);
            }
            XposedHelpers.callMethod(animator, setVisibleMethodName, true);
            XposedHelpers.callMethod(animator, refreshMethodName);
            XposedHelpers.callStaticMethod(animationClass, staticMethodName, item, expand);
            result = true;
        }
        return result;
    }

    private static void tintIcons(View iconView, boolean forceDark) {
        if (iconView == null) return;
        int tintColor = forceDark ? colorDark : activeColor;
        if (iconView instanceof ImageView) {
            // Both flags must be on; otherwise the filter is cleared, which puts back the icon's
            // own colours.
            if (customStatusbarColors && customIconsColors) {
                ((ImageView) iconView).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            } else {
                ((ImageView) iconView).setColorFilter(null);
            }
        } else if (iconView instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) iconView;
            for (int j = 0; j < vg.getChildCount(); j++) {
                tintIcons(vg.getChildAt(j), forceDark);
            }
        }
    }

    /**
     * Index 0 of the per-bar arrays belongs to statusBarFrame and index 1 to
     * expandedSimpleStatusBar; rebuildLayout uses the same two indices.
     */
    private static void layoutSideFrames() {
        initTickerViews(statusBarFrame, 0);
        initTickerViews(expandedSimpleStatusBar, 1);
    }

    private static void refreshViews() {
        rebuildLayout(0);
        rebuildLayout(1);
        if (imageSwitcher != null) {
            // The size is a percentage of baseClockSize, e.g. 80 with a base of 50 gives 40.
            int newSize = (int) (((float) notificationIconsDimensMult / 100) * baseClockSize);
            ViewGroup.LayoutParams params = imageSwitcher.getLayoutParams();
            params.width = newSize;
            params.height = newSize;
            imageSwitcher.setLayoutParams(params);
        }
        if (tickerTextSwitcher != null) {
            ((TextView) tickerTextSwitcher.getChildAt(0)).setTextSize(lineSpacing);
            ((TextView) tickerTextSwitcher.getChildAt(1)).setTextSize(lineSpacing);
        }
        if (batteryController != null) {
            XposedHelpers.callMethod(batteryController, "updateViews");
        }
        if (shadeStatusbar) {
            // darkMode swaps which of the two colours is used as background.
            if (statusBarFrame != null) statusBarFrame.setBackgroundColor(darkMode ? activeColor : colorDark);
            if (expandedSimpleStatusBar != null) expandedSimpleStatusBar.setBackgroundColor(darkMode ? activeColor : colorDark);
        } else {
            // 0 is a fully transparent background.
            if (statusBarFrame != null) statusBarFrame.setBackgroundColor(0);
            if (expandedSimpleStatusBar != null) expandedSimpleStatusBar.setBackgroundColor(0);
        }
    }

    private static void updateClock() {
        if (clockLayout != null) {
            if (!clockEnabled) {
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
                // In 12-hour mode Calendar.HOUR gives 0 to 11; together with the fix below the
                // hour is 1 to 12.
                int hour = is24h ? now.get(Calendar.HOUR_OF_DAY) : now.get(Calendar.HOUR);
                // Calendar.HOUR is 0 at twelve o'clock.
                if (!is24h && hour == 0) {
                    hour = 12;
                }
                int minute = now.get(Calendar.MINUTE);
                // 24-hour time always shows the tens digit, e.g. 07. 12-hour time hides it below
                // 10, e.g. 7.
                if (is24h || hour > 9) {
                    ImageView hourTens = (ImageView) clockLayout.getChildAt(0);
                    // digitDrawables must hold at least ten entries, indexed by digit value.
                    hourTens.setImageDrawable(digitDrawables[hour / 10]);
                    hourTens.setVisibility(View.VISIBLE);
                    ((ImageView) clockLayout.getChildAt(1)).setImageDrawable(digitDrawables[hour % 10]);
                } else {
                    ((ImageView) clockLayout.getChildAt(0)).setVisibility(View.GONE);
                    ((ImageView) clockLayout.getChildAt(1)).setImageDrawable(digitDrawables[hour]);
                }
                // Child 2 is never touched here; the minute digits are children 3 and 4, and the
                // minute tens digit is always shown, e.g. 05.
                ImageView minTens = (ImageView) clockLayout.getChildAt(3);
                minTens.setImageDrawable(digitDrawables[minute / 10]);
                minTens.setVisibility(View.VISIBLE);
                ((ImageView) clockLayout.getChildAt(4)).setImageDrawable(digitDrawables[minute % 10]);
            }
        }
    }

    private static void updateStatusIcons() {
        if (statusBarInstance != null) {
            try {
                List<?> statusBars = (List<?>) XposedHelpers.getObjectField(statusBarInstance, "mStatusBars");
                for (int count = 0; count < statusBars.size(); count++) {
                    Object statusBar = statusBars.get(count);
                    // Null bars are skipped. A missing field throws and ends the loop for all
                    // remaining bars, because the catch wraps the whole loop.
                    if (statusBar == null) continue;
                    ViewGroup statusIconContainer = (ViewGroup) XposedHelpers.getObjectField(statusBar, "mStatusIcons");
                    for (int j = 0; j < statusIconContainer.getChildCount(); j++) {
                        View iconView = statusIconContainer.getChildAt(j);
                        String slot = (String) XposedHelpers.getObjectField(iconView, "mSlot");
                        Boolean overrideFlag = iconOverrideFlags.get(slot);
                        // Slots missing from iconOverrideFlags are left exactly as the system set
                        // them.
                        if (overrideFlag == null) continue;
                        Boolean desiredVisible = iconVisibilityFlags.get(slot);
                        // With visibility control on, an icon shows only if its override flag is
                        // true and a visibility value exists; in every other case it is hidden.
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
}
