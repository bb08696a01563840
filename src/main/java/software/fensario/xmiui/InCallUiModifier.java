/*
 * Customizes the in-call screen by installing Xposed hooks in the com.android.incallui package.
 * The hooks cover the contact photo, screen brightness, the caller's name and number text, the
 * call-info banner position, and the call-recorder settings. initHooks reads every option into
 * static fields. A broadcast receiver, registered from the hooked InCallApp.onCreate, overwrites
 * those fields at runtime, and each hook reads them only when it fires. The CallerInfo hooks store
 * the caller's alternative name, job title, company and phone label in shared fields that the name
 * and number hooks read later. The attemptCleanup hook clears those fields between calls.
 */
package software.fensario.xmiui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class InCallUiModifier {
	/**
	 * Option fields are set from preferences in initHooks and may be replaced later by the apply
	 * broadcast; hooks read them each time they run, so a change takes effect on the next hooked
	 * call.
	 */
	private static boolean disablePhotoCrop;
	/**
	 * Photo shift in dp; it is converted to px in the photo hook and then scaled to the bitmap
	 * width in createFadedBitmap.
	 */
	private static int topPhotoOffset;
	/**
	 * Resource id of the contact_photo_mask drawable, or 0 if getIdentifier finds no such
	 * drawable.
	 */
	private static int contactPhotoMaskResId;

	private static boolean	maxBrightnessOnIncomingCall;
	private static boolean	fixContactNameDisplayOrder;
	private static boolean	multilineContactName;
	private static boolean	displayNumberType;
	private static boolean	contactNameSizeEnabled;
	/**
	 * Tenths of a dp: the default 233 becomes 23.3 dp in the name hook.
	 */
	private static int		contactNameSize;
	private static boolean	contactNameStroke;
	/**
	 * Already in dp: the preference stores tenths, so the default 20 becomes 2.0 dp.
	 */
	private static float	contactNameStrokeWidth;
	/**
	 * ARGB color; the default 0xA6000000 is a partly transparent black.
	 */
	private static int		contactNameStrokeColor;

	/**
	 * Per-caller data filled by the CallerInfo hooks and reset to empty by the attemptCleanup
	 * hook.
	 */
	private static String displayNameAlt;
	private static String phoneLabel;
	/**
	 * Both stay null until the InCallApp.onCreate hook has run.
	 */
	private static ContentResolver contentResolver;
	private static Context appContext;
	private static BroadcastReceiver applyReceiver;
	/**
	 * A value of 0 leaves the recorder's own argument unchanged; only positive values replace it.
	 */
	private static int callRecordSamplingRate;
	private static int callRecordBitrate;

	/**
	 * Screen size captured once in the onCreate hook; createFadedBitmap divides by screenWidth.
	 */
	private static int screenWidth;
	private static int screenHeight;

	private static boolean displayContactTitleCompany;
	private static String jobTitle;
	private static String companyName;

	/**
	 * Read as dp from preferences or the broadcast, and converted to px before the hooks use it; 0
	 * turns the banner shift off.
	 */
	private static int callInfoMarginTop;
	/**
	 * The fragment's own mCallInfoMarginTop, captured after onCreateView so the banner hooks can
	 * restore it or add to it.
	 */
	private static int bannerMarginTopDefault;
	/**
	 * Remembered by the showAnswerUi hook so that onPanelSlide can move the same view.
	 */
	private static View primaryBannerParent;
	private static boolean contactTitleCompanySizeEnabled;
	/**
	 * Tenths of a dp: the default 140 becomes 14.0 dp for the title and company line.
	 */
	private static int contactTitleCompanySize;

	protected static void initPackageResources(final xMIUI.ModPreferences modPrefs, final XC_InitPackageResources.InitPackageResourcesParam resparam) {
		XposedBridge.log("xMIUI: ModInCallUI->initResources()");
		// Reloading makes the values read after this point match the stored preferences.
		modPrefs.reloadPrefs();

		// Looked up in the resource hook because resparam gives access to the target package's
		// resources.
		contactPhotoMaskResId = resparam.res.getIdentifier("contact_photo_mask", "drawable", "com.android.incallui");
	}

	protected static void initHooks(final xMIUI.ModPreferences modPrefs, final XC_LoadPackage.LoadPackageParam lpparam) {
		XposedBridge.log("xMIUI: ModInCallUI->init()");

		// Reloads first so the fields below take current values rather than ones cached from an
		// earlier load.
		modPrefs.reloadPrefs();

		disablePhotoCrop 				= modPrefs.getBoolean("pref_cat_contacts_disable_photo_crop", false);
		topPhotoOffset 					= modPrefs.getInt("pref_cat_contacts_top_photo_offset", 0);
		maxBrightnessOnIncomingCall = modPrefs.getBoolean("pref_cat_contacts_max_brightness_on_incomming_call", false);
		fixContactNameDisplayOrder = modPrefs.getBoolean("pref_cat_contacts_fix_contact_name_display_order", false);
		multilineContactName			= modPrefs.getBoolean("pref_cat_contacts_multiline_incallui_contact_name", false);
		displayContactTitleCompany	= modPrefs.getBoolean("pref_cat_contacts_incallui_display_contact_title_company", false);
		displayNumberType				= modPrefs.getBoolean("pref_cat_contacts_incallui_display_number_type", false);
		contactNameSizeEnabled		= modPrefs.getBoolean("pref_cat_contacts_incallui_contact_name_size_enable", false);
		contactNameSize				= modPrefs.getInt("pref_cat_contacts_incallui_contact_name_size", 233);
		contactTitleCompanySizeEnabled		= modPrefs.getBoolean("pref_cat_contacts_incallui_contact_title_company_size_enable", false);
		contactTitleCompanySize 			= modPrefs.getInt("pref_cat_contacts_incallui_contact_title_company_size", 140);
		contactNameStroke				= modPrefs.getBoolean("pref_cat_contacts_contact_name_stroke", false);
		contactNameStrokeWidth		= modPrefs.getInt("pref_cat_contacts_contact_name_stroke_width", 20) / 10.0f;
		contactNameStrokeColor 		= modPrefs.getInt("pref_cat_contacts_contact_name_stroke_color", 0xA6000000);
		// List preferences store their choices as strings, so both values are parsed to int here;
		// "0" means keep the recorder's default.
		callRecordSamplingRate			= Integer.valueOf(modPrefs.getString("pref_cat_contacts_call_record_sampling_rate", "0"));
		callRecordBitrate			= Integer.valueOf(modPrefs.getString("pref_cat_contacts_call_record_bitrate", "0"));
		callInfoMarginTop				= modPrefs.getInt("pref_cat_contacts_incallui_call_info_margin_top", 0);

		XposedBridge.log("  disable photo crop = " + disablePhotoCrop);
		XposedBridge.log("  top photo offset = " + topPhotoOffset);
		XposedBridge.log("  max brightness on incomming call = " + maxBrightnessOnIncomingCall);
		XposedBridge.log("  contact name size enabled = " + contactNameSizeEnabled);
		XposedBridge.log("  contact name size = " + String.format("%.1f", (contactNameSize / 10.0f)));
		XposedBridge.log("  multiline contact name = " + multilineContactName);
		XposedBridge.log("  display contact title company = " + displayContactTitleCompany);
		XposedBridge.log("  contact title/company size enabled = " + contactTitleCompanySizeEnabled);
		XposedBridge.log("  contact title/company size = " + String.format("%.1f", (contactTitleCompanySize / 10.0f)));
		XposedBridge.log("  contact name stroke enabled = " + contactNameStroke);
		XposedBridge.log("  contact name stroke width = " + String.format("%.1f", contactNameStrokeWidth));
		XposedBridge.log("  contact name stroke color = " + Integer.toHexString(contactNameStrokeColor));
		XposedBridge.log("  display phone number type = " + displayNumberType);
		// The two recording values are logged only on Lollipop and later, the same range in which
		// the receiver accepts them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			XposedBridge.log("  call record sampling rate = " + callRecordSamplingRate);
			XposedBridge.log("  call record bitrate = " + callRecordBitrate);
		}
		XposedBridge.log("  call info margin top = " + callInfoMarginTop);

		// This lookup sits outside any try block, so if the class is absent findClass throws and
		// none of the hooks below are installed.
		Class<?> inCallPresenterClass = XposedHelpers.findClass("com.android.incallui.InCallPresenter", lpparam.classLoader);

		// If any of these four classes is missing, the receiver, photo, answer-screen and number
		// hooks in this block are all skipped, but the later blocks still run.
		try {
			Class<?> inCallAppClass = XposedHelpers.findClass("com.android.incallui.InCallApp", lpparam.classLoader);
			Class<?> callCardFragmentClass = XposedHelpers.findClass("com.android.incallui.CallCardFragment", lpparam.classLoader);
			Class<?> answerFragmentClass = XposedHelpers.findClass("com.android.incallui.AnswerFragment", lpparam.classLoader);
			Class<?> imageUtilsClass = XposedHelpers.findClass("com.android.incallui.ImageUtils", lpparam.classLoader);

			try {
				// Each apply broadcast carries one group of settings. The else-if chain applies
				// only the first extra it recognizes, so a broadcast with several groups updates
				// just the earliest one in this order.
				applyReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent.getAction().equals("software.fensario.xmiui.MOD_CONTACTS_APPLY")) {
							XposedBridge.log("ACTION_MOD_CONTACTS_APPLY:");
							if (intent.hasExtra("disable_photo_crop")) {
								disablePhotoCrop = intent.getBooleanExtra("disable_photo_crop", false);
								XposedBridge.log("  disable photo crop = " + disablePhotoCrop);
								XposedBridge.log("\n");
							} else if (intent.hasExtra("max_brightness_on_incomming_call")) {
								maxBrightnessOnIncomingCall = intent.getBooleanExtra("max_brightness_on_incomming_call", false);
								XposedBridge.log("  max brightness on incomming call = " + maxBrightnessOnIncomingCall);
								XposedBridge.log("\n");
							} else if (intent.hasExtra("fix_contact_name_display_order")) {
								fixContactNameDisplayOrder = intent.getBooleanExtra("fix_contact_name_display_order", false);
								XposedBridge.log("  fix contact name display order = " + fixContactNameDisplayOrder);
								XposedBridge.log("\n");
							} else if (intent.hasExtra("multiline_incallui_contact_name")) {
								multilineContactName = intent.getBooleanExtra("multiline_incallui_contact_name", false);
								XposedBridge.log("  multiline contact name = " + multilineContactName);
								XposedBridge.log("\n");
							} else if (intent.hasExtra("incallui_display_contact_title_company")) {
								displayContactTitleCompany = intent.getBooleanExtra("incallui_display_contact_title_company", false);
								XposedBridge.log("  display contact title company = " + displayContactTitleCompany);
								XposedBridge.log("\n");
							} else if (intent.hasExtra("incallui_contact_name_size")) {
								// The two size groups share the generic "enable" extra, so each
								// broadcast must carry the size extra and its enable flag
								// together.
								contactNameSizeEnabled = intent.getBooleanExtra("enable", false);
								contactNameSize = intent.getIntExtra("incallui_contact_name_size", 233);
								XposedBridge.log("  contact name size enabled = " + contactNameSizeEnabled);
								XposedBridge.log("  contact name size = " + String.format("%.1f", (contactNameSize / 10.0f)));
								XposedBridge.log("\n");
							} else if (intent.hasExtra("incallui_contact_title_company_size")) {
								contactTitleCompanySizeEnabled = intent.getBooleanExtra("enable", false);
								contactTitleCompanySize = intent.getIntExtra("incallui_contact_title_company_size", 233);
								XposedBridge.log("  contact title/company size enabled = " + contactTitleCompanySizeEnabled);
								XposedBridge.log("  contact title/company size = " + String.format("%.1f", (contactTitleCompanySize / 10.0f)));
								XposedBridge.log("\n");
							} else if (intent.hasExtra("contact_name_stroke")) {
								contactNameStroke = intent.getBooleanExtra("contact_name_stroke", false);
								contactNameStrokeWidth = intent.getIntExtra("contact_name_stroke_width", 20) / 10.0f;
								contactNameStrokeColor = intent.getIntExtra("contact_name_stroke_color", 0xA6000000);
								XposedBridge.log("  contact name stroke enabled = " + contactNameStroke);
								XposedBridge.log("  contact name stroke width = " + String.format("%.1f", contactNameStrokeWidth));
								XposedBridge.log("  contact name stroke color = " + Integer.toHexString(contactNameStrokeColor));
								XposedBridge.log("\n");
							} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && intent.hasExtra("call_record_sampling_rate")) {
								callRecordSamplingRate = intent.getIntExtra("call_record_sampling_rate", 0);
								callRecordBitrate = intent.getIntExtra("call_record_bitrate", 0);
								XposedBridge.log("  call record sampling rate = " + callRecordSamplingRate);
								XposedBridge.log("  call record bitrate = " + callRecordBitrate);
								XposedBridge.log("\n");
							} else if (intent.hasExtra("top_photo_offset")) {
								topPhotoOffset = intent.getIntExtra("top_photo_offset", 0);
								XposedBridge.log("  top photo offset = " + topPhotoOffset);
								XposedBridge.log("\n");
							} else if (intent.hasExtra("display_number_type")) {
								displayNumberType = intent.getBooleanExtra("display_number_type", false);
								XposedBridge.log("  display phone number type = " + displayNumberType);
								XposedBridge.log("\n");
							} else if (intent.hasExtra("call_info_margin_top")) {
								callInfoMarginTop = intent.getIntExtra("call_info_margin_top", 0);
								XposedBridge.log("  call info margin top = " + callInfoMarginTop);
								// Converted to px so the runtime value has the same unit as the
								// one converted in the onCreate hook; this needs appContext from
								// that hook.
								callInfoMarginTop = MiuiUtils.dpToPx(appContext, callInfoMarginTop);
								XposedBridge.log("\n");
							}
						}
					}
				};

				// Runs after the app's onCreate, the first point where a Context exists for
				// registering the receiver and reading the display size.
				XposedHelpers.findAndHookMethod(inCallAppClass, "onCreate", new Object[] { new XC_MethodHook() {
					@Override
					protected void afterHookedMethod(final MethodHookParam param) {
						appContext = (Context)XposedHelpers.callMethod(param.thisObject, "getBaseContext");
						IntentFilter intentFilter = new IntentFilter();
						intentFilter.addAction("software.fensario.xmiui.MOD_CONTACTS_APPLY");
						// Passing a permission string means only senders that hold
						// ModConstants.applyPermission can deliver the apply broadcast.
						appContext.registerReceiver(applyReceiver, intentFilter, ModConstants.applyPermission, null);
						contentResolver = appContext.getContentResolver();

						screenWidth = MiuiUtils.getDisplayMetrics(appContext).widthPixels;
						screenHeight = MiuiUtils.getDisplayMetrics(appContext).heightPixels;

						// The dp value from preferences is converted to px once here; later values
						// arrive through the receiver, which converts them itself.
						callInfoMarginTop = MiuiUtils.dpToPx(appContext, callInfoMarginTop);
					}
				} });
			} catch (Throwable t) {
				XposedBridge.log(t);
			}

			try {
				Class<?> imageClass = null;
				// The call-card image holder is tried under two class names; if both are missing,
				// both errors are logged and the photo hook is never installed.
				try {
					imageClass = XposedHelpers.findClass("com.android.incallui.CallCardFragment$CallCardImage", lpparam.classLoader);
				} catch (Throwable t) {
					try {
						imageClass = XposedHelpers.findClass("com.android.incallui.model.CallCardImage", lpparam.classLoader);
					} catch (Throwable t2) {
						try {
							XposedBridge.log(t);
							XposedBridge.log("\n");
							XposedBridge.log(t2);
						} catch (Throwable t3) {}
					}
				}

				if (imageClass != null) {
					final Class<?> callCardImageClass = imageClass;

					// Shows the uncropped contact photo over a blurred background
					XC_MethodHook photoHook = new XC_MethodHook() {
						// Runs before the fragment's image setter. It acts only when crop is
						// disabled and a BitmapDrawable is passed. If a blurred background can be
						// built, it posts its own image and skips the original method; otherwise
						// the original method runs unchanged.
						@Override
						protected void beforeHookedMethod(MethodHookParam param) {

							try {
								Drawable photoDrawable = (Drawable)param.args[0];
								ImageView mAvatar = (ImageView)XposedHelpers.getObjectField(param.thisObject, "mAvatar");
								ImageView mFrontGround = null;
								try {
									mFrontGround = (ImageView)XposedHelpers.getObjectField(param.thisObject, "mFrontGround");
								} catch (Throwable t) {}

								if (disablePhotoCrop && photoDrawable != null && (photoDrawable instanceof BitmapDrawable)) {

									// FIT_START scales the whole photo to fit and aligns it to the
									// top instead of cropping it to fill the view.
									mAvatar.setScaleType(ScaleType.FIT_START);
									if (mFrontGround != null)
										mFrontGround.setScaleType(ScaleType.FIT_START);

									Handler mHandler = null;
									try {
										mHandler = (Handler)XposedHelpers.getObjectField(param.thisObject, "mHandler");
										// Drops any queued message with code 1, the same code used
										// below to post the new image, so an earlier queued image
										// cannot replace it.
										mHandler.removeMessages(1);
									} catch (Throwable t) {}

									Object callCardInfo = null;
									try {
										// A constructor taking the fragment is tried first, then a
										// no-argument one.
										callCardInfo = XposedHelpers.newInstance(callCardImageClass, new Object[]{param.thisObject});
									} catch (Throwable t) {
										callCardInfo = XposedHelpers.newInstance(callCardImageClass, new Object[]{});
									}
									Bitmap photoBitmap = ((BitmapDrawable)photoDrawable).getBitmap();

									Bitmap blurredBackground = null;
									try {
										// Two method names are tried for the blur; if both fail,
										// blurredBackground stays null and the original setter
										// runs.
										blurredBackground = (Bitmap)XposedHelpers.callStaticMethod(imageUtilsClass, "getBlurBackground", photoBitmap);
									} catch (Throwable t) {
										try {
											blurredBackground = (Bitmap)XposedHelpers.callStaticMethod(imageUtilsClass, "getFullScreenLargePhotoBlurBackground", photoBitmap);
										} catch (Throwable t2) {
											try {
												XposedBridge.log(t);
												XposedBridge.log("\n");
												XposedBridge.log(t2);
											} catch (Throwable t3) {}
										}
									}
									if (blurredBackground != null) {

										// The dp offset is converted with the avatar's resources;
										// createFadedBitmap then rescales it from screen width to
										// bitmap width.
										Bitmap fadedPhoto = createFadedBitmap(photoBitmap, MiuiUtils.dpToPx(mAvatar.getResources(), topPhotoOffset));

										try {
											// Holders without an avatar field get the faded photo
											// put straight into the foreground view instead.
											XposedHelpers.setObjectField(callCardInfo, "avatar", fadedPhoto);
										} catch (Throwable t) {
											mFrontGround.setImageBitmap(fadedPhoto);
										}

										XposedHelpers.setObjectField(callCardInfo, "background", blurredBackground);
										// With a handler, the holder is posted as message 1 for
										// the fragment to apply; without one, only the blurred
										// background is handed to the presenter.
										if (mHandler != null) {
											mHandler.obtainMessage(1, callCardInfo).sendToTarget();
										} else {
											Object inCallPresenter = XposedHelpers.callStaticMethod(inCallPresenterClass, "getInstance");
											XposedHelpers.callMethod(inCallPresenter, "setCallBackground", blurredBackground);
										}

										// Setting a result in a before-hook skips the original
										// setter, so its cropped image never replaces this one.
										param.setResult(0);
									}

								}
							} catch (Throwable t) {
								XposedBridge.log(t);
							}
						}
					};

					try {
						// Three setter signatures are tried in turn, and the first one that exists
						// gets the hook; if none exists, all three errors are logged.
						XposedHelpers.findAndHookMethod(callCardFragmentClass, "setPrimaryImage", new Object[] { Drawable.class, boolean.class, photoHook });
					} catch (Throwable t) {
						try {
							XposedHelpers.findAndHookMethod(callCardFragmentClass, "setCallCardImage", new Object[] { Drawable.class, boolean.class, photoHook });
						} catch (Throwable t2) {
							try {
								XposedHelpers.findAndHookMethod(callCardFragmentClass, "setCallCardImage", new Object[] { Drawable.class, boolean.class, boolean.class, photoHook });
							} catch (Throwable t3) {
								try {
									XposedBridge.log(t);
									XposedBridge.log("\n");
									XposedBridge.log(t2);
									XposedBridge.log("\n");
									XposedBridge.log(t3);
								} catch (Throwable t4) {}
							}
						}
					}
				}
			} catch (Throwable t) {
				try {
					XposedBridge.log(t);
				} catch (Throwable t2) {}
			}

			try {
				XposedHelpers.findAndHookMethod(answerFragmentClass, "showAnswerUi", new Object[] { boolean.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(final MethodHookParam param) {

						// The first argument chooses the brightness: true forces full brightness
						// on the window, and false returns control to the system setting.
						if (maxBrightnessOnIncomingCall) {
							boolean showCallerInfo = (Boolean)param.args[0];
							Activity activity = ((Fragment)param.thisObject).getActivity();
							Window window = activity.getWindow();
							WindowManager.LayoutParams layoutParams = window.getAttributes();
							if (showCallerInfo) {
								layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
							} else {
								layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
							}
							window.setAttributes(layoutParams);
						}

						// Moves the call-info banner's parent down by the margin when the answer
						// UI shows, and back to 0 otherwise. The parent is stored for
						// onPanelSlide.
						if (callInfoMarginTop != 0) {
							try {
								View mPrimaryCallBanner = (View)XposedHelpers.getObjectField(param.thisObject, "mPrimaryCallBanner");
								ViewGroup primaryParent = (ViewGroup)mPrimaryCallBanner.getParent();
								if (primaryParent != null) {
									primaryBannerParent = primaryParent;
									if ((Boolean)param.args[0]) {
										primaryBannerParent.setTranslationY(callInfoMarginTop);

										// Clipping is turned off two levels up so the shifted
										// banner is not cut off at its container's edges; a
										// missing level throws, and the empty catch swallows it.
										ViewGroup parent = (ViewGroup)primaryParent.getParent();
										parent.setClipChildren(false);
										parent.setClipToPadding(false);
										parent = (ViewGroup)parent.getParent();
										parent.setClipChildren(false);
										parent.setClipToPadding(false);
									} else {
										primaryParent.setTranslationY(0);
									}
								}
							} catch (Throwable t) {}
						}
					}
				} });

				XposedHelpers.findAndHookMethod(answerFragmentClass, "onPanelSlide", new Object[] { android.view.View.class, float.class, android.view.View.class, new XC_MethodHook() {
					@Override
					protected void afterHookedMethod(final MethodHookParam param) {

						// Scales the shift by the slide offset: for example, an offset of 0.5 with
						// a 60 px margin sets a translation of 30 px.
						if (callInfoMarginTop != 0 && primaryBannerParent != null) {
							primaryBannerParent.setTranslationY((Float)param.args[1] * callInfoMarginTop);
						}
					}
				} });
			} catch (Throwable t) {}

			try {
				XposedHelpers.findAndHookMethod(answerFragmentClass, "setPrimaryPhoneNumber", new Object[] { String.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(final MethodHookParam param) {

						// Prefixes the number with the stored label, so "Work" and "12345" become
						// "Work: 12345". A null or empty number or label leaves the argument
						// unchanged.
						if (displayNumberType && param.args[0] != null && phoneLabel != null && !phoneLabel.isEmpty()) {
							String phoneNumber = (String)param.args[0];
							if (!phoneNumber.isEmpty()) {
								param.args[0] = phoneLabel + ": " + phoneNumber;
							}
						}
					}
				} });
			} catch (Throwable t) {}
		} catch (Throwable t) {
			XposedBridge.log(t);
		}

		// Hooks the caller lookup; a failure anywhere in this block is logged, and the recorder
		// and activity blocks below still run.
		try {
			final Class<?> callerInfoClass = XposedHelpers.findClass("com.android.incallui.CallerInfo", lpparam.classLoader);

			XposedHelpers.findAndHookMethod(callerInfoClass, "getCallerInfo", new Object[] { Context.class, Uri.class, Cursor.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(final MethodHookParam param) {
					// The label is stored for the number hooks; attemptCleanup resets it to empty.
					phoneLabel = (String)XposedHelpers.getObjectField(param.getResult(), "phoneLabel");

					// When the setting is unset, the default 1 applies and no swap happens; the
					// name is replaced only when the setting equals 2 and an alternative name was
					// found.
					if (fixContactNameDisplayOrder && Settings.System.getInt(contentResolver, "android.contacts.DISPLAY_ORDER", 1) == 2) {
						if (!TextUtils.isEmpty(displayNameAlt)) {
							XposedHelpers.setObjectField(param.getResult(), "name", displayNameAlt);
						}
					}
				}
			} });

			XposedHelpers.findAndHookMethod(callerInfoClass, "updateDisplayName", new Object[] { Context.class, Cursor.class, String.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(final MethodHookParam param) {

					// Runs before updateDisplayName. It refreshes the stored alternative name,
					// company and title for this caller, and may swap the display-name argument
					// the original method receives.
					if (fixContactNameDisplayOrder || displayContactTitleCompany) {
						Context context = (Context)param.args[0];
						Cursor cursor = (Cursor)param.args[1];
						int columnIdx = -1;

						if (cursor != null) {
							// Reset only when a cursor is present; with a null cursor the earlier
							// values remain.
							displayNameAlt = companyName = jobTitle = ""; // a new caller's, not the last one's
							columnIdx = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

							// Without a lookup key column, or with a null or empty key, the fields
							// stay empty and nothing is queried.
							if (columnIdx >= 0 && !cursor.isNull(columnIdx)) {
								String lookupKey = cursor.getString(columnIdx);
								if (!TextUtils.isEmpty(lookupKey)) {
									Cursor cursor2 = contentResolver.query(ContactsContract.Data.CONTENT_URI, 
											new String[] { 
										ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_ALTERNATIVE, 
										ContactsContract.CommonDataKinds.Organization.COMPANY, 
										ContactsContract.CommonDataKinds.Organization.TITLE, 
										ContactsContract.Contacts.DISPLAY_NAME, 
										ContactsContract.Data.MIMETYPE 
										}, 
										ContactsContract.Data.LOOKUP_KEY + "=?", 
										new String[] { lookupKey }, // each row has the contact's names; the organization row, first if any, has its company and title
										ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "' desc");

									// Only the first row is read. Its column 0 gives the
									// alternative name; columns 1 and 2 are used only when column
									// 4 shows an organization row.
									if (cursor2 != null) {
										if (cursor2.getCount() > 0) {
											cursor2.moveToFirst();
											displayNameAlt = cursor2.getString(0);
											if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(cursor2.getString(4))) {
												companyName = cursor2.getString(1);
												jobTitle = cursor2.getString(2);
											}
											// Replacing the third argument changes the name the
											// original updateDisplayName works with, under the
											// same DISPLAY_ORDER check as in getCallerInfo.
											if (fixContactNameDisplayOrder && !TextUtils.isEmpty(displayNameAlt) &&
													Settings.System.getInt(contentResolver, "android.contacts.DISPLAY_ORDER", 1) == 2) {
												param.args[2] = displayNameAlt;
											}
										}
										// Closed whether or not it had rows, so the query cursor
										// does not leak.
										cursor2.close();
									}

								}
							}
						}

					}
				}
			} });

			// One hook instance is shared by the name setters of several fragment classes and runs
			// after each of them, so the original text is already set when it changes the view.
			XC_MethodHook primaryNameHook = new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) {

					// With none of the three options on, the view is left exactly as the original
					// set it.
					if (!contactNameSizeEnabled && !multilineContactName && !displayContactTitleCompany) return;

					TextView mPrimaryName = (TextView)XposedHelpers.getObjectField(param.thisObject, "mPrimaryName");

					mPrimaryName.setGravity(Gravity.CENTER);
					try {
						// The cast fails if the parent layout is not a LinearLayout; the empty
						// catch then leaves only the text gravity centered.
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mPrimaryName.getLayoutParams();
						layoutParams.gravity = Gravity.CENTER;
						mPrimaryName.setLayoutParams(layoutParams);
					} catch (Throwable t) { }

					if (contactNameSizeEnabled || contactTitleCompanySizeEnabled) {
						try {
							// The view's resizeSwitch flag is cleared whenever either custom size
							// is on.
							XposedHelpers.setBooleanField(mPrimaryName, "resizeSwitch", false);
						} catch (Throwable t) {
							XposedBridge.log(t);
						}
					}

					if (contactNameSizeEnabled) {
						// Tenths of a dp become dp here: a value of 233 gives 23.3 dp.
						mPrimaryName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, contactNameSize / 10.0f);
					}

					if (multilineContactName) {
						mPrimaryName.setSingleLine(false);
						// Allows up to six lines and turns off ellipsizing, so long names wrap
						// instead of being cut short.
						mPrimaryName.setMaxLines(6);
						mPrimaryName.setEllipsize(null);
					}

					if (displayContactTitleCompany) {
						String title = "";

						// Builds the second line: title "Engineer" and company "Acme" give
						// "\nEngineer, Acme"; if only one is present it stands alone, and if
						// neither is, the text is left unchanged.
						boolean noTitle = TextUtils.isEmpty(jobTitle);
						boolean noCompany = TextUtils.isEmpty(companyName);
						if (!noTitle && !noCompany) {
							title = "\n" + jobTitle + ", " + companyName;
						} else if (!noTitle) {
							title = "\n" + jobTitle;
						} else if (!noCompany) {
							title = "\n" + companyName;
						}

						int len = title.length();
						if (len > 0) {
							CharSequence name = mPrimaryName.getText();
							int nameLen = name.length();
							// The span covers the appended text only, from nameLen to nameLen +
							// len, including the newline. For an 8-character name and a
							// 15-character title, that is 8 to 23.
							SpannableString str = new SpannableString(name + title);

							if (contactTitleCompanySizeEnabled) {
								int fontSizePx = MiuiUtils.dpToPx(mPrimaryName.getContext(), contactTitleCompanySize / 10.0f);
								str.setSpan(new AbsoluteSizeSpan(fontSizePx), nameLen, nameLen + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							} else {
								// Without a custom size, the title line is drawn at 60% of the
								// name's size.
								str.setSpan(new RelativeSizeSpan(0.6f), nameLen, nameLen + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}

							mPrimaryName.setText(str);
						}
					}

				}
			};

			try {
				// Looked up again here so the name hook can still be installed when the earlier
				// block failed.
				Class<?> answerFragmentClass2 = XposedHelpers.findClass("com.android.incallui.AnswerFragment", lpparam.classLoader);

				XposedBridge.hookAllMethods(answerFragmentClass2, "setPrimaryName", primaryNameHook);
			} catch (Throwable t) {}

			try {
				final Class<?> callCardFragmentClass2 = XposedHelpers.findClass("com.android.incallui.CallCardFragment", lpparam.classLoader);

				XposedBridge.hookAllMethods(callCardFragmentClass2, "setSingleCallName", primaryNameHook);

				try {
					// While title and company are shown in the name, the fragment's optional info
					// view is hidden after each setYellowPageInfo call.
					XposedHelpers.findAndHookMethod(callCardFragmentClass2, "setYellowPageInfo", new Object[] { "com.android.incallui.model.CallCardInfo", new XC_MethodHook() {
						@Override
						protected void afterHookedMethod(final MethodHookParam param) {

							if (displayContactTitleCompany) {
								View mCallCardOptionalInfo = (View)XposedHelpers.getObjectField(param.thisObject, "mCallCardOptionalInfo");
								mCallCardOptionalInfo.setVisibility(View.GONE);
							}
						}
					} });
				} catch (Throwable t2) {}

				try {
					XposedHelpers.findAndHookMethod(callCardFragmentClass2, "setSinglePhoneNumber", new Object[] { String.class, new XC_MethodHook() {
						@Override
						protected void beforeHookedMethod(final MethodHookParam param) {

							// Same label prefix as for the answer screen; in addition, the number
							// view's width limit is raised to 20 ems so the longer text has room.
							if (displayNumberType && param.args[0] != null && phoneLabel != null && !phoneLabel.isEmpty()) {
								String phoneNumber = (String)param.args[0];
								if (!phoneNumber.isEmpty()) {
									param.args[0] = phoneLabel + ": " + phoneNumber;
								}

								TextView mPhoneNumber = null;
								try {
									mPhoneNumber = (TextView)XposedHelpers.getObjectField(param.thisObject, "mPhoneNumber");
								} catch (Throwable t) {
									// The fallback looks for mPhoneNumber inside a nested
									// mLabelAndNumberView object; if both lookups fail, the width
									// is left as it was.
									try {
										Object mLabelAndNumberView = XposedHelpers.getObjectField(param.thisObject, "mLabelAndNumberView");
										mPhoneNumber = (TextView)XposedHelpers.getObjectField(mLabelAndNumberView, "mPhoneNumber");
									} catch (Throwable t2) { }
								}
								if (mPhoneNumber != null) {
									mPhoneNumber.setMaxEms(20);
								}
							}
						}
					} });
				} catch (Throwable t2) { }

				try {
					XposedHelpers.findAndHookMethod(callCardFragmentClass2, "onCreateView", new Object[] { LayoutInflater.class, ViewGroup.class, Bundle.class, new XC_MethodHook() {
						@Override
						protected void afterHookedMethod(final MethodHookParam param) {
							XposedBridge.log("-> " + param.method);
							try {
								// Captures the fragment's own margin once its view exists; the
								// banner hooks below depend on this value.
								bannerMarginTopDefault = XposedHelpers.getIntField(param.thisObject, "mCallInfoMarginTop");
							} catch (Throwable t) {}
						}
					} });

					MiuiUtils.hookMethod(callCardFragmentClass2, "controlBannerTranslateY", new Object[] { boolean.class, boolean.class, boolean.class, boolean.class, new XC_MethodHook() {
						@Override
						protected void beforeHookedMethod(final MethodHookParam param) {
							// When the fourth argument is true, the original margin is restored
							// before the method uses it.
							if ((Boolean)param.args[3]) {
								XposedHelpers.setIntField(param.thisObject, "mCallInfoMarginTop", bannerMarginTopDefault);
							}
						}
					} });

					MiuiUtils.hookMethod(callCardFragmentClass2, "showIncomingBanner", new Object[] { new XC_MethodHook() {
						@Override
						protected void beforeHookedMethod(final MethodHookParam param) {
							// Adds the user margin to the original one: for example, 40 px plus 60
							// px gives 100 px for the incoming banner.
							XposedHelpers.setIntField(param.thisObject, "mCallInfoMarginTop", bannerMarginTopDefault + callInfoMarginTop);
						}
					} });
				} catch (Throwable t2) {
					try {
						XposedBridge.log(t2);
					} catch (Throwable t3) {}
				}
			} catch (Throwable t) {
				XposedBridge.log(t);
			}

			try {
				// These cover-screen fragment classes are optional; if a class is absent, the hook
				// is skipped without logging.
				Class<?> x7AnswerFragmentClass = XposedHelpers.findClass("com.android.incallui.smartcover.x7.AnswerFragment", lpparam.classLoader);
				XposedBridge.hookAllMethods(x7AnswerFragmentClass, "setPrimaryName", primaryNameHook);
			} catch (Throwable t) {}

			try {
				Class<?> b7CoverFragmentClass = XposedHelpers.findClass("com.android.incallui.smartcover.b7.B7CoverFragment", lpparam.classLoader);
				XposedBridge.hookAllMethods(b7CoverFragmentClass, "setPrimaryName", primaryNameHook);
			} catch (Throwable t) {}

			// Found without its own try block: if the class is missing, the onDraw and
			// attemptCleanup hooks below are not installed, and the outer catch logs the error.
			final Class<?> autoTextViewClass = XposedHelpers.findClass("com.android.incallui.view.AutoTextView", lpparam.classLoader);

			// Draws an outline in the stroke color before the normal text is drawn
			XposedHelpers.findAndHookMethod(TextView.class, "onDraw", new Object[] { Canvas.class, new XC_MethodHook() {
				// Hooks onDraw for every TextView but acts only when the exact class is
				// AutoTextView, since getClass excludes subclasses. It first runs the original
				// onDraw with a stroke paint and the stroke color, then restores fill style and
				// the original colors, so the normal draw that follows paints the fill over the
				// outline. A width that rounds to 0 px draws no outline.
				@Override
				protected void beforeHookedMethod(final MethodHookParam param) throws Throwable {

					if (contactNameStroke && param.thisObject.getClass() == autoTextViewClass) {
						TextView tv = (TextView) param.thisObject;
						ColorStateList textColor = tv.getTextColors();
						int px = MiuiUtils.dpToPx(tv.getContext(), contactNameStrokeWidth);
						if (px > 0) {
							TextPaint tp = tv.getPaint();
							tp.setAntiAlias(true);
							tp.setStyle(Paint.Style.STROKE);
							tp.setStrokeJoin(Paint.Join.ROUND);
							tp.setStrokeMiter(10);
							tv.setTextColor(contactNameStrokeColor);
							tp.setStrokeWidth(px);
							XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
							tp.setStyle(Paint.Style.FILL);
							tv.setTextColor(textColor);
						}
					}
				}
			} });

			XposedHelpers.findAndHookMethod(inCallPresenterClass, "attemptCleanup", new Object[] { new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(final MethodHookParam param) {
					// Clearing at cleanup keeps the next call from showing this caller's title,
					// company or label.
					displayNameAlt = "";
					companyName = "";
					jobTitle = "";
					phoneLabel = "";
				}
			} });
		} catch (Throwable t) {
			XposedBridge.log(t);
		}

		try {
			Class<?> mp3RecorderClass = XposedHelpers.findClass("miui.media.Mp3Recorder", lpparam.classLoader);

			// The argument is replaced only when a positive value is configured; 0 keeps whatever
			// the recorder was asked to use.
			XposedHelpers.findAndHookMethod(mp3RecorderClass, "setAudioSamplingRate", new Object[] { int.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(final MethodHookParam param) {

					if (callRecordSamplingRate > 0) {
						param.args[0] = callRecordSamplingRate;
					}
				}
			} });

			XposedHelpers.findAndHookMethod(mp3RecorderClass, "setOutBitRate", new Object[] { int.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(final MethodHookParam param) {

					if (callRecordBitrate > 0) {
						param.args[0] = callRecordBitrate;
					}
				}
			} });
		} catch (Throwable t) {
			XposedBridge.log(t);
		}

		try {
			// Announces the in-call activity's lifecycle by broadcasting before onStart and after
			// onDestroy; neither broadcast sets a permission or a target package.
			final Class<?> inCallActivityClass = XposedHelpers.findClass("com.android.incallui.InCallActivity", lpparam.classLoader);

			XposedHelpers.findAndHookMethod(inCallActivityClass, "onStart", new Object[] { new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(final MethodHookParam param) {

					((Activity)param.thisObject).sendBroadcast(new Intent("software.fensario.xmiui.INCALLUI_STARTED"));
				}
			} });

			XposedHelpers.findAndHookMethod(inCallActivityClass, "onDestroy", new Object[] { new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(final MethodHookParam param) {

					((Activity)param.thisObject).sendBroadcast(new Intent("software.fensario.xmiui.INCALLUI_DESTROYED"));
				}
			} });
		} catch (Throwable t) {
			XposedBridge.log(t);
		}

		XposedBridge.log("\n");
	}

	// Shifts the photo down by the offset scaled to the bitmap width and fades its edges out
	private static Bitmap createFadedBitmap(Bitmap bitmap, int topOffsetPx) {
		// Multiplying before dividing keeps the ratio: a 100 px offset, a 540 px wide bitmap and a
		// 1080 px screen give 100 * 540 / 1080 = 50 px, whereas 540 / 1080 alone would truncate to
		// 0.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		topOffsetPx *= width;
		topOffsetPx /= screenWidth;

		// The result is taller by the scaled offset, and the photo is drawn that far down, so the
		// strip above it stays transparent.
		Bitmap resultBitmap = Bitmap.createBitmap(width, height + topOffsetPx, Bitmap.Config.ARGB_8888);

		Canvas tempCanvas = new Canvas();
		tempCanvas.setBitmap(resultBitmap);

		Paint paint = new Paint();

		// DST_IN keeps the photo already drawn only where the shader's color is opaque, so the
		// gradient rectangles drawn below act as alpha masks.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		tempCanvas.drawBitmap(bitmap, 0, topOffsetPx, null);

		if (topOffsetPx > 0) {
			// With an offset, the photo fades in over its top 30%, stays fully opaque from 30% to
			// 60% of its height, and fades out toward its bottom edge.
			paint.setShader(new LinearGradient(0, 
							topOffsetPx, 
							0,  
							topOffsetPx + height,  
							new int[]{ 0x00000000, 0xFF000000, 0xFF000000, 0x00000000 }, 
							new float[]{ 0, 0.3f, 0.6f, 1 }, 
							Shader.TileMode.CLAMP ));

			tempCanvas.drawRect(0, topOffsetPx, width, topOffsetPx + height, paint);
		} else {
			// Without an offset, only the bottom third fades out; the top two thirds stay
			// untouched because the mask rectangle does not cover them.
			int gradientHeight = height / 3;
			paint.setShader(new LinearGradient(0, 
							height - gradientHeight, 
							0, 
							height, 
							0xFF000000, 0x00000000, Shader.TileMode.CLAMP));

			tempCanvas.drawRect(0, height - gradientHeight, width, height, paint);
		}

		return resultBitmap;
	}
}
