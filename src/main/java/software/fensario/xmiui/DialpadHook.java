/*
 * Before the hooked method runs, hooks setDialpadVisibility(boolean, boolean) on the stored class
 * and keeps the returned handle, which DialpadVisibilityHook uses to remove itself.
 */
package software.fensario.xmiui;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

final class DialpadHook extends XC_MethodHook {
	final Class<?> targetClass;
	Unhook visibilityUnhook;
	
	DialpadHook(Class<?> target) {
		targetClass = target;
	}

	@Override
	protected void beforeHookedMethod(MethodHookParam param) {
		visibilityUnhook = XposedHelpers.findAndHookMethod(targetClass, "setDialpadVisibility", 
			boolean.class, boolean.class, new DialpadVisibilityHook(this));
	}
}
