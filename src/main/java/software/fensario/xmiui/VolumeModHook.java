/*
 * Xposed hooks that alter a system volume dialog class: they can add a separate
 * notification-volume row, move the panel vertically, open it expanded and override its auto-hide
 * timeout. The settings live in static fields, which initVolumeMod first loads from the module
 * preferences; a broadcast receiver, registered by each constructed dialog in its own context,
 * updates them later. The constructor hook also adds a module drawable to the dialog's resources
 * and registers it as icon type 8, which the addRow hook then uses for the extra row. The showH
 * and computeTimeoutH hooks read the fields each time they run, so broadcast changes apply from
 * the next call.
 */
package software.fensario.xmiui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XModuleResources;
import android.content.res.XResources;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Constructor;
import java.util.Map;

public class VolumeModHook {
	/**
	 * Shared by every dialog instance; the same receiver object is registered with each dialog's
	 * context.
	 */
	private static BroadcastReceiver volumeApplyReceiver;
	private static boolean unlinkNotificationVolume;
	private static int volumePanelTimeout;
	private static int volumePanelTop;
	private static boolean showVolumePanelExpanded;
	private static XModuleResources moduleResources;
	private static int volumeIconResId;

	static {
		// Applies only one extra per intent: the first key present, checked in the order below,
		// wins, and any other keys in the same intent are ignored.
		volumeApplyReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(
						"software.fensario.xmiui.MOD_VOLUME_APPLY")) {
					XposedBridge.log("ACTION_MOD_VOLUME_APPLY: ");
					if (intent.hasExtra("unlink_notification_volume")) {
						VolumeModHook.unlinkNotificationVolume = intent
								.getBooleanExtra("unlink_notification_volume",
										false);
						XposedBridge.log("  unlink notification volume = "
								+ VolumeModHook.unlinkNotificationVolume);
						XposedBridge.log("\n");
					} else if (intent.hasExtra("volume_panel_timeout")) {
						VolumeModHook.volumePanelTimeout = intent.getIntExtra(
								"volume_panel_timeout", 3000);
						XposedBridge.log("  volume panel timeout = "
								+ VolumeModHook.volumePanelTimeout);
						XposedBridge.log("\n");
					} else if (intent.hasExtra("volume_panel_top")) {
						VolumeModHook.volumePanelTop = intent.getIntExtra(
								"volume_panel_top", 0);
						XposedBridge.log("  volume panel top = "
								+ VolumeModHook.volumePanelTop);
						XposedBridge.log("\n");
					} else if (intent.hasExtra("show_volume_panel_expanded")) {
						showVolumePanelExpanded = intent
								.getBooleanExtra(
										"show_volume_panel_expanded", false);
						XposedBridge.log("  show volume panel expanded = "
								+ showVolumePanelExpanded);
						XposedBridge.log("\n");
					}
				}
			}

		};
	}

	/**
	 * Loads the four settings, then installs four hooks in order; a lookup or hook failure is
	 * logged and skips every hook after it.
	 */
	protected static void initVolumeMod(final xMIUI.ModPreferences prefs, XC_LoadPackage.LoadPackageParam lpparam) {
		XposedBridge.log("xMIUI: ModVolume8->init()");
		prefs.reloadPrefs();
		final ClassLoader loader = lpparam == null ? null : lpparam.classLoader;
		
		unlinkNotificationVolume = prefs.getBoolean(
				"pref_cat_volume_unlink_notification", false);
		volumePanelTimeout = prefs.getInt("pref_cat_volume_panel_timeout",
				3000);
		volumePanelTop = prefs.getInt("pref_cat_volume_panel_top", 0);
		showVolumePanelExpanded = prefs.getBoolean(
				"pref_cat_settings_show_volume_panel_expanded", false);

		XposedBridge.log("  volume panel timeout = " + VolumeModHook.volumePanelTimeout);
		XposedBridge.log("  unlink notification volume = " + VolumeModHook.unlinkNotificationVolume);
		XposedBridge.log("  volume panel top = " + volumePanelTop);
		XposedBridge.log("  show volume panel expanded = "
				+ showVolumePanelExpanded);
		XposedBridge.log("\n");
		
		try {
			final Class<?> volumeDialogClass = XposedHelpers.findClass("miui.view.VolumeDialog", loader);
			final Class<?> volumeIconResClass = XposedHelpers.findClass("miui.view.VolumeDialog$VolumeIconRes", loader);
			// Resolves the three-int constructor once, so the constructor hook can build an icon
			// entry without a lookup for each dialog.
			final Constructor<?> volumeIconResConstructor = XposedHelpers
					.findConstructorExact(volumeIconResClass, int.class, int.class,
							int.class);

			XposedBridge.hookAllConstructors(volumeDialogClass,
					new XC_MethodHook() {
						@Override
						protected void afterHookedMethod(
								MethodHookParam param) {
							
							// Re-reads the preferences for each new dialog, but refreshes only the
							// unlink flag here; the other fields keep their last loaded or
							// broadcast values.
							prefs.reloadPrefs();
							unlinkNotificationVolume = prefs.getBoolean(
									"pref_cat_volume_unlink_notification", false);

							try {
								Context context = (Context) XposedHelpers
										.getObjectField(param.thisObject,
												"mContext");

								IntentFilter filter = new IntentFilter();
								filter.addAction("software.fensario.xmiui.MOD_VOLUME_APPLY");
								// Broadcasts are delivered only from senders that hold
								// ModConstants.applyPermission.
								context.registerReceiver(volumeApplyReceiver,
										filter, ModConstants.applyPermission, null);

								XResources res = (XResources) context
										.getResources();
								moduleResources = XModuleResources
										.createInstance(
												xMIUI.modulePath, res);
								// addResource maps the module drawable into the dialog's resource
								// table and returns the id under which that app can load it.
								volumeIconResId = res.addResource(
										moduleResources,
										R.drawable.ic_audio_notification_n);

								Object icon = volumeIconResConstructor
										.newInstance(volumeIconResId,
												volumeIconResId,
												volumeIconResId);

								@SuppressWarnings("unchecked")
								Map<Integer, Object> volumeIconTypeMap = (Map<Integer, Object>) XposedHelpers
										.getStaticObjectField(volumeDialogClass,
												"sVolumeIconTypeMap");
								// Registers the icon under type 8, the same value that the addRow
								// hook passes as the second argument of its extra row.
								volumeIconTypeMap.put(8, icon);
							} catch (Throwable t) {
								XposedBridge.log(t);
							}
						}
					});

			XposedHelpers.findAndHookMethod(volumeDialogClass, "addRow", int.class, int.class, boolean.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) {
					if (unlinkNotificationVolume) {
						// The hook calls addRow itself, but with stream 5, so the re-entered hook
						// sees a non-ring stream and adds no further rows.
						int streamType = ((Integer) param.args[0]).intValue();
						if (streamType == AudioManager.STREAM_RING) {
							// after the row of stream 2, add a separate row for
							// stream 5 with the icon registered under type 8
							try {
								XposedHelpers.callMethod(param.thisObject,
										"addRow", AudioManager.STREAM_NOTIFICATION, 8, true);
							} catch (Throwable t) {
								XposedBridge.log(t);
							}
						}
					}

				}
			});

			XposedHelpers.findAndHookMethod(volumeDialogClass, "showH", int.class,
					new XC_MethodHook() {
						@Override
						protected void afterHookedMethod(MethodHookParam param) {
							Dialog dialog = (Dialog) XposedHelpers
									.getObjectField(param.thisObject, "mDialog");
							Display display = ((WindowManager) dialog
									.getContext().getSystemService(
											Context.WINDOW_SERVICE))
									.getDefaultDisplay();

							Point size = new Point();
							display.getSize(size);
							int height = size.y;
							Window window = dialog.getWindow();
							final WindowManager.LayoutParams lp = window
									.getAttributes();

							// Converts a percent of screen height into a window offset, for
							// example a 2400 px tall display with volumePanelTop 25 gives lp.y =
							// 600; integer division truncates any fraction.
							lp.y = (height * volumePanelTop) / 100;
							window.setAttributes(lp);

							if (showVolumePanelExpanded) {
								final MethodHookParam hookParam = param;
								Handler handler = (Handler) XposedHelpers
										.getObjectField(param.thisObject,
												"mHandler");
								// expand the panel shortly after it is shown
								final int delay = 200; // ms
								// Posted on the dialog's own handler so setExpandedH runs on that
								// handler's thread, 200 ms after showH returns.
								handler.postDelayed(new Runnable() {

									@Override
									public void run() {
										XposedHelpers.callMethod(
												hookParam.thisObject,
												"setExpandedH", true);
									}
								}, delay);
							}
						}
					});

			XposedHelpers.findAndHookMethod(volumeDialogClass, "computeTimeoutH",
					new XC_MethodHook() {
						@Override
						protected void afterHookedMethod(MethodHookParam param) {
							// Replaces whatever the original method computed, so every call yields
							// the configured timeout, which defaults to 3000.
							param.setResult(volumePanelTimeout);
						}
					});
		} catch (Throwable t) {
			XposedBridge.log(t);
		}
		XposedBridge.log("\n");
	}
}
