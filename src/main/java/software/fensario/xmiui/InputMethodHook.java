/*
 * Installs before-hooks on InputMethodService so that volume keys can move the text cursor while
 * the input view is shown, and so that fullscreen input can be suppressed. The
 * onShowInputRequested hook reads system properties and the display rotation and stores the
 * outcome in static fields. The key hooks and fullscreen hooks only read those fields, so a change
 * takes effect the next time input is requested. Every hook body catches its own Throwable, so a
 * failure in a hook does not propagate into the service.
 */
package software.fensario.xmiui;

import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class InputMethodHook {
	/**
	 * 0 leaves volume keys alone. 1 maps volume up to left and volume down to right. Any other
	 * value maps up to right and down to left. Only the onShowInputRequested hook writes it.
	 */
	private static int volumeKeyMode = 0;
	private static boolean swapVolumeKeys;
	private static boolean noFullscreen;

	public static void hookInputMethod(final xMIUI.ModPreferences prefs, final XC_LoadPackage.LoadPackageParam lpparam) {
		try {
			Class<?> inputSvc = XposedHelpers.findClass(
					"android.inputmethodservice.InputMethodService", 
					lpparam != null ? lpparam.classLoader : null);
		
			XposedHelpers.findAndHookMethod(inputSvc, "onShowInputRequested", 
					int.class, boolean.class, new XC_MethodHook() {
	
				@Override
				protected void beforeHookedMethod(MethodHookParam param) {
					try {
						// Boolean.valueOf(String) is true only for "true" ignoring case, so a
						// missing or other value gives false.
						swapVolumeKeys = Boolean.valueOf(MiuiUtils.getSystemProperty("sys.svk"));
						noFullscreen = Boolean.valueOf(MiuiUtils.getSystemProperty("sys.dfk"));
						
						Service service = (Service)param.thisObject;
						Configuration cfg = service.getResources().getConfiguration();
						boolean portrait = (cfg.orientation == Configuration.ORIENTATION_PORTRAIT);
						
						WindowManager wm = (WindowManager)service.getSystemService(Context.WINDOW_SERVICE);
						int rotation = wm.getDefaultDisplay().getRotation();
						
						// Integer.valueOf throws on a missing or non-numeric property. The empty
						// catch then leaves volumeKeyMode at its previous value, while the two
						// flags above are already updated.
						int moveCursorType = Integer.valueOf(MiuiUtils.getSystemProperty("sys.mcvk"));
	
						// Rotation 90 gives 1, or 2 when keys are swapped. Rotation 270 always
						// gives 2. Other rotations use the property value as is. For example,
						// sys.mcvk=1 gives mode 1 at rotation 0 but mode 2 at rotation 270.
						if (moveCursorType > 0) {
							if (rotation == Surface.ROTATION_90) {
								if (swapVolumeKeys)
									volumeKeyMode = 2; // Volume up -> Right, Volume down -> Left
								else
									volumeKeyMode = 1; // Volume up -> Left, Volume down -> Right
							} else if (rotation == Surface.ROTATION_270) {
								volumeKeyMode = 2; // Volume up -> Right, Volume down -> Left
							} else {		
								volumeKeyMode = moveCursorType;
							}
						} else {
							volumeKeyMode = 0;
						}
	
					} catch (Throwable t) {}
				}
			});
	
			XposedHelpers.findAndHookMethod(inputSvc, "onKeyDown", 
					int.class, KeyEvent.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) {
					try {
						InputMethodService svc = (InputMethodService)param.thisObject;
						if (svc != null) {
							// args[1] is the KeyEvent; the int keyCode in args[0] is not used.
							int keyCode = ((KeyEvent)param.args[1]).getKeyCode();
							if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
								if (svc.isInputViewShown() && volumeKeyMode != 0) {
									svc.sendDownUpKeyEvents(volumeKeyMode == 1? KeyEvent.KEYCODE_DPAD_LEFT: KeyEvent.KEYCODE_DPAD_RIGHT);
									// Setting a result in a before-hook skips the original
									// onKeyDown. Returning true consumes the key, so the volume
									// itself does not change.
									param.setResult(true);
								} else {
									// This also skips the original method, but reports the key as
									// unhandled, so normal volume handling proceeds.
									param.setResult(false);
								}
							} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
								if (svc.isInputViewShown() && volumeKeyMode != 0) {
									svc.sendDownUpKeyEvents(volumeKeyMode == 1? KeyEvent.KEYCODE_DPAD_RIGHT: KeyEvent.KEYCODE_DPAD_LEFT);
									param.setResult(true);
								} else {
									param.setResult(false);
								}
							}
						}
					} catch (Throwable t) {
						XposedBridge.log(t);
					}
				}
			});
			
			// Mirrors onKeyDown so the up event of a consumed volume press is consumed too. The
			// explicit Object[] is the same varargs call.
			XposedHelpers.findAndHookMethod(inputSvc, "onKeyUp", 
					new Object[] { int.class, KeyEvent.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) {
					try {
						InputMethodService svc = (InputMethodService)param.thisObject;
						if (svc != null) {
							int keyCode = ((KeyEvent)param.args[1]).getKeyCode();
							// Keys other than volume keys get no result set and reach the original
							// onKeyUp unchanged.
							if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
								if (svc.isInputViewShown() && volumeKeyMode != 0) {
									param.setResult(true);
								} else {
									param.setResult(false);
								}
							}
						}
					} catch (Throwable t) {
						XposedBridge.log(t);
					}
				}
			} });
			
			XposedHelpers.findAndHookMethod(inputSvc, "onEvaluateFullscreenMode", new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) {
					try {
						if (noFullscreen) {
							// Forcing false skips the original evaluation, so the IME never enters
							// fullscreen while the flag is set.
							param.setResult(false);
						}
					} catch (Throwable t) {
						XposedBridge.log(t);
					}
				}
			});
			
			XposedHelpers.findAndHookMethod(inputSvc, "updateFullscreenMode", new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) {
					try {
						if (noFullscreen) {
							// Reads the service's field by reflection. Setting
							// IME_FLAG_NO_FULLSCREEN before updateFullscreenMode runs makes the
							// original code see an editor that asks for no fullscreen; the flag
							// stays on that EditorInfo object.
							EditorInfo mInputEditorInfo = (EditorInfo)XposedHelpers.getObjectField(param.thisObject, "mInputEditorInfo");
							if (mInputEditorInfo != null) {	
								mInputEditorInfo.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
							}
						}
					} catch (Throwable t) {
						XposedBridge.log(t);
					}
				}
			});
			
		} catch (Throwable t) {
			XposedBridge.log(t);
		}
	}

}
