/*
 * Hooks the system window-manager policy through Xposed so hardware keys can be remapped and
 * extended: menu, home, back and the sensor key get configurable single-tap, double-tap and
 * long-press actions, keys can answer, decline or silence a ringing call, volume keys can be
 * swapped when the display is rotated or skip tracks while the screen is off, a long power press
 * with the screen off can turn on the flashlight, and the power menu can be blocked on the lock
 * screen. initHooks reads preferences into static fields and installs the hooks, and the policy
 * init hook captures the context, handler and services that the later steps rely on. Key events
 * pass through the queueing hook (call keys, power, volume) and the dispatching hook (tap state
 * machines), which call performAction, and most actions are posted to the policy handler. A
 * broadcast receiver rewrites the static settings at run time, so the hooks, runnables and
 * receiver all share one set of static fields.
 */
package software.fensario.xmiui;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All state is held in static fields, so there is one set of settings and key state per process,
 * shared by every hook, runnable and the settings receiver; nothing here is tied to a particular
 * policy instance except the two volume runnables.
 */
@SuppressWarnings("deprecation")
public class HwKeysHook {

	/**
	 * Set by initHooks before loadSettings runs; loadSettings reads every key-remapping preference
	 * from it, so calling loadSettings earlier would dereference null.
	 */
	private static xMIUI.ModPreferences moduleSettings = null;

	/**
	 * Reads the settings, locates the policy classes and installs all hooks; a null lpparam leaves
	 * the class loader null, and that null is passed on to every findClass call unchanged.
	 */
	public static void initHooks(xMIUI.ModPreferences prefs, XC_LoadPackage.LoadPackageParam lpparam) {
		moduleSettings = prefs;
		ClassLoader classLoader = null;
		if (lpparam != null)
			classLoader = lpparam.classLoader;

		// Must follow the moduleSettings assignment above, because loadSettings reads only from
		// that field and never from prefs directly.
		loadSettings();

		try {
			// The window-state class is needed both as a parameter type for the two
			// interceptKeyBeforeDispatching hooks and for the reflective haptic-feedback call, so
			// it is resolved before anything else.
			windowStateClass = XposedHelpers.findClass("android.view.WindowManagerPolicy$WindowState", classLoader);

			// general
			callAnswerByVolKeys = prefs.getBoolean("pref_cat_contacts_call_answer_by_vol_keys", false);
			// Milliseconds; also returned by the replaced ViewConfiguration.getDoubleTapTimeout
			// and used as the delay for each single-tap runnable.
			doubleTapTimeout = prefs.getInt("pref_cat_keys_doubletap_timeout", 300);
			backLongPressToUnlock = prefs.getBoolean("pref_cat_keyguard_back_longpress_to_unlock", false);
			// The preference is in seconds and is clamped to 1000..15000 ms: 0 gives 0 ms and is
			// raised to 1000, 5 gives 5000 unchanged, 20 gives 20000 and is lowered to 15000.
			backLongPressUnlockDelay = prefs.getInt("pref_cat_keyguard_back_longpress_to_unlock_delay", 5) * 1000;
			if (backLongPressUnlockDelay < 1000)
				backLongPressUnlockDelay = 1000;
			else if (backLongPressUnlockDelay > 15000)
				backLongPressUnlockDelay = 15000;
			swapVolumeKeys = prefs.getBoolean("pref_cat_settings_swap_volume_keys", false);
			switchTrackByVolKeys = prefs.getBoolean("pref_cat_keys_switch_track_by_vol_keys", false);
			flashlightByPowerKey = prefs.getBoolean("pref_cat_settings_turn_on_flashlight_by_power_key", false);
			// A preference that is not a decimal number makes Integer.valueOf throw, which lands
			// in the outer catch at the end and skips every hook below; the value is only logged
			// here and parsed again in the init hook.
			int moveCursorByVolKeysType = Integer.valueOf(prefs.getString("pref_cat_settings_move_cursor_by_vol_keys_type", "0"));
			allowRecentsInCall = prefs.getBoolean("pref_cat_settings_allow_recents_during_incall", false);
			disablePowerMenuOnLock = prefs.getBoolean("pref_cat_keyguard_disable_power_menu_on_lock_screen", false);
			lockScreenOnCallEndByPower = prefs.getBoolean("pref_cat_contacts_lock_screen_when_call_ends_by_power_button", false);

			// Starts cleared; the power-key branch of the queueing hook sets it during a call, and
			// the INCALLUI_DESTROYED broadcast consumes it.
			screenOffAfterCall = false;

			XposedBridge.log("  doubletap timeout = " + doubleTapTimeout);
			XposedBridge.log("  back longpress to unlock = " + backLongPressToUnlock);
			XposedBridge.log("  back longpress to unlock delay = " + backLongPressUnlockDelay);
			XposedBridge.log("  swap volume keys = " + swapVolumeKeys);
			XposedBridge.log("  switch tracks by volume keys = " + switchTrackByVolKeys);
			XposedBridge.log("  move cursor by volume keys type = " + moveCursorByVolKeysType);
			XposedBridge.log("  turn on flashlight by power key = " + flashlightByPowerKey);
			XposedBridge.log("  allow recents during in-call = " + allowRecentsInCall);
			XposedBridge.log("  disable power menu on lock screen = " + disablePowerMenuOnLock);
			XposedBridge.log("  lock screen when call ends by power button = " + lockScreenOnCallEndByPower);
			XposedBridge.log("\n");

			// hooks
			Class<?> phoneWindowManagerClass = null;
			Class<?> baseMiuiPhoneWindowManagerClass = null;
			Class<?> miuiPhoneWindowManagerClass = null;
			Class<?> screenKeyLongPressRunnableClass = null;
			// Two package layouts are tried in turn; if the second attempt throws early, classes
			// already found by the first attempt keep their values, and a class that stays null
			// makes the matching hook call below throw into the outer catch.
			try {
				phoneWindowManagerClass = XposedHelpers.findClass("com.android.internal.policy.impl.PhoneWindowManager", classLoader);
				baseMiuiPhoneWindowManagerClass = XposedHelpers.findClass("com.android.internal.policy.impl.BaseMiuiPhoneWindowManager", classLoader);
				miuiPhoneWindowManagerClass = XposedHelpers.findClass("com.android.internal.policy.impl.MiuiPhoneWindowManager", classLoader);
				screenKeyLongPressRunnableClass = XposedHelpers.findClass("com.android.internal.policy.impl.BaseMiuiPhoneWindowManager$ScreenKeyLongPressRunnable",
						classLoader);
			} catch (Throwable t1) {
				try {
					phoneWindowManagerClass = XposedHelpers.findClass("com.android.server.policy.PhoneWindowManager", classLoader);
					baseMiuiPhoneWindowManagerClass = XposedHelpers.findClass("com.android.server.policy.BaseMiuiPhoneWindowManager", classLoader);
					miuiPhoneWindowManagerClass = XposedHelpers.findClass("com.android.server.policy.MiuiPhoneWindowManager", classLoader);
					screenKeyLongPressRunnableClass = XposedHelpers.findClass("com.android.server.policy.BaseMiuiPhoneWindowManager$ScreenKeyLongPressRunnable",
							classLoader);
				} catch (Throwable t2) {
					XposedBridge.log(t2);
				}
			}

			// Only the base policy class is checked; without it nothing can be hooked, so
			// initialisation stops here with settings loaded but no hooks installed.
			if (phoneWindowManagerClass == null) {
				XposedBridge.log("PhoneWindowManager class not found...");
				return;
			}

			// Posted with the long-press timeout when the power key goes down with the screen off;
			// if it runs before the key comes up, torchTriggered tells the up-event branch to
			// swallow the release instead of replaying the power press.
			torchRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						XposedBridge.log("  Turn on flashlight");
						torchTriggered = true;
						// The broadcast and haptic call are posted again to the policy handler
						// rather than run inline, keeping them on the same thread as the other
						// actions.
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									Intent toggleFlashLight = new Intent("miui.intent.action.TOGGLE_TORCH");
									toggleFlashLight.putExtra("miui.intent.extra.IS_ENABLE", true);
									context.sendBroadcast(toggleFlashLight);
								} catch (Throwable err) {
									XposedBridge.log(err);
								}
								// The second argument is true here, unlike the sensor-key
								// feedback, so the long-press vibration is requested even when the
								// caller's "always" distinction matters.
								performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, true);
							}
						});
					} catch (Throwable err) {
						XposedBridge.log(err);
					}
				}
			};

			// Runs once the policy's init has filled its fields; every static it sets (context,
			// handler, power manager, wake lock, window manager) is read by the key hooks, so
			// those hooks depend on this one having already run.
			XC_MethodHook phoneWindowManagerInitHook = new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					phoneWindowManager = param.thisObject;
					context = (Context) XposedHelpers.getObjectField(phoneWindowManager, "mContext");
					handler = (Handler) XposedHelpers.getObjectField(phoneWindowManager, "mHandler");
					moduleContext = MiuiUtils.getModuleContext(context);
					vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					powerManager = (PowerManager) XposedHelpers.getObjectField(phoneWindowManager, "mPowerManager");

					// A partial wake lock is held from power-key down to power-key up while the
					// screen is off, so the delayed torch runnable can still fire during the
					// long-press wait.
					powerKeyWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xMIUI.PowerKeyWakeLock");

					// When the version field is 8, the quick-settings grid size, edit-toggle flag
					// and blur state are copied from the preferences into system properties at
					// boot; the receiver updates the same properties later.
					if (xMIUI.miuiVersion == 8) {
						int toggles_list_columns = prefs.getInt("pref_cat_systemui_toggles_list_columns", 4);
						int toggles_list_rows = prefs.getInt("pref_cat_systemui_toggles_list_rows", 3);
						boolean toggles_list_hide_edit_toggle = prefs.getBoolean("pref_cat_systemui_toggles_list_hide_edit_toggle", false);

						MiuiUtils.setSystemProperty("sys.tlc", Integer.toString(toggles_list_columns));
						MiuiUtils.setSystemProperty("sys.tlr", Integer.toString(toggles_list_rows));
						MiuiUtils.setSystemProperty("sys.tlhet", Boolean.toString(toggles_list_hide_edit_toggle));

						// With blur turned off both blur properties are set to an empty string;
						// the receiver writes numbers into them when a radius arrives.
						boolean blurBackgroundEnabled = prefs.getBoolean("pref_cat_systemui_statusbar_enable_blur_background", false);
						if (!blurBackgroundEnabled) {
							MiuiUtils.setSystemProperty("persist.sys.real_blur_minify", "");
							MiuiUtils.setSystemProperty("persist.sys.real_blur_radius", "");
						}
					}
					// Read a second time from the preferences because the local from initHooks is
					// out of scope here; both values are published so the receiver can later
					// overwrite them individually.
					int move_cursor_by_vol_keys_type = Integer.valueOf(prefs.getString("pref_cat_settings_move_cursor_by_vol_keys_type", "0"));
					MiuiUtils.setSystemProperty("sys.svk", Boolean.toString(swapVolumeKeys));
					MiuiUtils.setSystemProperty("sys.mcvk", Integer.toString(move_cursor_by_vol_keys_type));

					boolean fixRussianT9Search = prefs.getBoolean("pref_cat_contacts_fix_russian_T9_search", false);
					boolean extendedT9Search = prefs.getBoolean("pref_cat_contacts_extended_T9_search", false);
					boolean fixRussianAlphabetIndexer = prefs.getBoolean("pref_cat_contacts_fix_russian_alphabet_indexer", false);

					// These three flags are published as "1" or "0" rather than through
					// Boolean.toString, unlike the swap-volume flag above.
					MiuiUtils.setSystemProperty("sys.frt9s", fixRussianT9Search ? "1" : "0");
					MiuiUtils.setSystemProperty("sys.et9s", extendedT9Search ? "1" : "0");
					MiuiUtils.setSystemProperty("sys.frai", fixRussianAlphabetIndexer ? "1" : "0");

					IntentFilter filter = new IntentFilter();
					filter.addAction("software.fensario.xmiui.MOD_HWKEYS_APPLY");
					if (xMIUI.miuiVersion == 8)
						filter.addAction("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
					// settings come from the settings app alone; the in-call screen's two come without the permission
					context.registerReceiver(settingsReceiver, filter, ModConstants.applyPermission, null);
					// The same receiver instance is registered a second time with a new filter and
					// no permission; onReceive tells the two sets of actions apart by their action
					// string.
					filter = new IntentFilter();
					filter.addAction("software.fensario.xmiui.NEW_INCOMING_CALL");
					filter.addAction("software.fensario.xmiui.INCALLUI_DESTROYED");
					context.registerReceiver(settingsReceiver, filter);

					// Both runnables are created once per policy instance and stored as additional
					// instance fields, so postVolumeLongPress and cancelVolumeLongPress fetch the
					// very same objects; removeCallbacks only removes by identity.
					Runnable mVolumeUpLongPress = new Runnable() {
						@Override
						public void run() {
							try {
								XposedBridge.log("  Switching on next audio track...");
								// Marked before the media key is sent so the key-up handling in
								// the queueing hook can see that the long press already acted and
								// swallow the release.
								trackSwitchPending = true;
								sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
								performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, true);
							} catch (Throwable err) {
								XposedBridge.log(err);
							}
						}
					};
					Runnable mVolumeDownLongPress = new Runnable() {
						@Override
						public void run() {
							try {
								XposedBridge.log("  Switching on prev audio track...");
								trackSwitchPending = true;
								sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
								performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, true);
							} catch (Throwable err) {
								XposedBridge.log(err);
							}
						}
					};

					// Stored on the policy object itself because the queueing hook only has
					// param.thisObject at hand when it posts or cancels these runnables.
					XposedHelpers.setAdditionalInstanceField(param.thisObject, "mVolumeUpLongPress", mVolumeUpLongPress);
					XposedHelpers.setAdditionalInstanceField(param.thisObject, "mVolumeDownLongPress", mVolumeDownLongPress);

					// Kept for the volume-swap branch, which reads its rotation field on every
					// volume key event.
					windowManagerService = XposedHelpers.getObjectField(param.thisObject, "mWindowManager");
					instrumentation = new Instrumentation();

					Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					// Taken once from the default display at init; later rotation or size changes
					// do not update it.
					displayHeight = display.getHeight();
				}
			};
			XposedHelpers.findAndHookMethod(phoneWindowManagerClass, "init",
					new Object[] { Context.class, "android.view.IWindowManager", "android.view.WindowManagerPolicy.WindowManagerFuncs",
							phoneWindowManagerInitHook });

			try {
				// Clearing the consumed flags on screen-off matters because each flag swallows the
				// next key-up of its key; a double tap or long press whose release never arrives
				// would otherwise swallow the first normal release after wake-up.
				XposedHelpers.findAndHookMethod(baseMiuiPhoneWindowManagerClass, "screenTurnedOffInternal", new Object[] { int.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
						backKeyConsumed = false;
						homeKeyConsumed = false;
						menuKeyConsumed = false;
						sensorKeyConsumed = false;
					}
				} });
				// hookAllMethods covers every overload of this name; both hooks share one try, so
				// a failure installing the first also skips the second, and the error is only
				// logged.
				XposedBridge.hookAllMethods(phoneWindowManagerClass, "screenTurnedOff", new XC_MethodHook() {
					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						backKeyConsumed = false;
						homeKeyConsumed = false;
						menuKeyConsumed = false;
						sensorKeyConsumed = false;
					}
				});
			} catch (Throwable e) {
				XposedBridge.log(e);
			}
			// in MIUI we need hook constructor to get
			// mScreenKeyLongPress
			XposedHelpers.findAndHookConstructor(baseMiuiPhoneWindowManagerClass, new Object[] { new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					// policyInstance is captured here as well, and the haptic feedback, torch
					// toggle and in-call recents code call into it; until this constructor has run
					// they see null.
					screenKeyLongPress = XposedHelpers.getObjectField(param.thisObject, "mScreenKeyLongPress");
					policyInstance = param.thisObject;
				}

			} });

			// hook sensor
			try {
				// The target is found only by its exact shape, one KeyEvent in and an int out; it
				// is hooked only when exactly one such method exists, and while the sensor key is
				// overridden the hook returns 1 without running the original.
				Method[] methods = XposedHelpers.findMethodsByExactParameters(miuiPhoneWindowManagerClass, int.class, new Class<?>[] { KeyEvent.class });
				if (methods.length == 1) {
					XposedBridge.hookMethod(methods[0], new XC_MethodHook() {
						@Override
						protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
							if (sensorKeyOverride) {
								param.setResult(1);
							}
						}
					});
				}
			} catch (Throwable err) {
				XposedBridge.log(err);
			}

			// incoming call keys, flashlight by power key and volume keys handling
			XposedHelpers.findAndHookMethod(baseMiuiPhoneWindowManagerClass, "interceptKeyBeforeQueueingInternal", new Object[] { KeyEvent.class, int.class,
					boolean.class, new XC_MethodHook() {

						// Lives on this hook object and persists between calls: it records whether
						// the latest ringing-time down press was swallowed by the call-key logic,
						// so the matching release knows it must replay the press.
						boolean handledOnDown;

						@Override
						protected void beforeHookedMethod(final MethodHookParam param) throws Throwable {
							// The hooked method's arguments are the event, the policy flags and
							// whether the screen is on, read in that order.
							KeyEvent event = (KeyEvent) param.args[0];
							int policyFlags = (Integer) param.args[1];

							final int keyCode = event.getKeyCode();

							// The key counts as injected when this single policy-flag bit is set;
							// injected events skip the call-key, flashlight and volume-swap paths,
							// which keeps the events this code injects from being processed again.
							final boolean injectedKey = (policyFlags & 0x1000000) != 0;
							boolean screenOn = (Boolean) param.args[2];

							final boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);

							// Only a real power-key press during an active call is looked at; when
							// the policy's in-call behaviour bit is set, the screen is switched
							// off once the in-call UI reports it was destroyed.
							if (keyCode == KeyEvent.KEYCODE_POWER && down && !injectedKey) {
								if (lockScreenOnCallEndByPower && MiuiUtils.isPhoneInCall(context)) {
									int mIncallPowerBehavior = XposedHelpers.getIntField(param.thisObject, "mIncallPowerBehavior");
									// power button hangs up the call
									if ((mIncallPowerBehavior & 2) != 0) {
										screenOffAfterCall = true;
									}
								}
							}

							// Queried on every key event, ringing or not, so the call-key path
							// reacts as soon as the phone starts ringing without any extra state.
							boolean isPhoneRinging = MiuiUtils.isPhoneRinging(context);

							if (isPhoneRinging && !injectedKey) {
								// Cleared on each new press so a release is only replayed for the
								// press that was actually swallowed.
								if (down)
									handledOnDown = false;

								// handleCallKey both counts presses and posts or cancels the
								// long-press runnables; a true result swallows this event by
								// returning 0 from the hooked method.
								if (handleCallKey(keyCode, down)) {
									handledOnDown = true;
									param.setResult(0);
									return;
								} else if (!down && handledOnDown) {
									final long longPressTimeout = ViewConfiguration.getLongPressTimeout();
									// Decides whether the replay should look like a long press:
									// with a 500 ms timeout, a key held for 700 ms gives true and
									// one held for 200 ms gives false.
									final boolean timedLongPress = (SystemClock.uptimeMillis() - keyDownTime < longPressTimeout) ? false : true;
									handler.post(new Runnable() {
										@Override
										public void run() {
											try {

												long curTime = SystemClock.uptimeMillis();

												InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
												// A long-press replay is three injected events
												// sharing a down time backdated by the timeout: a
												// plain down, a repeat down with repeat count 1 and
												// FLAG_LONG_PRESS, then the up, so receivers see a
												// press already held long enough.
												if (timedLongPress) {
													XposedHelpers.callMethod(
															inputManager,
															"injectInputEvent",
															new Object[] {
																	new KeyEvent(curTime - longPressTimeout, curTime - longPressTimeout,
																			KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM),
																	Integer.valueOf(0) });
													XposedHelpers
															.callMethod(
																	inputManager,
																	"injectInputEvent",
																	new Object[] {
																			new KeyEvent(curTime - longPressTimeout, curTime, KeyEvent.ACTION_DOWN, keyCode, 1,
																					0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_LONG_PRESS),
																			Integer.valueOf(0) });
													XposedHelpers.callMethod(
															inputManager,
															"injectInputEvent",
															new Object[] {
																	new KeyEvent(curTime - longPressTimeout, curTime, KeyEvent.ACTION_UP, keyCode, 0,
																			0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM),
																	Integer.valueOf(0) });
												} else {
													// A short replay is a down backdated by 50 ms
													// followed by an up at the current time.
													XposedHelpers.callMethod(
															inputManager,
															"injectInputEvent",
															new Object[] {
																	new KeyEvent(curTime - 50, curTime - 50, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, 0,
																			KeyEvent.FLAG_FROM_SYSTEM),
																	Integer.valueOf(0) });
													XposedHelpers.callMethod(
															inputManager,
															"injectInputEvent",
															new Object[] {
																	new KeyEvent(curTime - 50, curTime, KeyEvent.ACTION_UP, keyCode, 0, 0, 0, 0,
																			KeyEvent.FLAG_FROM_SYSTEM),
																	Integer.valueOf(0) });
												}

											} catch (Throwable err) {
												XposedBridge.log(err);
											}
										}
									});
									// The original release is swallowed in both cases, since the
									// injected copy takes its place.
									param.setResult(0);
									return;
								}
							}
							// The flashlight path applies only to real power presses while the
							// screen is off; everything else falls to the volume-key handling in
							// the else branch.
							if (flashlightByPowerKey && !injectedKey && !screenOn && keyCode == KeyEvent.KEYCODE_POWER) {

								if (down) {
									// Checked first so a second down without an up in between does
									// not acquire the lock twice.
									if (!powerKeyWakeLock.isHeld()) {
										powerKeyWakeLock.acquire();
									}
									// A copy of the down event and its arguments is kept because
									// the original call is cancelled now and may have to be
									// replayed when the key comes up.
									pendingPowerKeyEvent = new KeyEvent(event);
									pendingPowerPolicyFlags = (Integer) param.args[1];
									pendingPowerScreenOn = (Boolean) param.args[2];

									// Cleared before posting, so torchTriggered is true only if
									// this press's runnable really ran.
									torchTriggered = false;
									handler.postDelayed(torchRunnable, ViewConfiguration.getLongPressTimeout());
									// cancel original action
									param.setResult(0);
								} else {
									// Released on every power-key up in this path, whether the
									// torch fired or not.
									if (powerKeyWakeLock.isHeld()) {
										powerKeyWakeLock.release();
									}
									// The torch already fired during this press, so the release is
									// swallowed and no power action reaches the system.
									if (torchTriggered) {
										param.setResult(0);
										return;
									}
									// A short press: the pending torch runnable is cancelled and
									// the power press is handed back to the system below.
									handler.removeCallbacks(torchRunnable);
									// if Android 4.4 - replace power key event
									if (Build.VERSION.SDK_INT == 19) {
										// cancel original action
										injectKey(KeyEvent.KEYCODE_POWER);
										// The injected press carries the injected bit, so it
										// bypasses this branch and reaches the original handling
										// on its own.
										param.setResult(0);
									} else {
										// pass pending power key to original
										// method
										XposedBridge.invokeOriginalMethod(param.method, param.thisObject, new Object[] { pendingPowerKeyEvent, pendingPowerPolicyFlags, pendingPowerScreenOn });
									}
								}
							} else {
								if (switchTrackByVolKeys) {
									// Looked up on every event and kept in the static field,
									// because dispatchMediaKey reads that field when the
									// long-press runnable sends a media key.
									audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
									// Track switching applies only to volume keys while the screen
									// is off and music is playing; otherwise volume events
									// continue to the swap check below.
									if (!screenOn && audioManager != null && audioManager.isMusicActive() && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
										if (down) {
											// On press the flag is cleared, the long-press
											// runnable for this key is posted and the press is
											// swallowed; the volume only changes later if no track
											// switch happens.
											trackSwitchPending = false;
											postVolumeLongPress(param.thisObject, keyCode);
											// setResult to stop event processing
											param.setResult(0);
											return;
										}
										// key up: cancel the pending track switch
										cancelVolumeLongPress(param.thisObject);
										// A set flag means the long-press runnable already sent a
										// media key, so the release is swallowed; otherwise a
										// fresh ACTION_DOWN built from the key code is sent to the
										// original method, and because no result is set, the
										// release then runs through the original method as well.
										if (trackSwitchPending) {
											// stop event processing
											param.setResult(0);
											return;
										}
										// pass a key to original handler for
										// control a music volume
										XposedBridge.invokeOriginalMethod(param.method, param.thisObject, new Object[] { new KeyEvent(0, keyCode), param.args[1], param.args[2] });
									}
								}

								// The swap only happens when the rotation is 90 or 180 degrees:
								// the event is re-injected as the other volume key with the same
								// action, repeat count, meta state and device, and the original is
								// swallowed; in other rotations the key passes through unchanged.
								if (swapVolumeKeys && !injectedKey) {
									if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
										// Read from the window manager service each time, so a
										// rotation change takes effect on the next volume press.
										final int rotation = XposedHelpers.getIntField(windowManagerService, "mRotation");
										if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													try {
														long curTime = SystemClock.uptimeMillis();
														InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
														XposedHelpers.callMethod(
																inputManager,
																"injectInputEvent",
																new Object[] {
																		new KeyEvent(curTime, curTime, event.getAction(), KeyEvent.KEYCODE_VOLUME_UP,
																				event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), 115),
																		Integer.valueOf(0) });
													} catch (Throwable err) {
														XposedBridge.log(err);
													}
												}
											});
											// The injected replacement carries the injected bit,
											// so it is not swapped back when it comes through this
											// hook.
											param.setResult(0);
										}
									} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
										final int rotation = XposedHelpers.getIntField(windowManagerService, "mRotation");
										if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													try {
														long curTime = SystemClock.uptimeMillis();
														InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
														XposedHelpers.callMethod(
																inputManager,
																"injectInputEvent",
																new Object[] {
																		new KeyEvent(curTime, curTime, event.getAction(), KeyEvent.KEYCODE_VOLUME_DOWN,
																				event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), 114),
																		Integer.valueOf(0) });
													} catch (Throwable err) {
														XposedBridge.log(err);
													}
												}
											});
											param.setResult(0);
										}
									}
								}
							}
						}
					} });

			// Runs the tap state machines for overridden keys; returning -1 from the hooked method
			// consumes the event so the system does not handle it.
			XposedHelpers.findAndHookMethod(baseMiuiPhoneWindowManagerClass, "interceptKeyBeforeDispatching", new Object[] { windowStateClass, KeyEvent.class,
					int.class, new XC_MethodHook() {

						@Override
						protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
							KeyEvent event = (KeyEvent) param.args[1];
							final boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);
							final boolean canceled = event.isCanceled();
							final int repeatCount = event.getRepeatCount();
							final int keyCode = event.getKeyCode();
							// Only events flagged as coming from the system go through the
							// remapping below; all other events get 0x1000 OR'd into their key
							// code, for example back 4 becomes 4100, and the base policy's
							// dispatching hook removes that bit again.
							final boolean fromSystem = (event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) != 0;
							// Same injected bit test as in the queueing hook, applied here to the
							// policy flags argument.
							final boolean injectedKey = ((Integer) param.args[2] & 0x1000000) != 0;

							// The delegate is fetched once and cached; keyguardShowing is
							// refreshed on every event because performAction uses it to filter
							// actions.
							if (keyguardDelegate == null)
								keyguardDelegate = XposedHelpers.getObjectField(param.thisObject, "mMiuiKeyguardDelegate");
							if (keyguardDelegate != null)
								keyguardShowing = (Boolean) XposedHelpers.callMethod(keyguardDelegate, "isShowing");

							// store the last focused window
							if (down && repeatCount == 0) {
								// Written only on the first down of a press, not on repeats or
								// releases.
								try {
									XposedHelpers.setObjectField(param.thisObject, "mWin", param.args[0]);
								} catch (Throwable err) {
									XposedBridge.log(err);
								}
							}

							if (fromSystem) {
								// Menu key
								keyConsumed = false;
								// Double-tap flow: a release either runs the single-tap action at
								// once or, with double tap on, posts the single-tap runnable for
								// doubleTapTimeout; a new press before it runs cancels it and runs
								// the double-tap action. With 300 ms, a release at 0 and a press
								// at 200 gives a double tap, a press at 400 comes after the single
								// tap has run.
								if (menuKeyOverride && (keyCode == KeyEvent.KEYCODE_MENU)) {
									keyConsumed = true;

									if (!down) {
										// A release after a double tap or long press is swallowed
										// and the flag cleared, so no single tap follows the
										// gesture.
										if (menuKeyConsumed) {
											menuKeyConsumed = false;
											param.setResult(-1);
											return;
										} else if (canceled) {
											// key is cancelled
											param.setResult(-1);
											return;
										}

										if (menuDoubleTapEnabled) {
											handler.removeCallbacks(menuSingleTapRunnable);

											menuPendingTap = true;

											handler.postDelayed(menuSingleTapRunnable, doubleTapTimeout);
										} else {
											// pendingComponent is set right before performAction
											// so a START_ACTIVITY action launches the component
											// chosen for this particular gesture.
											pendingComponent = menuSingleTapComponent;
											performAction(menuSingleTapAction);
										}
									} else if (repeatCount == 0) { // Action is Down
										if (menuPendingTap) {
											menuPendingTap = false;

											handler.removeCallbacks(menuSingleTapRunnable);

											// Marks the second press so its release is swallowed
											// instead of starting another single-tap cycle.
											menuKeyConsumed = true;

											pendingComponent = menuDoubleTapComponent;
											performAction(menuDoubleTapAction);
										}
									} else {
										// Only the repeat event carrying FLAG_LONG_PRESS runs the
										// long-press action; it also cancels any pending tap so
										// the following release does nothing more.
										if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
											menuPendingTap = false;

											menuKeyConsumed = true;

											pendingComponent = menuLongPressComponent;
											performAction(menuLongPressAction);
										}
									}
									// Every menu event is consumed while the override is on,
									// including down events and ordinary repeats that trigger
									// nothing.
									param.setResult(-1);
								}
								// Back Key
								else if (keyCode == KeyEvent.KEYCODE_BACK) {
									// Each back event on the lock screen pokes user activity so
									// the screen stays on while the key is held; once event time
									// minus down time reaches the delay, for example 5000 ms, an
									// unlock is requested, and later repeats request it again but
									// the unlock runnable only acts while the keyguard is still
									// showing.
									if (backLongPressToUnlock && keyguardShowing) {
										XposedHelpers.callMethod(powerManager, "userActivity", new Object[] { SystemClock.uptimeMillis(), false });
										if ((event.getEventTime() - event.getDownTime()) >= backLongPressUnlockDelay) {
											XposedBridge.log("xMIUI: performing unlock keyguard");
											performAction(KeyAction.UNLOCK_KEYGUARD);
										}
									}
									// Back follows the same single, double and long-press pattern
									// as menu, with its own pending and consumed flags and
									// runnable.
									if (backKeyOverride) {
										keyConsumed = true;
										if (!down) {
											if (backKeyConsumed) {
												backKeyConsumed = false;
												param.setResult(-1);
												return;
											} else if (canceled) {
												// key is cancelled
												param.setResult(-1);
												return;
											}

											if (backDoubleTapEnabled) {
												handler.removeCallbacks(backSingleTapRunnable);

												backPendingTap = true;

												handler.postDelayed(backSingleTapRunnable, doubleTapTimeout);
											} else {
												pendingComponent = backSingleTapComponent;
												performAction(backSingleTapAction);
											}
										} else if (repeatCount == 0) { // Action is Down
											if (backPendingTap) {
												backPendingTap = false;

												handler.removeCallbacks(backSingleTapRunnable);

												// Set before the double-tap action runs so the
												// release of this second press is swallowed.
												backKeyConsumed = true;
												pendingComponent = backDoubleTapComponent;
												performAction(backDoubleTapAction);
											}
										} else {
											if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
												backPendingTap = false;

												backKeyConsumed = true;

												pendingComponent = backLongPressComponent;
												performAction(backLongPressAction);
											}
										}
										// Consumes every back event while the override is on; the
										// unlock check above still ran first.
										param.setResult(-1);
									}
								}

								// remember that home was pressed while the sensor key is overridden
								if (sensorKeyOverride && keyCode == KeyEvent.KEYCODE_HOME)
									homeWithSensorCombo = true;

								// Home Key
								if (homeKeyOverride && (keyCode == KeyEvent.KEYCODE_HOME)) {
									// Home is tested with its own if rather than an else-if, so
									// the sensor combo flag just above is set before the home
									// state machine runs.
									keyConsumed = true;

									if (!down) {
										if (homeKeyConsumed) {
											homeKeyConsumed = false;
											param.setResult(-1);
											return;
										} else if (canceled) {
											// key is cancelled
											param.setResult(-1);
											return;
										}

										if (homeDoubleTapEnabled) {
											handler.removeCallbacks(homeSingleTapRunnable);

											homePendingTap = true;

											handler.postDelayed(homeSingleTapRunnable, doubleTapTimeout);
										} else {
											pendingComponent = homeSingleTapComponent;
											performAction(homeSingleTapAction);
										}
									} else if (repeatCount == 0) { // Action is Down
										if (homePendingTap) {
											homePendingTap = false;

											handler.removeCallbacks(homeSingleTapRunnable);

											homeKeyConsumed = true;

											pendingComponent = homeDoubleTapComponent;
											performAction(homeDoubleTapAction);
										}
									} else {
										if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
											homePendingTap = false;

											homeKeyConsumed = true;
											pendingComponent = homeLongPressComponent;
											performAction(homeLongPressAction);
										}
									}
									param.setResult(-1);
								}
								// Sensor key
								else if (sensorKeyOverride && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
									// presses longer than the double-tap timeout are ignored
									keyConsumed = true;
									// How long the sensor key has been held; with a 300 ms
									// timeout, a release at 350 ms is dropped and one at 250 ms
									// goes on to the tap logic.
									long diff = event.getEventTime() - event.getDownTime();
									// A blank line is logged on every sensor key event.
									XposedBridge.log("\n");

									if (!down) {
										if (sensorKeyConsumed) {
											sensorKeyConsumed = false;
											param.setResult(-1);
											return;
										} else if (canceled) {
											// key is cancelled
											param.setResult(-1);
											return;
										} else if (diff > doubleTapTimeout) {
											// ignore long presses
											param.setResult(-1);
											return;
										} else if (homeWithSensorCombo) {
											// home with sensor combo
											param.setResult(-1);
											return;
										}

										// Same single and double-tap pattern as the other keys,
										// but reached only after the long, cancelled and
										// home-combo cases above have been ruled out.
										if (sensorDoubleTapEnabled) {
											handler.removeCallbacks(sensorSingleTapRunnable);

											sensorPendingTap = true;

											handler.postDelayed(sensorSingleTapRunnable, doubleTapTimeout);
										} else {
											pendingComponent = sensorSingleTapComponent;
											performAction(sensorSingleTapAction);
										}
									} else {
										// Feedback is given for every sensor down, repeats
										// included, with the "always" argument set to false.
										performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, false);
										// Cleared on each sensor down; a home event seen after
										// this point makes the sensor release be swallowed as a
										// combo instead of a tap.
										homeWithSensorCombo = false;

										if (repeatCount == 0) { // Action is Down
											if (sensorPendingTap) {
												sensorPendingTap = false;

												handler.removeCallbacks(sensorSingleTapRunnable);

												sensorKeyConsumed = true;

												pendingComponent = sensorDoubleTapComponent;
												performAction(sensorDoubleTapAction);
											}
										} else {
											if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
												sensorPendingTap = false;

												sensorKeyConsumed = true;

												pendingComponent = sensorLongPressComponent;
												performAction(sensorLongPressAction);
											}
										}
									}
									// All sensor-key events are consumed while the sensor override
									// is on.
									param.setResult(-1);
								}
							} else {
								// tag the key code; the PhoneWindowManager hook removes the tag
								XposedHelpers.setIntField(event, "mKeyCode", keyCode | 0x1000);
							}
						}
					} });

			XposedHelpers.findAndHookMethod(screenKeyLongPressRunnableClass, "run", new Object[] { new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					// The runnable's key name and keyguard flag decide what happens; returning 0
					// before run skips the system's own long-press action.
					final String mKey = (String) XposedHelpers.getObjectField(param.thisObject, "mKey");
					final boolean mUnderKeyguard = XposedHelpers.getBooleanField(param.thisObject, "mUnderKeyguard");

					// For a home long press under the keyguard, the system action is skipped only
					// when home is overridden and its long-press action is on the keyguard allow
					// list; otherwise the system's own action runs.
					if (mUnderKeyguard && "screen_key_long_press_home".equals(mKey)) {
						keyConsumed = false;
						// No override or no action configured: the system long-press action is
						// left alone.
						if (!homeKeyOverride || KeyAction.NONE == homeLongPressAction)
							return;
						boolean allowedOnKeyguard = false;
						for (int i = 0; i < keyguardAllowedActions.length; i++) {

							if (keyguardAllowedActions[i] == homeLongPressAction) {
								allowedOnKeyguard = true;
								break;
							}
						}

						if (allowedOnKeyguard)
							param.setResult(0);

					} else if (keyConsumed) {
						keyConsumed = false;
						param.setResult(0);
					}
				}
			} });

			XposedHelpers.findAndHookMethod(screenKeyLongPressRunnableClass, "launchRecentPanel", new Object[] { new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					// When allowed, a recents request while the in-call screen is the top activity
					// is turned into a status-bar recents toggle, and the hooked call then returns
					// true.
					if (allowRecentsInCall) {
						ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
						try {
							// Only the topmost task is requested; an empty list makes get(0)
							// throw, which is caught and logged without changing the result.
							List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
							String topActivityName = taskList.get(0).topActivity.getClassName();
							if ("com.android.incallui.InCallActivity".equals(topActivityName)) {
								// call activity is top activity
								Object mStatusBarService = XposedHelpers.callMethod(policyInstance, "getStatusBarService");
								if (mStatusBarService != null) {
									XposedHelpers.callMethod(mStatusBarService, "toggleRecentApps");
									param.setResult(true);
								}
							}
						} catch (Throwable err) {
							XposedBridge.log(err);
						}
					}
				}
			} });

			XposedHelpers.findAndHookMethod(phoneWindowManagerClass, "interceptKeyBeforeDispatching", new Object[] { windowStateClass, KeyEvent.class, int.class,
					new XC_MethodHook() {

						@Override
						protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
							KeyEvent event = (KeyEvent) param.args[1];
							// Strips the 0x1000 bit added by the vendor dispatching hook before
							// the base handling sees the key: 4100 & ~0x1000 gives 4 again.
							int keyCode = event.getKeyCode();

							// remove the tag set by the MIUI dispatching hook
							if ((keyCode & 0x1000) == 0x1000) {
								XposedHelpers.setIntField(event, "mKeyCode", keyCode & ~0x1000);
							}
						}
					} });

			// doubleTapTimeout
			XposedHelpers.findAndHookMethod(XposedHelpers.findClass("android.view.ViewConfiguration", classLoader), "getDoubleTapTimeout", new Object[] { new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					// Replaces the framework's double-tap timeout in this process with the module
					// value, so any code here asking ViewConfiguration sees the same timeout as
					// the tap state machines, including changes made through the receiver.
					return doubleTapTimeout;
				}
			} });

			XC_MethodHook globalActionsDialogHook = new XC_MethodHook() {

				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					// The keyguard state is refreshed from the cached delegate before deciding;
					// while the lock screen shows, returning 0 skips the power menu entirely.
					if (disablePowerMenuOnLock) {
						if (keyguardDelegate != null)
							keyguardShowing = (Boolean) XposedHelpers.callMethod(keyguardDelegate, "isShowing");
						if (keyguardShowing)
							param.setResult(0);
					}
				}
			};

			// Power menu
			MiuiUtils.hookMethod(phoneWindowManagerClass, "showGlobalActionsInternal", globalActionsDialogHook);
			// The same hook object is attached to both method names so whichever one the policy
			// uses is covered.
			MiuiUtils.hookMethod(phoneWindowManagerClass, "showGlobalActionsDialog", globalActionsDialogHook);

		} catch (Throwable err) {
			XposedBridge.log(err);
		}
	}

	/**
	 * Set by the volume long-press runnables and read by the volume key release to decide whether
	 * to swallow it.
	 */
	private static boolean trackSwitchPending = false;
	/**
	 * Set by torchRunnable, cleared on each power press, read on the release.
	 */
	private static boolean torchTriggered = false;

	/**
	 * Posted by the dispatching hook after a release with double tap enabled; the pending flag
	 * check makes a run after a later press has cancelled the tap harmless, and the single-tap
	 * action then runs on the handler thread.
	 */
	private static final Runnable backSingleTapRunnable = new Runnable() {
		@Override
		public void run() {
			if (backPendingTap) {
				backPendingTap = false;
				pendingComponent = backSingleTapComponent;
				performAction(backSingleTapAction);
			}
		}
	};

	private static final Runnable menuSingleTapRunnable = new Runnable() {
		@Override
		public void run() {
			if (menuPendingTap) {
				menuPendingTap = false;
				pendingComponent = menuSingleTapComponent;
				performAction(menuSingleTapAction);
			}
		}
	};

	private static final Runnable homeSingleTapRunnable = new Runnable() {
		@Override
		public void run() {
			if (homePendingTap) {
				homePendingTap = false;
				pendingComponent = homeSingleTapComponent;
				performAction(homeSingleTapAction);
			}
		}
	};

	private static final Runnable sensorSingleTapRunnable = new Runnable() {
		@Override
		public void run() {
			if (sensorPendingTap) {
				sensorPendingTap = false;
				pendingComponent = sensorSingleTapComponent;
				performAction(sensorSingleTapAction);
			}
		}
	};

	/**
	 * Posted on press by handleAnswerKey and run after the long-press timeout if the key is still
	 * down; it answers only for a matching long-press type, where VolumeLongPress accepts either
	 * volume key, and it always sets answerHandled so the release returns answerResult instead of
	 * checking for a single tap.
	 */
	private static final Runnable answerLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			if (pendingKeyCode == KeyEvent.KEYCODE_MENU && answerKeyPress == KeyPressType.MenuLongPress
					|| pendingKeyCode == KeyEvent.KEYCODE_HOME && answerKeyPress == KeyPressType.HomeLongPress
					|| pendingKeyCode == KeyEvent.KEYCODE_BACK && answerKeyPress == KeyPressType.BackLongPress
					|| pendingKeyCode == KeyEvent.KEYCODE_DPAD_CENTER && answerKeyPress == KeyPressType.SensorLongPress
					|| pendingKeyCode == KeyEvent.KEYCODE_VOLUME_UP
					&& (answerKeyPress == KeyPressType.VolumeUpLongPress || answerKeyPress == KeyPressType.VolumeLongPress)
					|| pendingKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					&& (answerKeyPress == KeyPressType.VolumeDownLongPress || answerKeyPress == KeyPressType.VolumeLongPress)
					|| pendingKeyCode == KeyEvent.KEYCODE_POWER && answerKeyPress == KeyPressType.PowerLongPress) {
				XposedBridge.log("  *** Answer Incoming Call by " + KeyEvent.keyCodeToString(pendingKeyCode) + " long press");

				answerCall();
				answerResult = true;
			}
			answerHandled = true;
		}
	};

	/**
	 * Same role as the answer runnable for declining: declineHandled is always set, and
	 * declineResult only when a long-press type matched the pending key.
	 */
	private static final Runnable declineLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			if (pendingKeyCode == KeyEvent.KEYCODE_MENU && declineKeyPress == KeyPressType.MenuLongPress || pendingKeyCode == KeyEvent.KEYCODE_HOME
					&& declineKeyPress == KeyPressType.HomeLongPress || pendingKeyCode == KeyEvent.KEYCODE_BACK && declineKeyPress == KeyPressType.BackLongPress
					|| pendingKeyCode == KeyEvent.KEYCODE_DPAD_CENTER && declineKeyPress == KeyPressType.SensorLongPress || pendingKeyCode == KeyEvent.KEYCODE_VOLUME_UP
					&& (declineKeyPress == KeyPressType.VolumeUpLongPress || declineKeyPress == KeyPressType.VolumeLongPress) || pendingKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					&& (declineKeyPress == KeyPressType.VolumeDownLongPress || declineKeyPress == KeyPressType.VolumeLongPress) || pendingKeyCode == KeyEvent.KEYCODE_POWER
					&& declineKeyPress == KeyPressType.PowerLongPress) {
				XposedBridge.log("  *** Decline Incoming Call by " + KeyEvent.keyCodeToString(pendingKeyCode) + " long press");

				declineCall();
				declineResult = true;
			}
			declineHandled = true;
		}
	};

	/**
	 * Same role for silencing the ringer; silenceResult is true only when silenceRinger was
	 * actually called.
	 */
	private static final Runnable silenceLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			if (pendingKeyCode == KeyEvent.KEYCODE_MENU && silenceKeyPress == KeyPressType.MenuLongPress || pendingKeyCode == KeyEvent.KEYCODE_HOME
					&& silenceKeyPress == KeyPressType.HomeLongPress || pendingKeyCode == KeyEvent.KEYCODE_BACK && silenceKeyPress == KeyPressType.BackLongPress
					|| pendingKeyCode == KeyEvent.KEYCODE_DPAD_CENTER && silenceKeyPress == KeyPressType.SensorLongPress || pendingKeyCode == KeyEvent.KEYCODE_VOLUME_UP
					&& (silenceKeyPress == KeyPressType.VolumeUpLongPress || silenceKeyPress == KeyPressType.VolumeLongPress) || pendingKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					&& (silenceKeyPress == KeyPressType.VolumeDownLongPress || silenceKeyPress == KeyPressType.VolumeLongPress) || pendingKeyCode == KeyEvent.KEYCODE_POWER
					&& silenceKeyPress == KeyPressType.PowerLongPress) {
				XposedBridge.log("  *** Silence Ringer by " + KeyEvent.keyCodeToString(pendingKeyCode) + " long press");

				silenceRinger();
				silenceResult = true;
			}
			silenceHandled = true;
		}
	};

	/**
	 * Applies settings changes sent while the system runs: each extra named key overwrites one
	 * static field, so the hooks pick up the new value on the next key event without reinstalling
	 * anything.
	 */
	private static BroadcastReceiver settingsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("software.fensario.xmiui.MOD_HWKEYS_APPLY")) {
				String key = intent.getStringExtra("key");
				// A missing or empty key is ignored except for the trailing log line.
				if (!TextUtils.isEmpty(key)) {
					if (key.equals("pref_cat_menu_key_enable")) {
						menuKeyOverride = intent.getBooleanExtra("val", false);
						XposedBridge.log("menu key override = " + menuKeyOverride);
					} else if (key.equals("pref_cat_home_key_enable")) {
						homeKeyOverride = intent.getBooleanExtra("val", false);
						XposedBridge.log("home key override = " + homeKeyOverride);
					} else if (key.equals("pref_cat_back_key_enable")) {
						backKeyOverride = intent.getBooleanExtra("val", false);
						XposedBridge.log("back key override = " + backKeyOverride);
					} else if (key.equals("pref_cat_sensor_key_enable")) {
						sensorKeyOverride = intent.getBooleanExtra("val", false);
						XposedBridge.log("sensor key override = " + sensorKeyOverride);
					}

					else if (key.equals("pref_cat_keys_menu_singletap_action")) {
						// Action values arrive as strings and are parsed before mapping;
						// toKeyAction turns unknown numbers into NONE, while a non-numeric string
						// throws out of onReceive.
						menuSingleTapAction = toKeyAction(Integer.valueOf(intent.getStringExtra("val")));
						XposedBridge.log("Menu Singletap Action = " + menuSingleTapAction);
					} else if (key.equals("pref_cat_keys_menu_doubletap_action")) {
						menuDoubleTapAction = toKeyAction(Integer.valueOf(intent.getStringExtra("val")));
						XposedBridge.log("Menu Doubletap Action = " + menuDoubleTapAction);
					} else if (key.equals("pref_cat_keys_menu_longpress_action")) {
						menuLongPressAction = toKeyAction(Integer.valueOf(intent.getStringExtra("val")));
						XposedBridge.log("Menu Longpress Action = " + menuLongPressAction);
					} else if (key.equals("pref_cat_keys_menu_doubletap_enable")) {
						menuDoubleTapEnabled = intent.getBooleanExtra("val", false);
						XposedBridge.log("Allow Menu Doubletap = " + menuDoubleTapEnabled);
					}

					else if (key.equals("pref_cat_keys_home_singletap_action")) {
						homeSingleTapAction = toKeyAction(Integer.valueOf(intent.getStringExtra("val")));
						XposedBridge.log("Home Singletap Action = " + homeSingleTapAction);
					} else if (key.equals("pref_cat_keys_home_doubletap_action")) {
						homeDoubleTapAction = toKeyAction(Integer.valueOf(intent.getStringExtra("val")));
						XposedBridge.log("Home Doubletap Action = " + homeDoubleTapAction);
					} else if (key.equals("pref_cat_keys_home_longpress_action")) {
						homeLongPressAction = toKeyAction(Integer.valueOf(intent.getStringExtra("val")));
						XposedBridge.log("Home Longpress Action = " + homeLongPressAction);
					} else if (key.equals("pref_cat_keys_home_doubletap_enable")) {
						homeDoubleTapEnabled = intent.getBooleanExtra("val", false);
						XposedBridge.log("Allow Home Doubletap = " + homeDoubleTapEnabled);
					}

					else if (key.equals("pref_cat_keys_back_singletap_action")) {
						backSingleTapAction = toKeyAction(Integer.valueOf(intent.getStringExtra("val")));
						XposedBridge.log("Back Singletap Action = " + backSingleTapAction);
					} else if (key.equals("pref_cat_keys_back_doubletap_action")) {
						backDoubleTapAction = toKeyAction(Integer.valueOf(intent.getStringExtra("val")));
						XposedBridge.log("Back Doubletap Action = " + backDoubleTapAction);
					} else if (key.equals("pref_cat_keys_back_longpress_action")) {
						backLongPressAction = toKeyAction(Integer.valueOf(intent.getStringExtra("val")));
						XposedBridge.log("Back Longpress Action = " + backLongPressAction);
					} else if (key.equals("pref_cat_keys_back_doubletap_enable")) {
						backDoubleTapEnabled = intent.getBooleanExtra("val", false);
						XposedBridge.log("Allow Back Doubletap = " + backDoubleTapEnabled);
					}

					else if (key.equals("pref_cat_keys_sensor_singletap_action")) {
						sensorSingleTapAction = toKeyAction(Integer.valueOf(intent.getStringExtra("val")));
						XposedBridge.log("Sensor Singletap Action = " + sensorSingleTapAction);
					} else if (key.equals("pref_cat_keys_sensor_doubletap_action")) {
						sensorDoubleTapAction = toKeyAction(Integer.valueOf(intent.getStringExtra("val")));
						XposedBridge.log("Sensor Doubletap Action = " + sensorDoubleTapAction);
					} else if (key.equals("pref_cat_keys_sensor_longpress_action")) {
						sensorLongPressAction = toKeyAction(Integer.valueOf(intent.getStringExtra("val")));
						XposedBridge.log("Sensor Longpress Action = " + sensorLongPressAction);
					} else if (key.equals("pref_cat_keys_sensor_doubletap_enable")) {
						sensorDoubleTapEnabled = intent.getBooleanExtra("val", false);
						XposedBridge.log("Allow Sensor Doubletap = " + sensorDoubleTapEnabled);
					}

					else if (key.equals("pref_cat_keys_disable_hw_keys")) {
						hwKeysDisabled = intent.getBooleanExtra("val", false);
						XposedBridge.log("Is HW Keys Disabled = " + hwKeysDisabled);
					}

					else if (key.equals("pref_cat_keyguard_back_longpress_to_unlock")) {
						backLongPressToUnlock = intent.getBooleanExtra("val", false);
						XposedBridge.log("back longpress to unlock = " + backLongPressToUnlock);
					} else if (key.equals("pref_cat_keyguard_back_longpress_to_unlock_delay")) {
						// The delay arrives in seconds: 0 is raised to 1 and gives 1000 ms, 30 is
						// lowered to 15 and gives 15000 ms.
						backLongPressUnlockDelay = Math.min(Math.max(intent.getIntExtra("val", 5), 1), 15) * 1000; // 1 s to 15 s, as at start
						XposedBridge.log("back longpress to unlock delay = " + backLongPressUnlockDelay);
					}

					else if (key.equals("pref_cat_keys_doubletap_timeout")) {
						// Unlike the unlock delay this value is not clamped; the new timeout
						// applies to the next posted single-tap runnable and to the replaced
						// ViewConfiguration method.
						doubleTapTimeout = intent.getIntExtra("val", 300);
						XposedBridge.log("doubletap timeout = " + doubleTapTimeout);
					}

					else if (key.equals("pref_cat_settings_swap_volume_keys")) {
						swapVolumeKeys = intent.getBooleanExtra("val", false);
						// The swap flag is also republished as a system property, matching what
						// the init hook writes at boot.
						MiuiUtils.setSystemProperty("sys.svk", Boolean.toString(swapVolumeKeys));
						XposedBridge.log("swap volume keys = " + swapVolumeKeys);
					}

					else if (key.equals("pref_cat_settings_move_cursor_by_vol_keys_type")) {
						// The cursor mode is only published as a property; no static field here
						// keeps it.
						int move_cursor_by_vol_keys_type = intent.getIntExtra("val", 0);
						MiuiUtils.setSystemProperty("sys.mcvk", Integer.toString(move_cursor_by_vol_keys_type));
						XposedBridge.log("move cursor by volume keys type = " + move_cursor_by_vol_keys_type);
					}

					else if (key.equals("pref_cat_keys_switch_track_by_vol_keys")) {
						switchTrackByVolKeys = intent.getBooleanExtra("val", false);
						XposedBridge.log("switch tracks by volume keys = " + switchTrackByVolKeys);
					}

					else if (key.equals("pref_cat_settings_turn_on_flashlight_by_power_key")) {
						flashlightByPowerKey = intent.getBooleanExtra("val", false);
						XposedBridge.log("turn on flashlight by power key = " + flashlightByPowerKey);
					}

					else if (key.equals("pref_cat_keys_menu_singletap_action_component_name")) {
						menuSingleTapComponent = intent.getStringExtra("val");
						XposedBridge.log("menu singletap component = " + menuSingleTapComponent);
					} else if (key.equals("pref_cat_keys_menu_doubletap_action_component_name")) {
						menuDoubleTapComponent = intent.getStringExtra("val");
						XposedBridge.log("menu doubletap component = " + menuDoubleTapComponent);
					} else if (key.equals("pref_cat_keys_menu_longpress_action_component_name")) {
						menuLongPressComponent = intent.getStringExtra("val");
						XposedBridge.log("menu longpress component = " + menuLongPressComponent);
					}

					else if (key.equals("pref_cat_keys_home_singletap_action_component_name")) {
						homeSingleTapComponent = intent.getStringExtra("val");
						XposedBridge.log("home singletap component = " + homeSingleTapComponent);
					} else if (key.equals("pref_cat_keys_home_doubletap_action_component_name")) {
						homeDoubleTapComponent = intent.getStringExtra("val");
						XposedBridge.log("home doubletap component = " + homeDoubleTapComponent);
					} else if (key.equals("pref_cat_keys_home_longpress_action_component_name")) {
						homeLongPressComponent = intent.getStringExtra("val");
						XposedBridge.log("home longpress component = " + homeLongPressComponent);
					}

					else if (key.equals("pref_cat_keys_back_singletap_action_component_name")) {
						backSingleTapComponent = intent.getStringExtra("val");
						XposedBridge.log("back singletap component = " + backSingleTapComponent);
					} else if (key.equals("pref_cat_keys_back_doubletap_action_component_name")) {
						backDoubleTapComponent = intent.getStringExtra("val");
						XposedBridge.log("back doubletap component = " + backDoubleTapComponent);
					} else if (key.equals("pref_cat_keys_back_longpress_action_component_name")) {
						backLongPressComponent = intent.getStringExtra("val");
						XposedBridge.log("back longpress component = " + backLongPressComponent);
					}

					else if (key.equals("pref_cat_keys_sensor_singletap_action_component_name")) {
						sensorSingleTapComponent = intent.getStringExtra("val");
						XposedBridge.log("sensor singletap component = " + sensorSingleTapComponent);
					} else if (key.equals("pref_cat_keys_sensor_doubletap_action_component_name")) {
						sensorDoubleTapComponent = intent.getStringExtra("val");
						XposedBridge.log("sensor doubletap component = " + sensorDoubleTapComponent);
					} else if (key.equals("pref_cat_keys_sensor_longpress_action_component_name")) {
						sensorLongPressComponent = intent.getStringExtra("val");
						XposedBridge.log("sensor longpress component = " + sensorLongPressComponent);
					}

					else if (key.equals("pref_cat_settings_allow_recents_during_incall")) {
						allowRecentsInCall = intent.getBooleanExtra("val", false);
						XposedBridge.log("  allow recents during in-call = " + allowRecentsInCall);
					}

					else if (key.equals("pref_cat_keyguard_disable_power_menu_on_lock_screen")) {
						disablePowerMenuOnLock = intent.getBooleanExtra("val", false);
						XposedBridge.log("disable power menu on lock screen = " + disablePowerMenuOnLock);
					}

					else if (key.equals("pref_cat_keys_answer_icoming_call")) {
						// Call key types arrive as ordinals; fromOrdinal maps anything out of
						// range to Default, which turns that call action off.
						answerKeyPress = KeyPressType.fromOrdinal(intent.getIntExtra("val", 0));
						XposedBridge.log("key for answer incoming call = " + answerKeyPress);
					} else if (key.equals("pref_cat_keys_decline_icoming_call")) {
						declineKeyPress = KeyPressType.fromOrdinal(intent.getIntExtra("val", 0));
						XposedBridge.log("key for decline incoming call = " + declineKeyPress);
					} else if (key.equals("pref_cat_keys_silence_icoming_call_ringer")) {
						silenceKeyPress = KeyPressType.fromOrdinal(intent.getIntExtra("val", 0));
						XposedBridge.log("key for silence incoming call ringer = " + silenceKeyPress);
					}

					else if (key.equals("pref_cat_contacts_lock_screen_when_call_ends_by_power_button")) {
						lockScreenOnCallEndByPower = intent.getBooleanExtra("val", false);
						XposedBridge.log("lock screen when call ends by power button = " + lockScreenOnCallEndByPower);
					}

					XposedBridge.log("\n");
				}
			} else if (action.equals("software.fensario.xmiui.MOD_SYSTEMUI_APPLY")) {
				// Only extras that are present are written, so a broadcast can change a single
				// property without touching the others.
				if (xMIUI.miuiVersion == 8) {
					if (intent.hasExtra("toggles_list_columns"))
						MiuiUtils.setSystemProperty("sys.tlc", Integer.toString(intent.getIntExtra("toggles_list_columns", 4)));

					if (intent.hasExtra("toggles_list_rows"))
						MiuiUtils.setSystemProperty("sys.tlr", Integer.toString(intent.getIntExtra("toggles_list_rows", 3)));

					if (intent.hasExtra("toggles_list_hide_edit_toggle"))
						MiuiUtils.setSystemProperty("sys.tlhet", Boolean.toString(intent.getBooleanExtra("toggles_list_hide_edit_toggle", false)));

					if (intent.hasExtra("blur_background_radius")) {
						int radius = intent.getIntExtra("blur_background_radius", 10);
						// Large radii are halved while the iteration count doubles until the
						// radius is at most 15: 40 gives 20 with 2, then 10 with 4; 31 gives 15
						// with 2; 0 or less clears both properties.
						if (radius > 0) {
							int iterations = 1;
							while (radius > 15) {
								radius /= 2;
								iterations *= 2;
							}
							MiuiUtils.setSystemProperty("persist.sys.real_blur_radius", Integer.toString(radius));
							MiuiUtils.setSystemProperty("persist.sys.real_blur_minify", Integer.toString(iterations));
						} else {
							MiuiUtils.setSystemProperty("persist.sys.real_blur_radius", "");
							MiuiUtils.setSystemProperty("persist.sys.real_blur_minify", "");
						}
					}
				}
			} else if (action.equals("software.fensario.xmiui.NEW_INCOMING_CALL")) {
				// Press counts start from zero for every new call, so first-press and second-press
				// actions count only the presses made during this call.
				powerPressCount = 0;
				volumePressCount = 0;
			} else if (action.equals("software.fensario.xmiui.INCALLUI_DESTROYED")) {
				// Acts only when the power key ended the call; the flag is cleared first so a
				// later in-call UI teardown does not turn the screen off again.
				if (screenOffAfterCall) {
					screenOffAfterCall = false;
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							try {
								PowerManager pm = (PowerManager) HwKeysHook.context.getSystemService(Context.POWER_SERVICE);
								// API level 19 uses the one-argument goToSleep; later levels use
								// the three-argument overload through reflection.
								if (Build.VERSION.SDK_INT == 19)
									XposedHelpers.callMethod(pm, "goToSleep", SystemClock.uptimeMillis());
								else
									XposedHelpers.callMethod(pm, "goToSleep", SystemClock.uptimeMillis(), 1, 0);
							} catch (Throwable err) {
								XposedBridge.log(err);
							}
						}
					}, 100);
				}
			}
		}
	};

	/**
	 * Brings the most recent other task to the front: tasks are scanned from the second entry,
	 * since the first is the current one, skipping the home package and the system UI; with
	 * [current, launcher, browser], the browser task is chosen.
	 */
	private static void launchPreviousApp() {
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Intent mainIntent = new Intent(Intent.ACTION_MAIN);
					ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

					mainIntent.addCategory(Intent.CATEGORY_HOME);
					ResolveInfo home = context.getPackageManager().resolveActivity(mainIntent, 0);
					String homePackage = "com.android.launcher";
					// When the resolved home activity belongs to the framework package "android",
					// the fixed launcher package name is used instead.
					if (home.activityInfo != null && !home.activityInfo.packageName.equals("android")) {
						homePackage = home.activityInfo.packageName;
					}

					List<ActivityManager.RunningTaskInfo> appList = am.getRunningTasks(7);

					// A task id of 0 serves as "none found", which ends the loop early once set
					// and leads to the toast below.
					int previousTaskId = 0;

					for (int i = 1; previousTaskId == 0 && i < appList.size(); i++) {
						String packageName = appList.get(i).topActivity.getPackageName();
						if (!packageName.equals(homePackage) && !packageName.equals("com.android.systemui")) {
							previousTaskId = appList.get(i).id;
						}
					}
					if (previousTaskId != 0) {
						am.moveTaskToFront(previousTaskId, ActivityManager.MOVE_TASK_NO_USER_ACTION);
					} else {
						Toast.makeText(context, moduleContext.getResources().getString(R.string.no_previous_app_found), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * Each constant's ordinal is not the stored preference number; toKeyAction maps numbers
	 * explicitly, for example 1 to MENU whose ordinal is 5, and UNLOCK_KEYGUARD has no number, so
	 * it is only reached through the back-long-press unlock.
	 */
	public enum KeyAction {
		NONE, PREVIOUS_APP, CLOSE_APP, SLEEP, RECENT_APPS, MENU, HOME, BACK, POWER_MENU, SCREENSHOT, EXPAND_NOTIFICATIONS, MEMORY_CLEAN, SEARCH, UNLOCK_KEYGUARD, COLOR_INVERSION, START_ACTIVITY, TOGGLE_TORCH, SHOW_VOLUME_PANEL, ONE_HAND_MODE_RIGHT, ONE_HAND_MODE_LEFT, GOOGLE_NOW
	}

	/**
	 * Unlike KeyAction, stored values are these ordinals, so reordering or inserting a constant
	 * changes the meaning of values already saved.
	 */
	enum KeyPressType {
		Default,
		MenuSingleTap,
		MenuDoubleTap,
		MenuLongPress,
		HomeSingleTap,
		HomeDoubleTap,
		HomeLongPress,
		BackSingleTap,
		BackDoubleTap,
		BackLongPress,
		SensorSingleTap,
		SensorDoubleTap,
		SensorLongPress,
		VolumeUpPress,
		VolumeUpDoubleTap,
		VolumeUpLongPress,
		VolumeDownPress,
		VolumeDownDoubleTap,
		VolumeDownLongPress,
		VolumeFirstPress,
		VolumeSecondPress,
		VolumeLongPress,
		PowerFirstPress,
		PowerSecondPress,
		PowerLongPress;

		/**
		 * Maps a stored ordinal back to a constant: 3 gives MenuLongPress, while -1 or 25 give
		 * Default.
		 */
		public static KeyPressType fromOrdinal(int value) {
			if (value < 0 || value > PowerLongPress.ordinal())
				return Default;
			return values()[value];
		}
	}

	// actions allowed while the keyguard is showing
	private static KeyAction[] keyguardAllowedActions = new KeyAction[] { KeyAction.UNLOCK_KEYGUARD, KeyAction.SLEEP, KeyAction.MENU, KeyAction.HOME, KeyAction.BACK,
			KeyAction.POWER_MENU, KeyAction.SCREENSHOT, KeyAction.COLOR_INVERSION, KeyAction.TOGGLE_TORCH, KeyAction.ONE_HAND_MODE_RIGHT, KeyAction.ONE_HAND_MODE_LEFT };

	private static List<String> excludedPackages = new ArrayList<String>(Arrays.asList("com.powermo.smartshow.activity", "com.powermo.SmartBar",
			"com.android.systemui", "android.process.acore", "com.google.process.gapps", "com.google.android.gms", "com.android.smspush", "com.xiaomi.xmsf",
			"com.xiaomi.finddevice"));

	/**
	 * System context captured by the policy init hook; null until that hook has run.
	 */
	private static Context context;
	private static Context moduleContext;
	/**
	 * The policy's handler; actions, tap runnables and call runnables are posted to it, so they
	 * run in order on one thread.
	 */
	private static Handler handler;

	private static PowerManager powerManager;
	private static PowerManager.WakeLock powerKeyWakeLock;
	/**
	 * The swallowed power-down event and its two arguments, kept until release so they can be
	 * replayed through the original method.
	 */
	private static KeyEvent pendingPowerKeyEvent;
	private static int pendingPowerPolicyFlags;
	private static boolean pendingPowerScreenOn;

	private static boolean hwKeysDisabled;

	private static AudioManager audioManager;

	private static boolean swapVolumeKeys;
	private static boolean switchTrackByVolKeys;
	/**
	 * In milliseconds, shared by the single-tap delay, the sensor long-press cutoff and the
	 * ViewConfiguration replacement.
	 */
	private static int doubleTapTimeout;

	private static boolean flashlightByPowerKey;
	private static boolean allowRecentsInCall;

	private static Vibrator vibrator;

	private static boolean callAnswerByVolKeys;

	/**
	 * Which key gesture answers, declines or silences a ringing call; Default disables that
	 * action.
	 */
	private static KeyPressType answerKeyPress;
	private static KeyPressType declineKeyPress;
	private static KeyPressType silenceKeyPress;

	/**
	 * Each pair is written by its long-press runnable: handled means the runnable ran, result
	 * means it acted, and the release returns result instead of testing for a tap.
	 */
	private static boolean answerHandled;
	private static boolean answerResult;
	private static boolean declineHandled;
	private static boolean declineResult;
	private static boolean silenceHandled;
	private static boolean silenceResult;
	/**
	 * The key that armed the call runnables, compared against the configured long-press types when
	 * they run.
	 */
	private static int pendingKeyCode;
	/**
	 * Set when a call key is claimed on press; the replay of an unclaimed release uses it to
	 * decide between a short and a long press.
	 */
	private static long keyDownTime;

	private static KeyAction menuSingleTapAction;
	private static KeyAction menuDoubleTapAction;
	private static KeyAction menuLongPressAction;

	private static KeyAction homeSingleTapAction;
	private static KeyAction homeDoubleTapAction;
	private static KeyAction homeLongPressAction;

	private static KeyAction backSingleTapAction;
	private static KeyAction backDoubleTapAction;
	private static KeyAction backLongPressAction;

	private static KeyAction sensorSingleTapAction;
	private static KeyAction sensorDoubleTapAction;
	private static KeyAction sensorLongPressAction;

	private static String menuSingleTapComponent;
	private static String menuDoubleTapComponent;
	private static String menuLongPressComponent;

	private static String homeSingleTapComponent;
	private static String homeDoubleTapComponent;
	private static String homeLongPressComponent;

	private static String backSingleTapComponent;
	private static String backDoubleTapComponent;
	private static String backLongPressComponent;

	private static String sensorSingleTapComponent;
	private static String sensorDoubleTapComponent;
	private static String sensorLongPressComponent;

	/**
	 * The START_ACTIVITY runnable reads this field when it runs, not when it is posted, so it must
	 * not change between performAction and that run.
	 */
	private static String pendingComponent;

	private static boolean menuKeyOverride;
	/**
	 * consumed swallows the release after a double tap or long press, pendingTap is set while a
	 * single-tap runnable waits; the same pair exists for each overridable key.
	 */
	private static boolean menuKeyConsumed;
	private static boolean menuPendingTap;
	private static boolean menuDoubleTapEnabled;

	private static boolean homeKeyOverride;
	private static boolean homeKeyConsumed;
	private static boolean homePendingTap;
	/**
	 * Set when home is dispatched while the sensor override is on, cleared on each sensor press;
	 * it makes the sensor release be swallowed instead of counted as a tap.
	 */
	private static boolean homeWithSensorCombo;
	private static boolean homeDoubleTapEnabled;

	private static boolean backKeyOverride;
	private static boolean backKeyConsumed;
	private static boolean backPendingTap;
	private static boolean backDoubleTapEnabled;

	private static boolean sensorKeyOverride;

	private static boolean sensorKeyConsumed;

	private static boolean sensorPendingTap;
	private static boolean sensorDoubleTapEnabled;
	private static Object phoneWindowManager;

	private static Object windowManagerService;
	private static Instrumentation instrumentation;

	private static boolean backLongPressToUnlock;
	private static boolean keyguardShowing;
	private static int backLongPressUnlockDelay;
	private static Object screenKeyLongPress;
	/**
	 * Set when an override takes a key; the long-press runnable hook clears it and skips the
	 * system's action once.
	 */
	private static boolean keyConsumed;
	private static Object keyguardDelegate;

	private static int displayHeight;

	/**
	 * Release counts for volume and power during the current ringing call, reset by the
	 * NEW_INCOMING_CALL broadcast and used by the first-press and second-press types.
	 */
	private static int volumePressCount;
	private static int powerPressCount;

	private static Class<?> windowStateClass;

	private static Runnable torchRunnable;

	private static boolean disablePowerMenuOnLock;

	private static boolean lockScreenOnCallEndByPower;
	private static boolean screenOffAfterCall;

	private static Object policyInstance;

	/**
	 * Uses the audio manager stored by the queueing hook; a failure, including a null manager, is
	 * only logged.
	 */
	private static void dispatchMediaKey(KeyEvent event) {
		try {
			audioManager.dispatchMediaKeyEvent(event);
		} catch (Throwable err) {
			XposedBridge.log(err);
		}
	}

	/**
	 * Any code other than volume up selects the volume-down runnable; the runnable fires after the
	 * long-press timeout unless cancelVolumeLongPress removes it first.
	 */
	private static void postVolumeLongPress(Object policy, int keyCode) {
		Runnable mVolumeUpLongPress = (Runnable) XposedHelpers.getAdditionalInstanceField(policy, "mVolumeUpLongPress");
		Runnable mVolumeDownLongPress = (Runnable) XposedHelpers.getAdditionalInstanceField(policy, "mVolumeDownLongPress");
		handler.postDelayed(keyCode != KeyEvent.KEYCODE_VOLUME_UP ? mVolumeDownLongPress : mVolumeUpLongPress,
				ViewConfiguration.getLongPressTimeout());
	}

	/**
	 * Does nothing until the constructor hook has set policyInstance; the parameter types are
	 * given explicitly because the null window argument alone cannot select the overload.
	 */
	private static void performHapticFeedback(int effectId, boolean always) {
		if (policyInstance != null) {
			try {
				Class<?>[] paramTypes = { windowStateClass, int.class, boolean.class };
				XposedHelpers.callMethod(policyInstance, "performHapticFeedbackLw", paramTypes, new Object[] { null, effectId, always });
			} catch (Throwable err) {
				XposedBridge.log(err);
			}
		}
	}

	/**
	 * On press it claims the key if its code fits any configured answer type, arms the long-press
	 * runnable and returns true; on release it returns the runnable's result if it ran, otherwise
	 * it cancels it and checks single-tap, first-press and second-press rules. With
	 * VolumeSecondPress the first release counts 1 and answers nothing, so the press is replayed;
	 * the second release counts 2 and answers.
	 */
	private static boolean handleAnswerKey(int keyCode, boolean isPress) {
		boolean shouldHandleKey = false;

		if (answerKeyPress != KeyPressType.Default) {
			if (isPress) {
				if (keyCode == KeyEvent.KEYCODE_MENU && (answerKeyPress == KeyPressType.MenuSingleTap || answerKeyPress == KeyPressType.MenuLongPress)
						|| keyCode == KeyEvent.KEYCODE_HOME && (answerKeyPress == KeyPressType.HomeSingleTap || answerKeyPress == KeyPressType.HomeLongPress)
						|| keyCode == KeyEvent.KEYCODE_BACK && (answerKeyPress == KeyPressType.BackSingleTap || answerKeyPress == KeyPressType.BackLongPress)
						|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER && (answerKeyPress == KeyPressType.SensorSingleTap || answerKeyPress == KeyPressType.SensorLongPress)
						|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
						&& (answerKeyPress == KeyPressType.VolumeUpPress || answerKeyPress == KeyPressType.VolumeUpLongPress
								|| answerKeyPress == KeyPressType.VolumeFirstPress || answerKeyPress == KeyPressType.VolumeSecondPress
								|| answerKeyPress == KeyPressType.VolumeLongPress)
						|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
						&& (answerKeyPress == KeyPressType.VolumeDownPress || answerKeyPress == KeyPressType.VolumeDownLongPress
								|| answerKeyPress == KeyPressType.VolumeFirstPress || answerKeyPress == KeyPressType.VolumeSecondPress
								|| answerKeyPress == KeyPressType.VolumeLongPress)
						|| keyCode == KeyEvent.KEYCODE_POWER
						&& (answerKeyPress == KeyPressType.PowerFirstPress || answerKeyPress == KeyPressType.PowerSecondPress || answerKeyPress == KeyPressType.PowerLongPress)) {
					pendingKeyCode = keyCode;
					keyDownTime = SystemClock.uptimeMillis();
					answerHandled = false;
					answerResult = false;
					handler.postDelayed(answerLongPressRunnable, ViewConfiguration.getLongPressTimeout());
					shouldHandleKey = true;
				}
			} else {
				// The long-press runnable already decided, so its result alone says whether to
				// swallow this release.
				if (answerHandled)
					shouldHandleKey = answerResult;
				else {
					handler.removeCallbacks(answerLongPressRunnable);
					if (keyCode == KeyEvent.KEYCODE_MENU && answerKeyPress == KeyPressType.MenuSingleTap
							|| keyCode == KeyEvent.KEYCODE_HOME && answerKeyPress == KeyPressType.HomeSingleTap
							|| keyCode == KeyEvent.KEYCODE_BACK && answerKeyPress == KeyPressType.BackSingleTap
							|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER && answerKeyPress == KeyPressType.SensorSingleTap
							|| keyCode == KeyEvent.KEYCODE_VOLUME_UP && answerKeyPress == KeyPressType.VolumeUpPress || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
							&& answerKeyPress == KeyPressType.VolumeDownPress) {
						XposedBridge.log("  *** Answer Incoming Call by " + KeyEvent.keyCodeToString(keyCode) + " single tap");

						answerCall();
						shouldHandleKey = true;
					} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && answerKeyPress == KeyPressType.VolumeFirstPress
							&& volumePressCount == 1 || keyCode == KeyEvent.KEYCODE_POWER && answerKeyPress == KeyPressType.PowerFirstPress && powerPressCount == 1) {
						XposedBridge.log("  *** Answer Incoming Call by " + KeyEvent.keyCodeToString(keyCode) + " first press");

						answerCall();
						shouldHandleKey = true;
					} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && answerKeyPress == KeyPressType.VolumeSecondPress
							&& volumePressCount == 2 || keyCode == KeyEvent.KEYCODE_POWER && answerKeyPress == KeyPressType.PowerSecondPress && powerPressCount == 2) {
						XposedBridge.log("  *** Answer Incoming Call by " + KeyEvent.keyCodeToString(keyCode) + " second press");

						answerCall();
						shouldHandleKey = true;
					}
				}
			}
		}

		return shouldHandleKey;
	}

	/**
	 * Same decision logic as handleAnswerKey, driven by declineKeyPress and its own runnable and
	 * flags, ending the call instead of answering it.
	 */
	private static boolean handleDeclineKey(int keyCode, boolean isPress) {
		boolean shouldHandleKey = false;

		if (declineKeyPress != KeyPressType.Default) {
			if (isPress) {
				if (keyCode == KeyEvent.KEYCODE_MENU && (declineKeyPress == KeyPressType.MenuSingleTap || declineKeyPress == KeyPressType.MenuLongPress)
						|| keyCode == KeyEvent.KEYCODE_HOME && (declineKeyPress == KeyPressType.HomeSingleTap || declineKeyPress == KeyPressType.HomeLongPress)
						|| keyCode == KeyEvent.KEYCODE_BACK && (declineKeyPress == KeyPressType.BackSingleTap || declineKeyPress == KeyPressType.BackLongPress)
						|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER && (declineKeyPress == KeyPressType.SensorSingleTap || declineKeyPress == KeyPressType.SensorLongPress)
						|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
						&& (declineKeyPress == KeyPressType.VolumeUpPress || declineKeyPress == KeyPressType.VolumeUpLongPress
								|| declineKeyPress == KeyPressType.VolumeFirstPress || declineKeyPress == KeyPressType.VolumeSecondPress || declineKeyPress == KeyPressType.VolumeLongPress)
						|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
						&& (declineKeyPress == KeyPressType.VolumeDownPress || declineKeyPress == KeyPressType.VolumeDownLongPress
								|| declineKeyPress == KeyPressType.VolumeFirstPress || declineKeyPress == KeyPressType.VolumeSecondPress
								|| declineKeyPress == KeyPressType.VolumeLongPress)
						|| keyCode == KeyEvent.KEYCODE_POWER
						&& (declineKeyPress == KeyPressType.PowerFirstPress || declineKeyPress == KeyPressType.PowerSecondPress || declineKeyPress == KeyPressType.PowerLongPress)) {
					pendingKeyCode = keyCode;
					keyDownTime = SystemClock.uptimeMillis();
					declineHandled = false;
					declineResult = false;
					handler.postDelayed(declineLongPressRunnable, ViewConfiguration.getLongPressTimeout());
					shouldHandleKey = true;
				}
			} else {
				if (declineHandled)
					shouldHandleKey = declineResult;
				else {
					handler.removeCallbacks(declineLongPressRunnable);
					if (keyCode == KeyEvent.KEYCODE_MENU && declineKeyPress == KeyPressType.MenuSingleTap
							|| keyCode == KeyEvent.KEYCODE_HOME && declineKeyPress == KeyPressType.HomeSingleTap
							|| keyCode == KeyEvent.KEYCODE_BACK && declineKeyPress == KeyPressType.BackSingleTap
							|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER && declineKeyPress == KeyPressType.SensorSingleTap
							|| keyCode == KeyEvent.KEYCODE_VOLUME_UP && declineKeyPress == KeyPressType.VolumeUpPress
							|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && declineKeyPress == KeyPressType.VolumeDownPress) {
						XposedBridge.log("  *** Decline Incoming Call by " + KeyEvent.keyCodeToString(keyCode) + " single tap");

						declineCall();
						shouldHandleKey = true;
					} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && declineKeyPress == KeyPressType.VolumeFirstPress
							&& volumePressCount == 1 || keyCode == KeyEvent.KEYCODE_POWER && declineKeyPress == KeyPressType.PowerFirstPress && powerPressCount == 1) {
						XposedBridge.log("  *** Decline Incoming Call by " + KeyEvent.keyCodeToString(keyCode) + " first press");

						declineCall();
						shouldHandleKey = true;
					} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && declineKeyPress == KeyPressType.VolumeSecondPress
							&& volumePressCount == 2 || keyCode == KeyEvent.KEYCODE_POWER && declineKeyPress == KeyPressType.PowerSecondPress && powerPressCount == 2) {
						XposedBridge.log("  *** Decline Incoming Call by " + KeyEvent.keyCodeToString(keyCode) + " second press");

						declineCall();
						shouldHandleKey = true;
					}
				}
			}
		}

		return shouldHandleKey;
	}

	/**
	 * Same decision logic again for silenceKeyPress, calling silenceRinger when a rule matches.
	 */
	private static boolean handleSilenceKey(int keyCode, boolean isPress) {
		boolean shouldHandleKey = false;

		if (silenceKeyPress != KeyPressType.Default) {
			if (isPress) {
				if (keyCode == KeyEvent.KEYCODE_MENU && (silenceKeyPress == KeyPressType.MenuSingleTap || silenceKeyPress == KeyPressType.MenuLongPress)
						|| keyCode == KeyEvent.KEYCODE_HOME && (silenceKeyPress == KeyPressType.HomeSingleTap || silenceKeyPress == KeyPressType.HomeLongPress)
						|| keyCode == KeyEvent.KEYCODE_BACK && (silenceKeyPress == KeyPressType.BackSingleTap || silenceKeyPress == KeyPressType.BackLongPress)
						|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER && (silenceKeyPress == KeyPressType.SensorSingleTap || silenceKeyPress == KeyPressType.SensorLongPress)
						|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
						&& (silenceKeyPress == KeyPressType.VolumeUpPress || silenceKeyPress == KeyPressType.VolumeUpLongPress || silenceKeyPress == KeyPressType.VolumeFirstPress
								|| silenceKeyPress == KeyPressType.VolumeSecondPress || silenceKeyPress == KeyPressType.VolumeLongPress)
						|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
						&& (silenceKeyPress == KeyPressType.VolumeDownPress || silenceKeyPress == KeyPressType.VolumeDownLongPress
								|| silenceKeyPress == KeyPressType.VolumeFirstPress || silenceKeyPress == KeyPressType.VolumeSecondPress
								|| silenceKeyPress == KeyPressType.VolumeLongPress)
						|| keyCode == KeyEvent.KEYCODE_POWER
						&& (silenceKeyPress == KeyPressType.PowerFirstPress || silenceKeyPress == KeyPressType.PowerSecondPress || silenceKeyPress == KeyPressType.PowerLongPress)) {
					pendingKeyCode = keyCode;
					keyDownTime = SystemClock.uptimeMillis();
					silenceHandled = false;
					silenceResult = false;
					handler.postDelayed(silenceLongPressRunnable, ViewConfiguration.getLongPressTimeout());
					shouldHandleKey = true;
				}
			} else {
				if (silenceHandled)
					shouldHandleKey = silenceResult;
				else {
					handler.removeCallbacks(silenceLongPressRunnable);
					if (keyCode == KeyEvent.KEYCODE_MENU && silenceKeyPress == KeyPressType.MenuSingleTap
							|| keyCode == KeyEvent.KEYCODE_HOME && silenceKeyPress == KeyPressType.HomeSingleTap
							|| keyCode == KeyEvent.KEYCODE_BACK && silenceKeyPress == KeyPressType.BackSingleTap
							|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER && silenceKeyPress == KeyPressType.SensorSingleTap
							|| keyCode == KeyEvent.KEYCODE_VOLUME_UP && silenceKeyPress == KeyPressType.VolumeUpPress || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
							&& silenceKeyPress == KeyPressType.VolumeDownPress) {
						XposedBridge.log("  *** Silence Ringer by " + KeyEvent.keyCodeToString(keyCode) + " single tap");

						silenceRinger();
						shouldHandleKey = true;
					} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && silenceKeyPress == KeyPressType.VolumeFirstPress
							&& volumePressCount == 1 || keyCode == KeyEvent.KEYCODE_POWER && silenceKeyPress == KeyPressType.PowerFirstPress && powerPressCount == 1) {
						XposedBridge.log("  *** Silence Ringer by " + KeyEvent.keyCodeToString(keyCode) + " first press");

						silenceRinger();
						shouldHandleKey = true;
					} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
							&& silenceKeyPress == KeyPressType.VolumeSecondPress && volumePressCount == 2 || keyCode == KeyEvent.KEYCODE_POWER
							&& silenceKeyPress == KeyPressType.PowerSecondPress && powerPressCount == 2) {
						XposedBridge.log("  *** Silence Ringer by " + KeyEvent.keyCodeToString(keyCode) + " second press");

						silenceRinger();
						shouldHandleKey = true;
					}
				}
			}
		}

		return shouldHandleKey;
	}

	/**
	 * API level 19 answers through the telephony binder, later levels through TelecomManager; a
	 * short vibration confirms it, with -1 meaning the pattern is played once, and any failure is
	 * logged.
	 */
	private static void answerCall() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (Build.VERSION.SDK_INT == 19) {
						ITelephony.Stub.asInterface(ServiceManager.getService(Context.TELEPHONY_SERVICE)).answerRingingCall();
					} else {
						TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
						telecomManager.acceptRingingCall();
					}
					if (vibrator != null)
						vibrator.vibrate(ModConstants.vibratePattern, -1);
				} catch (Throwable err) {
					XposedBridge.log(err);
				}
			}
		});
	}

	/**
	 * Same structure as answerCall, ending the ringing call instead.
	 */
	private static void declineCall() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (Build.VERSION.SDK_INT == 19) {
						ITelephony.Stub.asInterface(ServiceManager.getService(Context.TELEPHONY_SERVICE)).endCall();
					} else {
						TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
						telecomManager.endCall();
					}
					if (vibrator != null)
						vibrator.vibrate(ModConstants.vibratePattern, -1);
				} catch (Throwable err) {
					XposedBridge.log(err);
				}
			}
		});
	}

	/**
	 * Same structure again, silencing the ringer while leaving the call ringing.
	 */
	private static void silenceRinger() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (Build.VERSION.SDK_INT == 19) {
						ITelephony.Stub.asInterface(ServiceManager.getService(Context.TELEPHONY_SERVICE)).silenceRinger();
					} else {
						TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
						telecomManager.silenceRinger();
					}
					if (vibrator != null)
						vibrator.vibrate(ModConstants.vibratePattern, -1);
				} catch (Throwable err) {
					XposedBridge.log(err);
				}
			}
		});
	}

	/**
	 * Both runnables are removed because which one is pending is not recorded; removing one that
	 * is not queued does nothing.
	 */
	private static void cancelVolumeLongPress(Object policy) {
		Runnable mVolumeUpLongPress = (Runnable) XposedHelpers.getAdditionalInstanceField(policy, "mVolumeUpLongPress");
		Runnable mVolumeDownLongPress = (Runnable) XposedHelpers.getAdditionalInstanceField(policy, "mVolumeDownLongPress");

		handler.removeCallbacks(mVolumeUpLongPress);
		handler.removeCallbacks(mVolumeDownLongPress);
	}

	/**
	 * Presses are counted on release only while no long-press runnable has run; the three handlers
	 * are combined with a non-short-circuit | so each one arms or cancels its own runnable even
	 * when an earlier one already returned true.
	 */
	private static boolean handleCallKey(int keyCode, boolean isPress) {
		if (!isPress && !answerHandled && !declineHandled && !silenceHandled) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				volumePressCount += 1;
			else if (keyCode == KeyEvent.KEYCODE_POWER)
				powerPressCount += 1;
		}

		return handleAnswerKey(keyCode, isPress) | handleSilenceKey(keyCode, isPress) | handleDeclineKey(keyCode, isPress);
	}

	/**
	 * Sends a down and then an up with the same timestamps through the audio manager; the intent
	 * receives the event as an extra but is never sent.
	 */
	private static void sendMediaKey(int keyCode) {
		final long curTime = SystemClock.uptimeMillis();

		Intent keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);

		KeyEvent keyEvent = new KeyEvent(curTime, curTime, KeyEvent.ACTION_DOWN, keyCode, 0);

		keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
		dispatchMediaKey(keyEvent);

		keyEvent = KeyEvent.changeAction(keyEvent, KeyEvent.ACTION_UP);

		keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
		dispatchMediaKey(keyEvent);
	}

	/**
	 * Injects a full press on the handler thread: down backdated by 50 ms, up at the current time;
	 * with no handler yet nothing happens.
	 */
	private static void injectKey(final int keyCode) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						long curTime = SystemClock.uptimeMillis();
						InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
						XposedHelpers.callMethod(inputManager, "injectInputEvent",
								new Object[] { new KeyEvent(curTime - 50, curTime - 50, KeyEvent.ACTION_DOWN, keyCode, 0), Integer.valueOf(0) });
						XposedHelpers.callMethod(inputManager, "injectInputEvent",
								new Object[] { new KeyEvent(curTime - 50, curTime, KeyEvent.ACTION_UP, keyCode, 0), Integer.valueOf(0) });
					} catch (Throwable err) {
						XposedBridge.log(err);
					}
				}
			});
		}
	}

	/**
	 * Stored preference numbers map to actions here: 1 to MENU, 19 to GOOGLE_NOW; 0, negative and
	 * unknown numbers give NONE.
	 */
	private static KeyAction toKeyAction(int i) {
		switch (i) {
		case 1:
			return KeyAction.MENU;
		case 2:
			return KeyAction.HOME;
		case 3:
			return KeyAction.BACK;
		case 4:
			return KeyAction.PREVIOUS_APP;
		case 5:
			return KeyAction.CLOSE_APP;
		case 6:
			return KeyAction.SLEEP;
		case 7:
			return KeyAction.RECENT_APPS;
		case 8:
			return KeyAction.POWER_MENU;
		case 9:
			return KeyAction.EXPAND_NOTIFICATIONS;
		case 10:
			return KeyAction.MEMORY_CLEAN;
		case 11:
			return KeyAction.SEARCH;
		case 12:
			return KeyAction.SCREENSHOT;
		case 13:
			return KeyAction.COLOR_INVERSION;
		case 14:
			return KeyAction.START_ACTIVITY;
		case 15:
			return KeyAction.TOGGLE_TORCH;
		case 16:
			return KeyAction.SHOW_VOLUME_PANEL;
		case 17:
			return KeyAction.ONE_HAND_MODE_RIGHT;
		case 18:
			return KeyAction.ONE_HAND_MODE_LEFT;
		case 19:
			return KeyAction.GOOGLE_NOW;
		default:
			return KeyAction.NONE;
		}
	}

	/**
	 * Runs one action: on the lock screen only allow-listed actions pass, then the action is
	 * dispatched, mostly by posting to the handler; SEARCH and MEMORY_CLEAN run on the calling
	 * thread, and any failure while dispatching is logged.
	 */
	private static void performAction(final KeyAction action) {
		XposedBridge.log("PerformAction( " + action + ") isKeyguardOn = " + keyguardShowing);

		// With the keyguard showing, PREVIOUS_APP is dropped silently while SLEEP or BACK go
		// ahead.
		if (keyguardShowing) {
			boolean allowedOnKeyguard = false;
			for (int i = 0; i < keyguardAllowedActions.length; i++) {
				if (keyguardAllowedActions[i] == action) {
					allowedOnKeyguard = true;
					break;
				}
			}
			if (!allowedOnKeyguard)
				return;
		}

		try {
			if (action == KeyAction.PREVIOUS_APP) {
				launchPreviousApp();
			} else if (action == KeyAction.CLOSE_APP) {
				// Requires the long-press object captured by the constructor hook; before that,
				// this action does nothing.
				if (screenKeyLongPress != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								boolean ret = (Boolean) XposedHelpers.callMethod(screenKeyLongPress, "closeApp");
							} catch (Throwable err) {
								XposedBridge.log(err);
							}
						}
					});
			} else if (action == KeyAction.SLEEP) {
				// Sleep runs 100 ms later rather than at once; same API-level split as in the
				// receiver.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
							if (Build.VERSION.SDK_INT == 19)
								XposedHelpers.callMethod(pm, "goToSleep", SystemClock.uptimeMillis());
							else
								XposedHelpers.callMethod(pm, "goToSleep", SystemClock.uptimeMillis(), 1, 0);
						} catch (Throwable err) {
							XposedBridge.log(err);
						}
					}
				}, 100);
			} else if (action == KeyAction.RECENT_APPS) {
				if (screenKeyLongPress != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								XposedHelpers.callMethod(screenKeyLongPress, "launchRecentPanel");
							} catch (Throwable err) {
								XposedBridge.log(err);
							}
						}
					});
			} else if (action == KeyAction.MENU) {
				// Both a menu key press is injected and the long-press object's showMenu is called
				// when available.
				injectKey(KeyEvent.KEYCODE_MENU);

				if (screenKeyLongPress != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								XposedHelpers.callMethod(screenKeyLongPress, "showMenu");
							} catch (Throwable err) {
								XposedBridge.log(err);
							}
						}
					});

			} else if (action == KeyAction.HOME) {
				injectKey(KeyEvent.KEYCODE_HOME);
			} else if (action == KeyAction.BACK) {
				injectKey(KeyEvent.KEYCODE_BACK);
			} else if (action == KeyAction.POWER_MENU) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (Build.VERSION.SDK_INT == 19)
								XposedHelpers.callMethod(phoneWindowManager, "showGlobalActionsDialog");
							else
								XposedHelpers.callMethod(phoneWindowManager, "showGlobalActions");
						} catch (Throwable err) {
							XposedBridge.log(err);
						}
					}
				});
			} else if (action == KeyAction.SCREENSHOT) {
				try {
					// Reuses the policy's own screenshot runnable by posting it to the handler.
					handler.post((Runnable) XposedHelpers.getObjectField(phoneWindowManager, "mScreenshotRunnable"));
				} catch (Throwable err) {
					XposedBridge.log(err);
				}
			} else if (action == KeyAction.EXPAND_NOTIFICATIONS) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Object mStatusBarService = XposedHelpers.callMethod(phoneWindowManager, "getStatusBarService");
						XposedHelpers.callMethod(mStatusBarService, "expandNotificationsPanel");
					}
				});
			} else if (action == KeyAction.MEMORY_CLEAN) {
				Intent i = new Intent("com.android.systemui.taskmanager.Clear");
				i.putExtra("show_toast", true);
				context.sendBroadcast(i);
			} else if (action == KeyAction.SEARCH) {
				if (screenKeyLongPress != null) {
					// Falls back to the assist intent only when the long-press object reports
					// false.
					boolean ret = (Boolean) XposedHelpers.callMethod(screenKeyLongPress, "launchGoogleNow");
					XposedBridge.log("  ret = " + ret);
					if (!ret) {
						XposedHelpers.callMethod(phoneWindowManager, "sendCloseSystemWindows", "assist");
						Object searchManager = context.getSystemService(Context.SEARCH_SERVICE);
						// -2: current user
						Intent intent = (Intent) XposedHelpers.callMethod(searchManager, "getAssistIntent", new Object[] { context, true, -2 });
						XposedBridge.log("  assistIntent = " + intent);
						if (intent != null) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							try {
								XposedHelpers.callMethod(phoneWindowManager, "startActivityAsUser", intent, -2);
							} catch (Throwable err) {
								XposedBridge.log(err);
							}
						}
					}
				}
			} else if (action == KeyAction.UNLOCK_KEYGUARD) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The delegate is read here from the policy field rather than from the
						// cached keyguardDelegate, and the unlock runs only if it still shows, so
						// repeated requests from a held back key are harmless.
						Object mKeyguardDelegate = XposedHelpers.getObjectField(phoneWindowManager, "mKeyguardDelegate");
						if ((Boolean) XposedHelpers.callMethod(mKeyguardDelegate, "isShowing")) {
							XposedHelpers.callMethod(mKeyguardDelegate, "keyguardDone", false, true);
						}
					}
				});
			} else if (action == KeyAction.COLOR_INVERSION) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							ContentResolver cr = context.getContentResolver();
							// Toggles the secure setting between 0 and 1; a missing value reads as
							// 0 and becomes 1.
							int state = Settings.Secure.getInt(cr, "accessibility_display_inversion_enabled", 0);

							Settings.Secure.putInt(cr, "accessibility_display_inversion_enabled", (state == 0) ? 1 : 0);
						} catch (Throwable err) {
							XposedBridge.log(err);
						}
					}
				});
			} else if (action == KeyAction.START_ACTIVITY) {
				XposedBridge.log("  component = " + pendingComponent);

				// With an empty component string nothing is launched; the component is read again
				// when the posted runnable runs.
				if (!TextUtils.isEmpty(pendingComponent)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								ComponentName compName = ComponentName.unflattenFromString(pendingComponent);
								Intent intent = new Intent();
								intent.setComponent(compName);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							} catch (Throwable err) {
								XposedBridge.log(err);
							}
						}
					});
				}
			} else if (action == KeyAction.TOGGLE_TORCH) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// The torch state is read from the policy and the broadcast asks for
							// the opposite state.
							boolean mTorchEnabled = XposedHelpers.getBooleanField(policyInstance, "mTorchEnabled");
							Intent toggleFlashLight = new Intent("miui.intent.action.TOGGLE_TORCH");
							toggleFlashLight.putExtra("miui.intent.extra.IS_ENABLE", !mTorchEnabled);
							context.sendBroadcast(toggleFlashLight);
						} catch (Throwable err) {
							XposedBridge.log(err);
						}
					}
				});
			} else if (action == KeyAction.SHOW_VOLUME_PANEL) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
							// ADJUST_SAME with FLAG_SHOW_UI shows the volume panel without
							// changing the volume.
							audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
						} catch (Throwable err) {
							XposedBridge.log(err);
						}
					}
				});
			} else if (action == KeyAction.ONE_HAND_MODE_RIGHT) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Intent i = new Intent("software.fensario.xmiui.SET_HANDY_MODE");
							// Right-hand mode sends 2; the left-hand action below sends 1 on the
							// same broadcast.
							i.putExtra("mode", 2);
							context.sendBroadcast(i);
						} catch (Throwable err) {
							XposedBridge.log(err);
						}
					}
				});
			} else if (action == KeyAction.ONE_HAND_MODE_LEFT) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Intent i = new Intent("software.fensario.xmiui.SET_HANDY_MODE");
							i.putExtra("mode", 1);
							context.sendBroadcast(i);
						} catch (Throwable err) {
							XposedBridge.log(err);
						}
					}
				});
			} else if (action == KeyAction.GOOGLE_NOW) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.setClassName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								// Starting as the current user through the policy is tried first;
								// if that call throws, the activity is started from the system
								// context instead.
								XposedHelpers.callMethod(phoneWindowManager, "startActivityAsUser", intent, -2);
							} catch (Throwable err) {
								context.startActivity(intent);
							}
						} catch (Throwable err) {
							XposedBridge.log(err);
						}
					}
				});
			}
		} catch (Throwable err) {
			XposedBridge.log(err);
		}
	}

	/**
	 * Loads the per-key settings at start; the default single-tap actions map each key to its own
	 * injection, menu 1, home 2, back 3 and sensor 2 (home), so enabling an override without
	 * picking actions keeps the usual behaviour.
	 */
	private static void loadSettings() {
		menuKeyOverride = moduleSettings.getBoolean("pref_cat_menu_key_enable", false);
		menuSingleTapAction = toKeyAction(Integer.valueOf(moduleSettings.getString("pref_cat_keys_menu_singletap_action", "1")));
		menuDoubleTapAction = toKeyAction(Integer.valueOf(moduleSettings.getString("pref_cat_keys_menu_doubletap_action", "0")));
		menuLongPressAction = toKeyAction(Integer.valueOf(moduleSettings.getString("pref_cat_keys_menu_longpress_action", "0")));
		menuDoubleTapEnabled = moduleSettings.getBoolean("pref_cat_keys_menu_doubletap_enable", false);

		menuSingleTapComponent = moduleSettings.getString("pref_cat_keys_menu_singletap_action_component_name", "");
		menuDoubleTapComponent = moduleSettings.getString("pref_cat_keys_menu_doubletap_action_component_name", "");
		menuLongPressComponent = moduleSettings.getString("pref_cat_keys_menu_longpress_action_component_name", "");

		homeKeyOverride = moduleSettings.getBoolean("pref_cat_home_key_enable", false);
		homeSingleTapAction = toKeyAction(Integer.valueOf(moduleSettings.getString("pref_cat_keys_home_singletap_action", "2")));
		homeDoubleTapAction = toKeyAction(Integer.valueOf(moduleSettings.getString("pref_cat_keys_home_doubletap_action", "0")));
		homeLongPressAction = toKeyAction(Integer.valueOf(moduleSettings.getString("pref_cat_keys_home_longpress_action", "0")));
		homeDoubleTapEnabled = moduleSettings.getBoolean("pref_cat_keys_home_doubletap_enable", false);

		homeSingleTapComponent = moduleSettings.getString("pref_cat_keys_home_singletap_action_component_name", "");
		homeDoubleTapComponent = moduleSettings.getString("pref_cat_keys_home_doubletap_action_component_name", "");
		homeLongPressComponent = moduleSettings.getString("pref_cat_keys_home_longpress_action_component_name", "");

		backKeyOverride = moduleSettings.getBoolean("pref_cat_back_key_enable", false);
		backSingleTapAction = toKeyAction(Integer.valueOf(moduleSettings.getString("pref_cat_keys_back_singletap_action", "3")));
		backDoubleTapAction = toKeyAction(Integer.valueOf(moduleSettings.getString("pref_cat_keys_back_doubletap_action", "0")));
		backLongPressAction = toKeyAction(Integer.valueOf(moduleSettings.getString("pref_cat_keys_back_longpress_action", "0")));
		backDoubleTapEnabled = moduleSettings.getBoolean("pref_cat_keys_back_doubletap_enable", false);

		backSingleTapComponent = moduleSettings.getString("pref_cat_keys_back_singletap_action_component_name", "");
		backDoubleTapComponent = moduleSettings.getString("pref_cat_keys_back_doubletap_action_component_name", "");
		backLongPressComponent = moduleSettings.getString("pref_cat_keys_back_longpress_action_component_name", "");

		sensorKeyOverride = moduleSettings.getBoolean("pref_cat_sensor_key_enable", false);
		sensorSingleTapAction = toKeyAction(Integer.valueOf(moduleSettings.getString("pref_cat_keys_sensor_singletap_action", "2")));
		sensorDoubleTapAction = toKeyAction(Integer.valueOf(moduleSettings.getString("pref_cat_keys_sensor_doubletap_action", "0")));
		sensorLongPressAction = toKeyAction(Integer.valueOf(moduleSettings.getString("pref_cat_keys_sensor_longpress_action", "0")));
		sensorDoubleTapEnabled = moduleSettings.getBoolean("pref_cat_keys_sensor_doubletap_enable", false);

		sensorSingleTapComponent = moduleSettings.getString("pref_cat_keys_sensor_singletap_action_component_name", "");
		sensorDoubleTapComponent = moduleSettings.getString("pref_cat_keys_sensor_doubletap_action_component_name", "");
		sensorLongPressComponent = moduleSettings.getString("pref_cat_keys_sensor_longpress_action_component_name", "");

		XposedBridge.log("\n");
		XposedBridge.log("xMIUI: ModHwKeys settings:");
		XposedBridge.log("  menu key override = " + menuKeyOverride);
		XposedBridge.log("  menu singletap action = " + menuSingleTapAction);
		XposedBridge.log("  menu singletap component = " + menuSingleTapComponent);
		XposedBridge.log("  menu doubletap action = " + menuDoubleTapAction);
		XposedBridge.log("  menu doubletap component = " + menuDoubleTapComponent);
		XposedBridge.log("  menu longpress action = " + menuLongPressAction);
		XposedBridge.log("  menu longpress component = " + menuLongPressComponent);
		XposedBridge.log("  allow menu doubletap = " + menuDoubleTapEnabled);
		XposedBridge.log("\n");
		XposedBridge.log("  home key override = " + homeKeyOverride);
		XposedBridge.log("  home singletap action = " + homeSingleTapAction);
		XposedBridge.log("  home singletap component = " + homeSingleTapComponent);
		XposedBridge.log("  home doubletap action = " + homeDoubleTapAction);
		XposedBridge.log("  home doubletap component = " + homeDoubleTapComponent);
		XposedBridge.log("  home longpress action = " + homeLongPressAction);
		XposedBridge.log("  home longpress component = " + homeLongPressComponent);
		XposedBridge.log("  allow home doubletap = " + homeDoubleTapEnabled);
		XposedBridge.log("\n");
		XposedBridge.log("  back key override = " + backKeyOverride);
		XposedBridge.log("  back singletap action = " + backSingleTapAction);
		XposedBridge.log("  back singletap component = " + backSingleTapComponent);
		XposedBridge.log("  back doubletap action = " + backDoubleTapAction);
		XposedBridge.log("  back doubletap component = " + backDoubleTapComponent);
		XposedBridge.log("  back longpress action = " + backLongPressAction);
		XposedBridge.log("  back longpress component = " + backLongPressComponent);
		XposedBridge.log("  allow back doubletap = " + backDoubleTapEnabled);
		XposedBridge.log("\n");
		XposedBridge.log("  sensor key override = " + sensorKeyOverride);
		XposedBridge.log("  sensor singletap action = " + sensorSingleTapAction);
		XposedBridge.log("  sensor singletap component = " + sensorSingleTapComponent);
		XposedBridge.log("  sensor doubletap action = " + sensorDoubleTapAction);
		XposedBridge.log("  sensor doubletap component = " + sensorDoubleTapComponent);
		XposedBridge.log("  sensor longpress action = " + sensorLongPressAction);
		XposedBridge.log("  sensor longpress component = " + sensorLongPressComponent);
		XposedBridge.log("  allow sensor doubletap = " + sensorDoubleTapEnabled);
		XposedBridge.log("\n");

		// Call key types are stored as strings holding ordinals here, while the receiver takes
		// them as int extras; both go through fromOrdinal.
		answerKeyPress = KeyPressType.fromOrdinal(Integer.valueOf(moduleSettings.getString("pref_cat_keys_answer_icoming_call", "0")));
		declineKeyPress = KeyPressType.fromOrdinal(Integer.valueOf(moduleSettings.getString("pref_cat_keys_decline_icoming_call", "0")));
		silenceKeyPress = KeyPressType.fromOrdinal(Integer.valueOf(moduleSettings.getString("pref_cat_keys_silence_icoming_call_ringer", "0")));

		XposedBridge.log("  key for answer incoming call = " + answerKeyPress);
		XposedBridge.log("  key for decline incoming call = " + declineKeyPress);
		XposedBridge.log("  key for silence incoming call ringer = " + silenceKeyPress);
		XposedBridge.log("\n");
	}
}
