// Stand-in for the Xposed framework API: the module's entry point into the zygote.
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
	void initZygote(StartupParam startupParam) throws Throwable;

	class StartupParam {
		/** Path of the module's apk. */
		public String modulePath;
	}
}
