// The example host: the Xposed framework's part, run under Robolectric. It reads the module's
// assets/xposed_init, creates that class, calls initZygote, then for each package the module
// serves hands it that package's resources and load, and prints the module's log with the hooks
// each package took. Run it with: mvn test -Dtest=ExampleHost [-Dmiui=V7]
package de.robv.android.xposed;

import android.app.Application;
import android.content.res.XResources;

import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	/** The packages whose processes the module serves. */
	public static final String[] PACKAGES = { "android", "com.android.systemui", "com.android.contacts",
			"com.android.providers.contacts", "com.android.incallui", "com.android.server.telecom",
			"com.android.phone", "com.android.settings" };

	/** Creates the class that assets/xposed_init names and starts it as the zygote would. */
	public static Object loadModule() throws Throwable {
		Application app = RuntimeEnvironment.getApplication();
		String entryClass;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init")))) {
			// Only the first line counts, trimmed. An empty file makes readLine return null and
			// throw here.
			entryClass = in.readLine().trim();
		}
		// The entry class needs a public no-argument constructor.
		Object module = Class.forName(entryClass).getDeclaredConstructor().newInstance();
		if (module instanceof IXposedHookZygoteInit) {
			IXposedHookZygoteInit.StartupParam startupParam = new IXposedHookZygoteInit.StartupParam();
			// The module sees this app's code path as its modulePath.
			startupParam.modulePath = app.getPackageCodePath();
			((IXposedHookZygoteInit) module).initZygote(startupParam);
		}
		return module;
	}

	/**
	 * Hands one package to the module; the app's classes are those this host can load. As the
	 * framework does, what a callback throws is logged and the next one runs.
	 */
	public static List<Member> loadPackage(Object module, String packageName) throws Throwable {
		// A snapshot, so that the result lists only the hooks this package added and leaves out
		// the zygote's.
		List<Member> before = new ArrayList<>(XposedBridge.hookedMethods.keySet());
		if (module instanceof IXposedHookInitPackageResources) {
			XC_InitPackageResources.InitPackageResourcesParam resparam = new XC_InitPackageResources.InitPackageResourcesParam();
			resparam.packageName = packageName;
			// Resource replacements act on this host app's own resources.
			resparam.res = new XResources(RuntimeEnvironment.getApplication().getResources());
			try {
				((IXposedHookInitPackageResources) module).handleInitPackageResources(resparam);
			} catch (Throwable t) {
				XposedBridge.log(t); // as the framework does: the module's error is logged, the app goes on
			}
		}
		if (module instanceof IXposedHookLoadPackage) {
			XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
			lpparam.packageName = packageName;
			// The test's class loader, so the hooks find the classes on the test classpath.
			lpparam.classLoader = ExampleHost.class.getClassLoader();
			try {
				((IXposedHookLoadPackage) module).handleLoadPackage(lpparam);
			} catch (Throwable t) {
				XposedBridge.log(t);
			}
		}
		List<Member> hooked = new ArrayList<>(XposedBridge.hookedMethods.keySet());
		hooked.removeAll(before);
		return hooked;
	}

	/** The ROM's MIUI version, V8 unless -Dmiui=V7 asks for the other. */
	@Test
	public void run() throws Throwable {
		// Set before loadModule, since initZygote reads the MIUI version only once.
		ShadowSystemProperties.override("ro.miui.ui.version.name", System.getProperty("miui", "V8"));
		Object module = loadModule();
		for (Member member : XposedBridge.hookedMethods.keySet())
			XposedBridge.log("  hooked at zygote " + member);
		for (String packageName : PACKAGES) {
			XposedBridge.log("Loading package " + packageName);
			for (Member member : loadPackage(module, packageName))
				XposedBridge.log("  hooked " + member);
		}
	}
}
