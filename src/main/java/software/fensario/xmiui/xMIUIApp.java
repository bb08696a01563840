package software.fensario.xmiui;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import c.a.a.a.ac;
import c.a.a.a.ap;
import c.a.a.a.aq;
import c.a.a.a.v;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

public class xMIUIApp extends Application {
	private static xMIUIApp instance;
	private final c.a.a.a.e billingEngine;
	private final c.a.a.a.m billingManager;
	private static final ac inAppProducts =
		ac.a().a("inapp",
			Arrays.asList("software.fensario.xmiui.license", "software.fensario.xmiui.donation.regular",
				"software.fensario.xmiui.donation.medium", "software.fensario.xmiui.donation.big"));

	private Locale locale = null;

	public xMIUIApp() {
		billingEngine = new c.a.a.a.e(this, new c.a.a.a.e.c_2() {
			@Override
			public v a(c.a.a.a.m manager, Executor executor) {
				return ap.a(xMIUIApp.this.billingEngine.a()) ? new aq(manager, executor) : null;
			}
			@Override
			public String a() {
				return MiuiUtils.StringDecoder.decodeString("PiYlIztENi8wAhExEQoHI1wPHjA0IioqIDNhNCAjXTsNMCgsJwIzbTMkNi4cEyNHHA8xKS8oERI+\nISYAW0YcKSFVLgZMBkpCLRAQODMUKgYXawM3JSkAEEZ5DlIxCTAaEFIcUx9OQhAhGDwvU0R8FFcZ\nLhcKGC0MCggIGTASJDdZNjlCQg4AUTN0CFFfNCJLHzpMHDcfUwocDk5GNjcxGCM5CipPVhcxJTkP\nWDRIOCsVV0sxLk4/NA0wWT85Ox8kFBt3IgkwEC4XTRcsNRcJXwNeRloUJQNPDzADIQB1LxMBVjM3\nRkA5BDsdMxYaIlMEDQNyHDkZNgoBSBUdXABcVgBiMU5AKkkYPCcZBg0rYkEbWC0lAwFiBywkLB8l\nTiUgDxUVXUQGNQA+KjRARgUHABg0TTEnDSgiHjc7QTlZEER0GQ0aADgxDistUTMhZTs4H1YtDwdc\nH1lGVy92MTQkEEoOQAYXOVgaLDpDBFAUPywHSC0bV1IPYR4TOy5YKT5ZFjA7ITsROCM=\n",
					"dev@mail.example");
			}
		});
		billingManager = c.a.a.a.m.a(this.billingEngine, inAppProducts);
		initSdk();
		instance = this;
	}

	public static Class<?> getSdkManagerClass() throws ClassNotFoundException {
		try {
			Class<?> cls = Class.forName("miui.core.SdkManager");
			return cls;
		}
		catch(ClassNotFoundException e) {
			try {
				Class<?> cls = Class.forName("com.miui.internal.core.SdkManager");
				Log.w("miuisdk", "using legacy sdk");
				return cls;
			}
			catch(ClassNotFoundException e2) {
				Log.e("miuisdk", "no sdk found");
				throw e2;
			}
		}
	}

	public static xMIUIApp getInstance() {
		return instance;
	}

	private void initSdk() {
		try {
			HashMap sdkMap = new HashMap();
			Class<?> sdkManagerCls = xMIUIApp.getSdkManagerClass();
			Method initializeMethod = sdkManagerCls.getMethod("initialize", Application.class, Map.class);
			initializeMethod.invoke(null, this, sdkMap);
		}
		catch(Throwable e) {}
	}

	private void startSdk() {
		try {
			HashMap sdkMap = new HashMap();
			Class<?> sdkManagerCls = xMIUIApp.getSdkManagerClass();
			Method startMethod = sdkManagerCls.getMethod("start", Map.class);
			startMethod.invoke(null, sdkMap);
		}
		catch(Throwable e) {}
	}

	public void setLanguage(String lang) {
		Configuration config = getBaseContext().getResources().getConfiguration();
		if (!"default".equals(lang) && !config.locale.getLanguage().equals(lang)) {
			locale = new Locale(lang);
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		startSdk();
	}

	public c.a.a.a.m getBillingManager() {
		return billingManager;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (locale != null) {
			newConfig.locale = locale;
			Locale.setDefault(locale);
			getBaseContext().getResources().updateConfiguration(newConfig,
				getBaseContext().getResources().getDisplayMetrics());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setLanguage(getSharedPreferences(getPackageName() + "_preferences", Context.MODE_WORLD_READABLE).getString("language", "default"));
	}
}
