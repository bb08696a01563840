/*
 * Receives the Xposed framework's calls and routes each package to the hook classes that serve it.
 * initZygote runs first: it sets the static module path and MIUI version, creates the single
 * ModPreferences and installs the input method hook. handleInitPackageResources and
 * handleLoadPackage then dispatch on the package name, and every hook class gets that same prefs
 * object. prefs is null until initZygote has run, so both handlers depend on that order. The
 * volume panel hook is chosen from the MIUI version and the SDK level together.
 */
package software.fensario.xmiui;

import android.os.Build;

import java.security.PublicKey;
import java.util.Set;

import de.robv.android.xposed.IXposedHookInitPackageResources;
import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The module's entry point, named in assets/xposed_init: it hands each package that the framework
 * loads to the hook classes that serve it, all reading the one ModPreferences.
 */
public class xMIUI implements IXposedHookZygoteInit, IXposedHookLoadPackage, IXposedHookInitPackageResources {
	/**
	 * Must be the settings app's package, because XSharedPreferences opens that package's default
	 * preferences by this name.
	 */
	public static String ownPackageName = "software.fensario.xmiui";
	public static String modulePath;
	/** The MIUI generation (7, 8) of the ROM. */
	public static int miuiVersion;
	public static PublicKey altPublicKey;
	private static ModPreferences prefs;

	@Override
	public void initZygote(StartupParam startupParam) throws Throwable {
		modulePath = startupParam.modulePath;
		// Read once, before any package is handled, because handleLoadPackage branches on it.
		miuiVersion = MiuiUtils.getMiuiVersion();
		prefs = new ModPreferences();
		XposedBridge.log("xMIUI: MIUI " + miuiVersion + ", module " + modulePath);
		// Installed at zygote time, before any package is handled, rather than per package.
		InputMethodHook.hookInputMethod(prefs, null);
	}

	@Override
	public void handleInitPackageResources(XC_InitPackageResources.InitPackageResourcesParam resparam) throws Throwable {
		// Each package reaches at most one hook class here; a package that matches none of the
		// branches is left unchanged.
		if (resparam.packageName.equals("com.android.systemui"))
			SystemUiHooks.initPackageResources(prefs, resparam);
		else if (resparam.packageName.equals("com.android.contacts"))
			ContactsMod.initPackageResources(prefs, resparam);
		else if (resparam.packageName.equals("com.android.incallui"))
			InCallUiModifier.initPackageResources(prefs, resparam);
		else if (ModTelecom.telecomPackages.contains(resparam.packageName))
			ModTelecom.initPackageResources(prefs, resparam);
		else if (resparam.packageName.equals("com.android.settings"))
			ModSettings.initPackageResources(prefs, resparam);
	}

	@Override
	public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
		// "android" is the system server process.
		if (lpparam.packageName.equals("android")) {
			HwKeysHook.initHooks(prefs, lpparam);
			// on KitKat MIUI 7's volume panel lives in the system process
			if (miuiVersion == 7 && Build.VERSION.SDK_INT == 19)
				ModVolume.hookVolumePanel(prefs, lpparam);
		} else if (lpparam.packageName.equals("com.android.systemui")) {
			SystemUiHooks.initHooks(prefs, lpparam);
			// Volume hooks: MIUI 7 on SDK 19 hooks the panel in "android"; MIUI 7 on any other SDK
			// hooks it here; MIUI 8 uses VolumeModHook; any other version gets no volume hook.
			if (miuiVersion == 7 && Build.VERSION.SDK_INT != 19)
				ModVolume.hookVolumePanel(prefs, lpparam);
			else if (miuiVersion == 8)
				VolumeModHook.initVolumeMod(prefs, lpparam);
		} else if (lpparam.packageName.equals("com.android.contacts")) {
			// The contacts app gets both contacts hook classes, while the contacts provider gets
			// only ContactsHook.
			ContactsMod.handleLoadPackage(prefs, lpparam);
			ContactsHook.hookContacts(prefs, lpparam);
		} else if (lpparam.packageName.equals("com.android.providers.contacts"))
			ContactsHook.hookContacts(prefs, lpparam);
		else if (lpparam.packageName.equals("com.android.incallui"))
			InCallUiModifier.initHooks(prefs, lpparam);
		else if (ModTelecom.telecomPackages.contains(lpparam.packageName))
			ModTelecom.handleLoadPackage(prefs, lpparam);
		else if (lpparam.packageName.equals("com.android.settings"))
			ModSettings.initHooks(prefs, lpparam);
	}

	/** The settings app's preferences, read from its world-readable file. */
	public static class ModPreferences {
		/**
		 * XSharedPreferences loads the file when it is created; later edits are seen only after
		 * reloadPrefs.
		 */
		private final XSharedPreferences preferences = new XSharedPreferences(ownPackageName);

		public void reloadPrefs() {
			preferences.reload();
		}

		public boolean getBoolean(String key, boolean defValue) {
			return preferences.getBoolean(key, defValue);
		}

		public int getInt(String key, int defValue) {
			return preferences.getInt(key, defValue);
		}

		public String getString(String key, String defValue) {
			return preferences.getString(key, defValue);
		}

		public Set<String> getStringSet(String key, Set<String> defValues) {
			return preferences.getStringSet(key, defValues);
		}
	}
}
