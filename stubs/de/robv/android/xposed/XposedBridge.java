// Stand-in for the Xposed framework API. Hooks are recorded per method and run by
// callHookedMethod as the framework would run them on a call; nothing is patched in the VM.
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class XposedBridge {
	/** Every hooked method with its callbacks, in the order they were hooked. */
	public static final Map<Member, List<XC_MethodHook>> hookedMethods = new LinkedHashMap<>();

	private XposedBridge() {
	}

	public static void log(String text) {
		System.out.println("Xposed: " + text);
	}

	public static void log(Throwable t) {
		System.out.print("Xposed: ");
		t.printStackTrace(System.out);
	}

	public static synchronized XC_MethodHook.Unhook hookMethod(Member method, XC_MethodHook callback) {
		hookedMethods.computeIfAbsent(method, m -> new ArrayList<>()).add(callback);
		return callback.new Unhook(method);
	}

	static synchronized void unhookMethod(Member method, XC_MethodHook callback) {
		List<XC_MethodHook> callbacks = hookedMethods.get(method);
		if (callbacks != null && callbacks.remove(callback) && callbacks.isEmpty())
			hookedMethods.remove(method);
	}

	public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> clazz, String methodName, XC_MethodHook callback) {
		Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
		for (Method method : clazz.getDeclaredMethods())
			if (method.getName().equals(methodName))
				unhooks.add(hookMethod(method, callback));
		return unhooks;
	}

	public static Set<XC_MethodHook.Unhook> hookAllConstructors(Class<?> clazz, XC_MethodHook callback) {
		Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
		for (Constructor<?> constructor : clazz.getDeclaredConstructors())
			unhooks.add(hookMethod(constructor, callback));
		return unhooks;
	}

	public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args)
			throws IllegalAccessException, InvocationTargetException, InstantiationException {
		if (method instanceof Constructor) {
			((Constructor<?>) method).setAccessible(true);
			return ((Constructor<?>) method).newInstance(args);
		}
		((Method) method).setAccessible(true);
		return ((Method) method).invoke(thisObject, args);
	}

	/**
	 * A call of a hooked method as the framework runs it: the before callbacks, the original
	 * unless one of them set a result, then the after callbacks in reverse order.
	 */
	public static Object callHookedMethod(Member method, Object thisObject, Object... args) throws Throwable {
		List<XC_MethodHook> callbacks;
		synchronized (XposedBridge.class) {
			callbacks = new ArrayList<>(hookedMethods.getOrDefault(method, new ArrayList<>()));
		}
		XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
		param.method = method;
		param.thisObject = thisObject;
		param.args = args;
		int ran = 0;
		while (ran < callbacks.size() && !param.returnEarly)
			callbacks.get(ran++).beforeHookedMethod(param);
		if (!param.returnEarly) {
			try {
				param.setResult(invokeOriginalMethod(method, thisObject, param.args));
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
		for (int i = ran - 1; i >= 0; i--)
			callbacks.get(i).afterHookedMethod(param);
		return param.getResult();
	}
}
