/*
 * A one-shot hook: before setDialpadVisibility runs, it forces the first argument to false when
 * both arguments are true, then removes itself using the handle stored in DialpadHook.
 */
package software.fensario.xmiui;

import de.robv.android.xposed.XC_MethodHook;

class DialpadVisibilityHook extends XC_MethodHook {
	final DialpadHook hook;
	
	DialpadVisibilityHook(DialpadHook hook) {
		this.hook = hook;
	}

	@Override
	protected void beforeHookedMethod(MethodHookParam param) {
		boolean visible = (Boolean)param.args[0];
		boolean param2 = (Boolean)param.args[1];
		
		if (visible && param2) {
			param.args[0] = false;
		}
		
		hook.visibilityUnhook.unhook();
	}
}
