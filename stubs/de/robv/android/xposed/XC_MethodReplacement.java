// Stand-in for the Xposed framework API: a hook that replaces the method's body.
package de.robv.android.xposed;

public abstract class XC_MethodReplacement extends XC_MethodHook {
	@Override
	protected final void beforeHookedMethod(MethodHookParam param) throws Throwable {
		param.setResult(replaceHookedMethod(param));
	}

	protected abstract Object replaceHookedMethod(MethodHookParam param) throws Throwable;
}
