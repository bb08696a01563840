// Stand-in for the Xposed framework API: a callback run before and after a hooked method.
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {
	protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
	}

	protected void afterHookedMethod(MethodHookParam param) throws Throwable {
	}

	public static class MethodHookParam {
		public Member method;
		public Object thisObject;
		public Object[] args;
		private Object result;
		boolean returnEarly;

		public Object getResult() {
			return result;
		}

		/** Set in beforeHookedMethod, the original method is skipped and this is returned. */
		public void setResult(Object result) {
			this.result = result;
			returnEarly = true;
		}
	}

	public class Unhook {
		private final Member hookedMethod;

		Unhook(Member hookedMethod) {
			this.hookedMethod = hookedMethod;
		}

		public void unhook() {
			XposedBridge.unhookMethod(hookedMethod, XC_MethodHook.this);
		}
	}
}
