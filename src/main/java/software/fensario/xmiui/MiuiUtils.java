package software.fensario.xmiui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XResources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.internal.telephony.ITelephony;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import miui.content.res.IconCustomizer;
import miui.graphics.BitmapFactory;
import miui.util.FingerprintHelper;

public class MiuiUtils {
	private static Method getPropertyMethod;
	private static Method getBooleanPropertyMethod;
	private static Method getLongPropertyMethod;
	private static Method getIntPropertyMethod;
	private static Method setPropertyMethod;
	private static Context moduleContext;
	private static DisplayMetrics displayMetrics = null;
	private static String[] cachedValues = null;
	private static int cachedCount = 0;
	
	static Drawable createBlurredBackground(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap blurred = miui.graphics.BitmapFactory.fastBlur(Bitmap.createScaledBitmap(bitmap, w / 2, h / 2, true), w / 6);
		Bitmap scaled = Bitmap.createScaledBitmap(blurred, (int) (w * 1.2f), (int) (h * 1.2f), true);
		blurred.recycle();
		Canvas canvas = new Canvas(scaled);
		canvas.drawBitmap(bitmap, (canvas.getWidth() - w) / 2, (canvas.getHeight() - h) / 2, null);
		return miui.content.res.IconCustomizer.generateIconStyleDrawable(new BitmapDrawable(scaled), true);
	}

	public static Bitmap createShadowBitmap(int w, int h, Bitmap bitmap, int scaleW, int scaleH, int deltaX, int deltaY,
		int blurRadius, int offsetX, int offsetY, int color) {
		Bitmap source = bitmap;
		bitmap = Bitmap.createScaledBitmap(bitmap, scaleW, scaleH, true);
		int[] offsetXY = new int[2];
		Bitmap alpha = null;
		if (blurRadius > 0) {
			Paint paintBlur = new Paint();
			paintBlur.setAntiAlias(true);
			paintBlur.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
			alpha = bitmap.extractAlpha(paintBlur, offsetXY);
		} else {
			alpha = bitmap.extractAlpha(null, offsetXY);
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		Bitmap shadowBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shadowBitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(alpha, deltaX + offsetXY[0] + offsetX, deltaY + offsetXY[1] + offsetY, paint);
		alpha.recycle();
		if (bitmap != source) // at the same size the caller's own bitmap comes back
			bitmap.recycle();
		return shadowBitmap;
	}

	public static boolean isPhoneRinging(Context context) {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			return MiuiUtils.TelephonyHelper.isRinging(context);
		} else {
			return MiuiUtils.TelecomHelper.isRinging(context);
		}
	}

	public static boolean isPhoneInCall(Context context) {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			return MiuiUtils.TelephonyHelper.isOffhook(context);
		} else {
			return MiuiUtils.TelecomHelper.isInCall(context);
		}
	}

	public static boolean isAppLaunchable(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
		if (launchIntent == null) {
			return false;
		}
		List<ResolveInfo> list = manager.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public static int getContactRingerVolume(Context context, String lookupKey) {
		int volume = -1;
		Cursor cursor = context.getContentResolver().query(
			ContactsContract.Data.CONTENT_URI,
			new String[] { ContactsContract.Data.DATA15 },
			ContactsContract.Data.LOOKUP_KEY+" = ? and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
			new String[] { String.valueOf(lookupKey) }, null
		);
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				if (!cursor.isNull(0))
					volume = cursor.getInt(0);
			} catch (Throwable t) {
				
			}
			cursor.close();
		}
		return volume;
	}

	public static void setContactRingerVolume(Context context, String lookupKey, int value) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Data.DATA15, value);
		context.getContentResolver().update(
			ContactsContract.Data.CONTENT_URI,
			cv, ContactsContract.Data.LOOKUP_KEY+" = ? and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
			new String[] { String.valueOf(lookupKey) }
		);
	}
	
	/**
	 * Obtain the module's own package context
	 * @param context
	 * @return module Context
	 */
	public static synchronized Context getModuleContext(Context context) {
		if (moduleContext == null) {
			try {
				moduleContext = context.createPackageContext(xMIUI.ownPackageName, Context.CONTEXT_IGNORE_SECURITY);
			} catch (Throwable t) {
				XposedBridge.log(t);
			}
		}
		return moduleContext;
	}

	public static void setResourceReplacement(XResources res, String pkg, String type, String name, Object value) {
		try {
			res.setReplacement(pkg, type, name, value);
		} catch (Throwable t) {
			XposedBridge.log(t.toString());
		}
	}

	/**
	 * Check whether a bitmap drawable contains any non-grey pixel
	 * @param d Target drawable
	 * @return <code>true</code> if a pixel with differing color channels is found
	 */
	static boolean hasColorPixels(Drawable d) {
		if (d instanceof BitmapDrawable) {
			Bitmap bmp = ((BitmapDrawable) d).getBitmap();
			int w = bmp.getWidth(), h = bmp.getHeight();
			final int len = w * h;
			int[] pixels = null;
			try {
				pixels = new int[len];
				bmp.getPixels(pixels, 0, w, 0, 0, w, h);
			} catch (Throwable t) {
				XposedBridge.log(t);
				return false;
			}
			for (int i = 0; i < len; i++) {
				int red = (pixels[i] >> 16) & 0xFF;
				int green = (pixels[i] >> 8) & 0xFF;
				int blue = pixels[i] & 0xFF;
				if ((red - green != 0) || (red - blue != 0)) {
					return true;
				}
			}
			System.currentTimeMillis();
		}
		return false;
	}

	static void removeFromParent(View v) {
		if (v != null) {
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null) {
				parent.removeView(v);
			}
		}
	}

	static Class<?> findImplementingInnerClass(String target, ClassLoader loader, Class<?> targetInterface) {
		Class<?> clazz = null;
		int i = 1;
		for (i = 1; i < 256; i++) {
			try {
				clazz = XposedHelpers.findClass(target + "$" + i, loader);
				if (clazz != null) {
					Class<?>[] interfaces = clazz.getInterfaces();
					for (int j = 0; j < interfaces.length; j++) {
						if (interfaces[j].equals(targetInterface)) {
							return clazz;
						}
					}
				}
			} catch (Throwable t) {
				break;
			}
		}
		return null;
	}

	public static int dpToPx(Context context, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	public static int dpToPx(Resources res, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}

	public static Bitmap createFadedReflection(Bitmap bitmap, float size, float faderRatio, float reflectionRatio) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		float viewHeight = size * faderRatio + 0.5f;
		Matrix m = new Matrix();
		m.setScale(size / w, -size / h, w / 2f, h / 2f);
		m.postTranslate((size - w) / 2f, (size - h) / 2f);
		Bitmap bmp = Bitmap.createBitmap((int) size, (int) viewHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(bitmap, m, null);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(new LinearGradient(0, 0, 0, viewHeight, 0xffffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		paint.setColor((int) (255 * reflectionRatio + 0.5f) << (8 * 3) | 0xffffff);
		canvas.drawRect(0, 0, size, viewHeight, paint);
		return bmp;
	}

	static Activity getCurrentActivity() {
		try {
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
			XposedBridge.log("  activityThread: "+activityThread);
			Field mActivitiesField = activityThreadClass.getDeclaredField("mActivities");
			mActivitiesField.setAccessible(true);
			Object activitiesValue = mActivitiesField.get(activityThread);
			XposedBridge.log("  activities: "+activitiesValue);
			@SuppressWarnings("unchecked")
			ArrayMap<Object,Object> activities = (ArrayMap<Object,Object>) activitiesValue;
			for (Object record : activities.values()) {
				Class<?> activityRecordClass = record.getClass();
				Field activityField = activityRecordClass.getDeclaredField("activity");
				activityField.setAccessible(true);
				return (Activity) activityField.get(record);
			}
		} catch (Throwable t) {
			XposedBridge.log(t);
		}
		return null;
	}

	// Lazily caches the default display's metrics
	static DisplayMetrics getDisplayMetrics(Context context) {
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		}
		return displayMetrics;
	}

	public static boolean hasNoLockscreenTheme() {
		return (!new File("/data/system/theme/lockscreen").exists());
	}

	static boolean hasFingerprintHardware(Context context) {
		try {
			return miui.util.FingerprintHelper.isFingerprintHardwareDetected(context);
		} catch (Throwable t) {
			return SystemProperties.getBoolean("sys.miui.support_fingerprint", false);
		}
	}

	public static void setSystemProperty(String name, String value) {
		try {
			if (setPropertyMethod == null) {
				setPropertyMethod = Class.forName("android.os.SystemProperties").getDeclaredMethod("set", String.class, String.class);
				setPropertyMethod.setAccessible(true);
			}
			setPropertyMethod.invoke(null, name, value);
		} catch (Throwable t) {
		}
	}

	public static int getSystemPropertyInt(String name, int defaultValue) {
		try {
			if (getIntPropertyMethod == null) {
				getIntPropertyMethod = Class.forName("android.os.SystemProperties").getDeclaredMethod("getInt", String.class, int.class);
				getIntPropertyMethod.setAccessible(true);
			}
			defaultValue = (Integer) getIntPropertyMethod.invoke(null, name, defaultValue);
		} catch (Throwable t) {
		}
		return defaultValue;
	}

	public static long getSystemPropertyLong(String name, long defaultValue) {
		try {
			if (getLongPropertyMethod == null) {
				getLongPropertyMethod = Class.forName("android.os.SystemProperties").getDeclaredMethod("getLong", String.class, long.class);
				getLongPropertyMethod.setAccessible(true);
			}
			defaultValue = (Long) getLongPropertyMethod.invoke(null, name, defaultValue);
		} catch (Throwable t) {
			XposedBridge.log(t);
		}
		return defaultValue;
	}

	public static boolean getSystemPropertyBoolean(String name, boolean defaultValue) {
		try {
			if (getBooleanPropertyMethod == null) {
				getBooleanPropertyMethod = Class.forName("android.os.SystemProperties").getDeclaredMethod("getBoolean", String.class, boolean.class);
				getBooleanPropertyMethod.setAccessible(true);
			}
			defaultValue = (Boolean) getBooleanPropertyMethod.invoke(null, name, defaultValue);
		} catch (Throwable t) {
		}
		return defaultValue;
	}

	public static String getSystemProperty(String name) {
		String res = null;
		try {
			if (getPropertyMethod == null) {
				getPropertyMethod = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
				getPropertyMethod.setAccessible(true);
			}
			res = (String) getPropertyMethod.invoke(null, name);
		} catch (Throwable t) {
		}
		return res;
	}

	public static int getMiuiVersion() {
		int res = -1;
		try {
			String ver = MiuiUtils.getSystemProperty("ro.miui.ui.version.name");
			if (!TextUtils.isEmpty(ver)) {
				res = Integer.valueOf(ver.substring(1));
			}
		} catch (Throwable t) {
		}
		return res;
	}

	public static String getActivityLabel(String activity, PackageManager pm) {
		String res = "";
		if (!TextUtils.isEmpty(activity)) {
			ComponentName cn = ComponentName.unflattenFromString(activity);
			try {
				ActivityInfo actInfo = pm.getActivityInfo(cn, 0);
				res = actInfo.loadLabel(pm).toString();
			} catch (Throwable t) {}
		}
		return res;
	}

	public static void hookMethod(Class<?> clazz, String methodName, Object... args) {
		try {
			XposedHelpers.findAndHookMethod(clazz,
				methodName,
				args
			);
		} catch (Throwable t) {
		}
	}

	public static class StringDecoder {
		// XOR-decodes a Base64 string with the given key
		public static String decodeString(String input, String key) {
			byte[] keyBytes = key.getBytes();
			//Base64 Decode
			input = new String(xorBytes(Base64.decode(input, Base64.DEFAULT), keyBytes));
			return input;
		}

		private static byte[] xorBytes(byte[] data, byte[] key) {
			byte[] output = new byte[data.length];
			for (int i = 0; i < data.length; i++) {
				output[i] = (byte) (data[i] ^ key[i % key.length]);
			}
			return output;
		}
	}
	
	public static String decryptWithLicenseKey(byte[] toDecrypt) {
		String decrypted = null;
		try {
			if (xMIUI.altPublicKey == null) {
				xMIUI.altPublicKey = loadSignatureKey();
			}
			Cipher cipher = Cipher.getInstance(StringDecoder.decodeString("",""));
			cipher.init(Cipher.DECRYPT_MODE, xMIUI.altPublicKey, new OAEPParameterSpec(StringDecoder.decodeString("",""),
				StringDecoder.decodeString("",""), MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
			decrypted = new String(cipher.doFinal(toDecrypt));
		} catch (Throwable t) {

		}
		return decrypted;
	}

	public static String decryptWithPublicKey(String toDecrypt, PublicKey publicKey) {
		String decrypted = null;
		try {
			byte[] bytes = Base64.decode(toDecrypt, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(StringDecoder.decodeString("",""));
			cipher.init(Cipher.DECRYPT_MODE, publicKey, new OAEPParameterSpec(StringDecoder.decodeString("",""), StringDecoder.decodeString("",""), MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
			decrypted = new String(cipher.doFinal(bytes));
		} catch (Throwable t) {

		}
		return decrypted;
	}

	static PublicKey loadSignatureKey() {
		Set<RSAPublicKey> keys = new HashSet<RSAPublicKey>();
		try {
			JarFile jf = new JarFile(xMIUI.modulePath);
			Enumeration<JarEntry> keysEnum = jf.entries();
			JarEntry je;
			Certificate[] certs;

			while (keysEnum.hasMoreElements()) {
				je = keysEnum.nextElement();
				//must read through the whole file to get certificate
				InputStream ins = jf.getInputStream(je);
				ins.skip(je.getSize());
				ins.close();

				certs = je.getCertificates();
				try {
					if (certs != null) {
						for (int i = 0; i < certs.length; i++) {
							keys.add((RSAPublicKey) certs[i].getPublicKey());
						}
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception ex) {
			XposedBridge.log(ex);
		}
		return keys.isEmpty() ? null : keys.iterator().next();
	}

	public static Method findMethodByModifiers(Class<?> dClass, Class<?> rType, int modifiers, Class... pTypes) {
		Method m = null;
		Method[] tmp = getMethodsMatching(dClass, rType, pTypes);
		int n, lm;
		for (n = 0, lm = tmp.length; n < lm; n++) {
			m = tmp[n];
			if (m.getModifiers() == modifiers) {
				return m;
			}
		}
		return null;
	}

	public static Method[] getMethodsMatching(Class<?> targetClass, Class<?> returnType, Class<?>... parameterTypes) {
		List<Method> matches = new LinkedList<Method>();
		nextMethod:
		for (Method method : targetClass.getDeclaredMethods()) {
			if (returnType == null || returnType == method.getReturnType()) {
				Class<?>[] methodParameterTypes = method.getParameterTypes();
				if (parameterTypes.length == methodParameterTypes.length) {
					for (int n = 0; n < parameterTypes.length; n++) {
						boolean notWildcard = parameterTypes[n] != void.class;
						boolean typeDiffers = parameterTypes[n] != methodParameterTypes[n];
						if ((notWildcard && typeDiffers)) {
							continue nextMethod;
						}
					}
					method.setAccessible(true);
					matches.add(method);
				}
			}
		}
		return matches.toArray(new Method[matches.size()]);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static class TelecomHelper {
		static TelecomManager telecomManager;

		public static boolean isRinging(Context context) {
			try {
				if (telecomManager == null) {
					telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
				}
				return (telecomManager != null && telecomManager.isRinging());

			} catch (Throwable t) {
				return false;
			}
		}

		public static boolean isInCall(Context context) {
			try {
				if (telecomManager == null) {
					telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
				}
				return (telecomManager != null && telecomManager.isInCall());

			} catch (Throwable t) {
				return false;
			}
		}
	}

	private static class TelephonyHelper {
		static ITelephony telephony;

		public static boolean isRinging(Context context) {
			try {
				if (telephony == null) {
					telephony = ITelephony.Stub.asInterface(ServiceManager.getService(Context.TELEPHONY_SERVICE));
				}
				if (telephony != null) {
					return telephony.isRinging();
				} else {
					return false;
				}
			} catch (Throwable t) {
				return false;
			}
		}


		public static boolean isOffhook(Context context) {
			try {
				if (telephony == null) {
					telephony = ITelephony.Stub.asInterface(ServiceManager.getService(Context.TELEPHONY_SERVICE));
				}
				if (telephony != null) {
					return telephony.isOffhook();
				} else {
					return false;
				}
			} catch (Throwable t) {
				return false;
			}
		}
	}
}
