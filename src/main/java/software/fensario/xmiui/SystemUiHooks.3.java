package software.fensario.xmiui;

import android.app.Notification;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XResources;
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
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import java.lang.reflect.Constructor;

public class SystemUiHooks {
	private static int activeColor;
	private static TickerController controller;
	private static int dimColor;
	private static int dimRadius;
	private static boolean dimLayerEnabled;
	private static boolean dimWithBitmap;
	private static boolean attached;
	private static boolean active;
	private static boolean customStatusbarColors;
	private static boolean customNotificationsColors;
	private static Object statusBarInstance;
	private static int colorDark;
	private static int recentsAnimationDirection;
	
	private static int recentsAnimationAngle;

	private static ImageSwitcher imageSwitcher;
	private static SizeAwareTextSwitcher tickerTextSwitcher;

	private static int statusIconsDimensMult;
	private static int iconMaxHeight;
	private static int baseClockSize;

	private static Constructor<?> animatedImageViewConstructor;
	
	private static int animationCounter = 0;
	private static Context appContext;
	
	private static boolean hidePcMode;
	
	private static boolean dimLayerAdded = false;

	/**
	 * Adds the dim window when either dimming mode is on, removes it when both are off, then
	 * repaints it. dimLayerAdded records whether anchorView is attached, so it is never added
	 * twice or removed while detached.
	 */
	public static void updateDimLayer() {
		try {
			if (!dimLayerEnabled && !dimWithBitmap && dimLayerAdded) {
				WindowManager wMgr = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
				dimLayerAdded = false;
				wMgr.removeView(anchorView);
			} else if (!dimLayerAdded){
				WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT);
				layoutParams.type = 2015;
				layoutParams.flags = 
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
				layoutParams.flags |= 0x1000000;

				XposedHelpers.setIntField(
						layoutParams,
						"privateFlags",
						XposedHelpers.getIntField(layoutParams, "privateFlags")
								| 2);
				layoutParams.format = PixelFormat.TRANSLUCENT;

				layoutParams.setTitle("xMIUI DimLayer");
				
				WindowManager wMgr = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
				dimLayerAdded = true;
				wMgr.addView(anchorView, layoutParams);
			}

			// With only dimWithBitmap on, the foreground is 0 (fully transparent). The inside of
			// the bitmap then stays clear and only the black rounded-off corners are drawn.
			int color = dimLayerEnabled ? dimColor : 0;

			// The swap treats screenSize as stored in portrait order, so in landscape the bitmap
			// still covers the window in its current shape.
			int width = screenSize.x;
			int height = screenSize.y;
			
			if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				width = screenSize.y;
				height = screenSize.x;
			}
			
			// Nothing is painted when both modes are off, because the view was just removed above.
			if (dimLayerAdded) {
				if (dimWithBitmap) {
					// dimRadius is kept in tenths of a dp: a value of 125 gives a 12.5 dp corner
					// radius.
					anchorView
							.setBackground(new BitmapDrawable(createRoundedBitmap(
									width, height, MiuiUtils.dpToPx(appContext,
											((float) dimRadius) / 10), 0xff000000,
									color)));
				} else {
					anchorView.setBackgroundColor(color);
				}
			}
		} catch (Throwable t) {
			// Any failure is logged and swallowed, so a window error never propagates into the
			// hooked SystemUI code.
			XposedBridge.log(t);
		}
	}

	/**
	 * Shows the ticker only if the status bar and controller exist, the bar is attached, lights
	 * are on, the device is provisioned, the notification belongs to a current profile and it has
	 * ticker text. Each failed check returns silently.
	 */
	static void showTickerIfAllowed(StatusBarNotification notification,
			boolean allowOpenDrawer) {
		if (statusBarInstance == null) {
			return;
		}
		if (controller == null) {
			XposedBridge.log("mTicker = null ******************************");
			return;
		}
		if (!attached
				|| !(Boolean) XposedHelpers.callMethod(statusBarInstance, "areLightsOn")
				|| !(Boolean) XposedHelpers.callMethod(statusBarInstance, "isDeviceProvisioned")) {
			return;
		}
		// The profile check is optional: if the call throws, the notification is treated as
		// allowed.
		try {
			if (!(Boolean) XposedHelpers.callMethod(statusBarInstance,
					"isNotificationForCurrentProfiles", notification)) {
				return;
			}
		} catch (Throwable t) {
		}

		Notification n = notification.getNotification();
		
		// extractNotification can fill this field from the extras; without ticker text nothing is
		// shown.
		if (n.tickerText == null) {
			return;
		}

		// the status bar window must still be attached
		if (frameA == null || frameA.getWindowToken() == null) {
			return;
		}

		controller.showTicker(notification);
	}

	/**
	 * Fills the whole bitmap with background, then paints the rounded rect in foreground. The
	 * corners keep the background colour. Bitmap.createBitmap throws if width or height is not
	 * positive.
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
		// SRC_IN instead of the default SRC_OVER makes the foreground replace the opaque
		// background rather than blend over it. A translucent or zero foreground therefore shows
		// through as translucent or clear.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawRoundRect(new RectF(0, 0, width, height), r, r, paint);
		return out;
	}

	// fills an empty ticker text from the title and text extras
	static StatusBarNotification extractNotification(Object thisObject) {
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
			
			// Example: title "Mail" and text "3 new" give "Mail: 3 new". If both are empty,
			// tickerText is left as it was. The notification object is changed in place.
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
	 * Walks nested groups and sizes each ImageView to its drawable's intrinsic size times
	 * multiplier, centred vertically in frame or linear parents. Example: 24x24 at 1.3 becomes
	 * 31x31, because the cast truncates 31.2. Views without a drawable, or any multiplier of 0 or
	 * less, collapse to 0x0. Children that are neither groups nor image views are left alone.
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
					scaleViewImages((ViewGroup) viewToUpdate, multiplier);
				} else if (viewToUpdate instanceof ImageView) {
					ImageView imageViewToUpdate = (ImageView) viewToUpdate;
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

	private static int iconGroupId;
	private static int indicatorAId;
	private static int indicatorBId;
	private static int batteryId;
	private static int batteryNumId;
	private static int iconRowId;
	private static int networkSpeedViewId;
	private static int offsetC;
	private static int offsetD;
	private static int iconsId;
	private static int clockId;
	private static int leftContainerId;
	private static int innerContainerId;
	private static boolean showStatusbarSearch;

	private static boolean replaceNotificationPanelBackground;
	private static int notificationPanelBackgroundColor;
	private static int offsetF;
	private static int batteryChargingIconId;

	/**
	 * Whenever its size changes, asks the controller to refresh the text, so text laid out for the
	 * old width is redone.
	 */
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
	
	/**
	 * Reloads preferences first so every replacement below uses current values. This runs while
	 * SystemUI resources are being set up.
	 */
	protected static void initPackageResources(
			final xMIUI.ModPreferences modPreferences, XC_InitPackageResources.InitPackageResourcesParam rparam) {
		XposedBridge.log("xMIUI: ModSystemUI->initResources()");
		modPreferences.reloadPrefs();

		// statusbar search toggle
		showStatusbarSearch = modPreferences.getBoolean("pref_cat_systemui_show_statusbar_search", true);
		XposedBridge.log("  show statusbar search = " + showStatusbarSearch);
		
		// Errors here are ignored so that the rest of the replacements still run.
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

		if (xMIUI.moduleVersion == 8) {
			// custom notifications panel background
			int resId1 = rparam.res.getIdentifier("notification_list_bg",
					"drawable", "com.android.systemui");
			int resId2 = rparam.res.getIdentifier("toggles_bg", "drawable",
					"com.android.systemui");
			int resId3 = rparam.res.getIdentifier("notification_item_bg",
					"drawable", "com.android.systemui");

			XResources.DrawableLoader drawableLoader = new XResources.DrawableLoader() {
				@Override
				public Drawable newDrawable(XResources res, int id)
						throws Throwable {
					// The loader clears its own replacement while fetching the stock drawable and
					// reinstalls itself afterwards. Without that, getDrawable would route back
					// into this same loader. The MULTIPLY filter tints the original, so white
					// areas take the chosen colour and dark areas stay dark.
					if (replaceNotificationPanelBackground && id != 0) {
						res.setReplacement(id, null);
						Drawable drawable = res.getDrawable(id);
						res.setReplacement(id, this);

						if (drawable != null) {
							drawable.setColorFilter(
									notificationPanelBackgroundColor,
									PorterDuff.Mode.MULTIPLY);
							return drawable;
						}
					}
					return null;
				}
			};

			// getIdentifier returns 0 for a name that doesn't exist, so only resources that were
			// found get a loader.
			if (resId1 > 0) {
				rparam.res.setReplacement(resId1, drawableLoader);
			}
			if (resId2 > 0) {
				rparam.res.setReplacement(resId2, drawableLoader);
			}
			if (resId3 > 0) {
				rparam.res.setReplacement(resId3, drawableLoader);
			}
		}

		// custom statusbar colors
		customStatusbarColors = modPreferences.getBoolean("pref_cat_systemui_custom_statusbar_colors", false);
		// Colours are read only when custom colours are on. currentStatusbarColor starts from the
		// light colour.
		if (customStatusbarColors) {
			activeColor = modPreferences.getInt("pref_cat_systemui_statusbar_light_color", 0xCCFFFFFF);
			colorDark = modPreferences.getInt("pref_cat_systemui_statusbar_dark_color", 0xA6000000);
			rparam.res.setReplacement("com.android.systemui", "color",
					"status_bar_textColor", activeColor);
			rparam.res.setReplacement("com.android.systemui", "color",
					"status_bar_textColor_darkmode", colorDark);

			currentStatusbarColor = activeColor;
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

	private static int currentStatusbarColor;

	private static Point screenSize = new Point();
	
	/**
	 * f(t) = sqrt(1 - (t-1)^2), starting fast and settling slowly. Examples: f(0)=0, f(0.5)≈0.866,
	 * f(1)=1. Inputs below 0 or above 2 give NaN.
	 */
	static class CircularEaseOut implements Interpolator 
	{
	    public static final CircularEaseOut INSTANCE = new CircularEaseOut();

	    @Override
	    public float getInterpolation(float input) { 
	      input=input-1.0f;
	      return (float) Math.sqrt(1.0f-(input*input)); 
	    }
	}

	static class AnimatedTicker extends TickerController {

		AnimatedTicker(Context context, View view) {
			super(context, view);
		}

		private Animation createAnimation(int resId,
				Animation.AnimationListener animationListener) {
			Animation a = AnimationUtils.loadAnimation(appContext, resId);
			if (animationListener != null) {
				a.setAnimationListener(animationListener);
			}
			return a;
		}

		@Override
		public void animateIn() {
			// animationRunning stays true until the out animation's collapseListener ends;
			// animateIn never clears it.
			animationRunning = true;
			frameArray[0].setVisibility(View.GONE);
			overlayView.setVisibility(View.VISIBLE);
			
			overlayView.startAnimation(createAnimation(inAnimRes, null));
			// gravityMode and alphaLevel are passed to loadAnimation as animation resource ids.
			frameArray[0].startAnimation(createAnimation(gravityMode, null));
		}

		@Override
		public void animateOut() {
			frameArray[0].setVisibility(View.VISIBLE);
			overlayView.setVisibility(View.GONE);
			frameArray[0].startAnimation(createAnimation(alphaLevel, null));
			overlayView.startAnimation(createAnimation(pushDownOutAnim, collapseListener));
		}

	}
	
	private static boolean animationRunning;

	private static Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animationRunning = false;
		}
	};

	private static View overlayView;
	private static boolean clockUpdating = true;
	private static boolean autoExpandNotifications;

	private static boolean saveScreenshotsToPictures;
	
	private static FrameLayout[] frameArray = new FrameLayout[2];
	private static LinearLayout[] layoutArrayA = new LinearLayout[2];
	private static LinearLayout[] layoutArrayB = new LinearLayout[2];
	private static LinearLayout[] centerTickerRow = new LinearLayout[2];
	private static LinearLayout[] layoutArrayD = new LinearLayout[2];
	private static LinearLayout[] iconRow = new LinearLayout[2];
	private static LinearLayout[] batteryChargingLayouts = new LinearLayout[2];
	private static LinearLayout[] dataRows = new LinearLayout[2];
	private static TextView[] clockViews = new TextView[2];
	private static TextView[] networkSpeedViews = new TextView[2];
	private static View[] indicatorsA = new View[2];
	private static View[] indicatorsB = new View[2];
	private static View[] iconGroups = new View[2];
	private static View[] optionalIcons = new View[2];
	private static TextView[] textArrayC = new TextView[2];

	private static View[] batteryLabelViews = new View[2];

	private static View anchorView;

	private static FrameLayout frameA;
	
	/**
	 * Rebuilds one status bar layout, slot index 0 or 1 of every array. It places clock and data
	 * on the left, icons and battery on the right, and a centred ticker row between them. Each
	 * view is detached before it is re-added, because Android throws when adding a view that
	 * already has a parent. A missing id throws, and the rest of the setup for that index is
	 * skipped after logging.
	 */
	private static void initTickerViews(ViewGroup vg, int index) {
		try {
			Resources res = appContext.getResources();
			RelativeLayout centerLayout = (RelativeLayout) vg
					.findViewById(iconsId);
			clockViews[index] = (TextView) vg.findViewById(clockId);
			dataRows[index] = (LinearLayout) vg.findViewById(leftContainerId);

			ViewGroup iconStyleLayout = (ViewGroup) vg.findViewById(innerContainerId);

			// right
			batteryChargingLayouts[index] = (LinearLayout) vg
					.findViewById(offsetD);
			iconGroups[index] = batteryChargingLayouts[index]
					.findViewById(iconGroupId);

			// remove existing views from parents
			MiuiUtils.removeFromParent(centerLayout);
			if (offsetF > 0) {
				optionalIcons[index] = batteryChargingLayouts[index]
						.findViewById(offsetF);
			}
			// optionalIcons is looked up before batteryChargingLayouts is moved, and is read only
			// when offsetF is set.
			MiuiUtils.removeFromParent(clockViews[index]);
			MiuiUtils.removeFromParent(dataRows[index]);
			MiuiUtils.removeFromParent(iconStyleLayout);

			// left
			layoutArrayA[index] = new LinearLayout(appContext);
			layoutArrayA[index].setOrientation(LinearLayout.HORIZONTAL);
			layoutArrayA[index].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			// right
			layoutArrayB[index] = new LinearLayout(appContext);
			layoutArrayB[index].setOrientation(LinearLayout.HORIZONTAL);
			layoutArrayB[index].setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			
			// center
			centerTickerRow[index] = new LinearLayout(appContext);
			centerTickerRow[index].setOrientation(LinearLayout.HORIZONTAL);
			centerTickerRow[index].setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);

			// battery
			layoutArrayD[index] = new LinearLayout(appContext);
			layoutArrayD[index].setOrientation(LinearLayout.HORIZONTAL);
			layoutArrayD[index].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			View batteryChargingIcon = iconStyleLayout
					.findViewById(batteryChargingIconId);
			MiuiUtils.removeFromParent(batteryChargingIcon);

			layoutArrayD[index].addView(batteryChargingIcon);
			
			batteryLabelViews[index] = iconStyleLayout
					.findViewById(batteryId);
			MiuiUtils.removeFromParent(batteryLabelViews[index]);
			layoutArrayD[index].addView(batteryLabelViews[index]);

			textArrayC[index] = (TextView) iconStyleLayout
					.findViewById(batteryNumId);
			MiuiUtils.removeFromParent(textArrayC[index]);
			layoutArrayD[index].addView(textArrayC[index]);

			// status icon row
			iconRow[index] = new LinearLayout(appContext);
			iconRow[index].setOrientation(LinearLayout.HORIZONTAL);
			iconRow[index].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			View iconRows = iconStyleLayout.findViewById(iconRowId);
			MiuiUtils.removeFromParent(iconRows);

			iconRow[index].addView(iconRows);

			networkSpeedViews[index] = (TextView) iconStyleLayout
					.findViewById(networkSpeedViewId);
			MiuiUtils.removeFromParent(networkSpeedViews[index]);

			View extraIconView = iconStyleLayout.findViewById(offsetC);
			MiuiUtils.removeFromParent(extraIconView);

			iconRow[index].addView(extraIconView);

			MiuiUtils
					.removeFromParent(batteryChargingLayouts[index]);
			iconStyleLayout.setVisibility(View.GONE);

			// add views to containers
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			centerLayout.addView(layoutArrayA[index], rlp);
			
			RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			centerLayout.addView(layoutArrayB[index], rlp2);
			
			RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			rlp3.addRule(RelativeLayout.CENTER_IN_PARENT);
			centerLayout.addView(centerTickerRow[index], rlp3);

			layoutArrayA[index].addView(clockViews[index]);
			layoutArrayA[index].addView(dataRows[index]);
			layoutArrayB[index].addView(iconRow[index]);
			layoutArrayB[index].addView(batteryChargingLayouts[index]);
			layoutArrayB[index].addView(layoutArrayD[index]);
			
			ViewGroup iconGroup = (ViewGroup) batteryChargingLayouts[index]
					.findViewById(iconGroupId);

			indicatorsA[index] = iconGroup
					.findViewById(indicatorAId);
			MiuiUtils.removeFromParent(indicatorsA[index]);

			indicatorsB[index] = iconGroup
					.findViewById(indicatorBId);
			MiuiUtils.removeFromParent(indicatorsB[index]);

			// Both views are inserted at position 0, so indicatorsA ends up first, then
			// indicatorsB, ahead of the existing children.
			batteryChargingLayouts[index].addView(indicatorsB[index], 0);
			batteryChargingLayouts[index].addView(indicatorsA[index], 0);
			batteryChargingLayouts[index].setGravity(Gravity.CENTER_VERTICAL);

			frameArray[index] = new FrameLayout(appContext);
			MiuiUtils.removeFromParent(iconStyleLayout);
			frameArray[index].addView(centerLayout,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			vg.addView(frameArray[index],
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// The ticker overlay, the switchers and the controller are built only once, for index
			// 0.
			if (index == 0) {
				LinearLayout overlay = new LinearLayout(appContext);
				overlay.setOrientation(LinearLayout.HORIZONTAL);
				overlay.setAnimationCacheEnabled(false);
				overlay.setPadding(MiuiUtils.dpToPx(res, 6), 0,
						MiuiUtils.dpToPx(res, 6), 0);
				overlay.setGravity(Gravity.CENTER_VERTICAL);
				ImageSwitcher is = new ImageSwitcher(appContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						baseClockSize, baseClockSize);
				params.rightMargin = MiuiUtils.dpToPx(res, 4);

				// animatedImageViewConstructor must already be set. An ImageSwitcher, like a
				// TextSwitcher, alternates between exactly two children and throws on a third.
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
				TextView tv1 = new TextView(appContext);
				tv1.setSingleLine();
				tickerText.addView(tv1, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				TextView tv2 = new TextView(appContext);
				tv2.setSingleLine();
				tickerText.addView(tv2, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				
				overlay.addView(tickerText, lp);
				// The overlay starts hidden; animateIn makes it visible and hides the normal
				// frame.
				overlay.setVisibility(View.GONE);
				vg.addView(overlay, RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				overlayView = overlay;

				imageSwitcher = is;
				tickerTextSwitcher = tickerText;
				// The controller is created last, once the overlay and both switchers are
				// assigned. showTickerIfAllowed does nothing while it is still null.
				controller = new AnimatedTicker(appContext, vg);
			}
		} catch (Throwable t) {

			XposedBridge.log(t);
		}
	}
	
	/**
	 * Scales the drawable so its height fits iconMaxHeight, then by statusIconsDimensMult percent.
	 * Example: 48x48, iconMaxHeight 24 and 125 give 0.5 × 1.25 = 0.625, so 30x30. Setting both min
	 * and max pins the view to that size. A null drawable leaves the view unchanged.
	 */
	private static void scaleImageToFit(ImageView displayImage) {
		Drawable d = displayImage.getDrawable();
		if (d == null) {
			XposedBridge.log("\n");
			return;
		}

		float multiplier = ((float) iconMaxHeight) / d.getIntrinsicHeight();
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

}
