// Stand-in for the Xposed framework API: reflection helpers that do their real work here.
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class XposedHelpers {
	private static final Map<Object, Map<String, Object>> additionalFields = new WeakHashMap<>();

	private XposedHelpers() {
	}

	/** Finds a class by name; a dotted nested name such as "a.B.C" also finds a.B$C. */
	public static Class<?> findClass(String className, ClassLoader classLoader) {
		if (classLoader == null)
			classLoader = XposedHelpers.class.getClassLoader();
		String name = className;
		while (true) {
			try {
				return Class.forName(name, false, classLoader);
			} catch (ClassNotFoundException | LinkageError e) {
				int dot = name.lastIndexOf('.');
				if (dot < 0)
					throw new ClassNotFoundError(className, e);
				name = name.substring(0, dot) + '$' + name.substring(dot + 1);
			}
		}
	}

	public static XC_MethodHook.Unhook findAndHookMethod(Class<?> clazz, String methodName, Object... typesAndCallback) {
		Class<?>[] types = parameterTypes(clazz, typesAndCallback);
		Method method;
		try {
			method = clazz.getDeclaredMethod(methodName, types);
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError(clazz.getName() + '#' + methodName + Arrays.toString(types));
		}
		return XposedBridge.hookMethod(method, (XC_MethodHook) typesAndCallback[typesAndCallback.length - 1]);
	}

	public static XC_MethodHook.Unhook findAndHookConstructor(Class<?> clazz, Object... typesAndCallback) {
		Constructor<?> constructor = findConstructorExact(clazz, parameterTypes(clazz, typesAndCallback));
		return XposedBridge.hookMethod(constructor, (XC_MethodHook) typesAndCallback[typesAndCallback.length - 1]);
	}

	/** Parameter types given as classes or class names, the callback last. */
	private static Class<?>[] parameterTypes(Class<?> clazz, Object[] typesAndCallback) {
		if (typesAndCallback.length == 0 || !(typesAndCallback[typesAndCallback.length - 1] instanceof XC_MethodHook))
			throw new IllegalArgumentException("no callback given");
		Class<?>[] types = new Class<?>[typesAndCallback.length - 1];
		for (int i = 0; i < types.length; i++) {
			Object type = typesAndCallback[i];
			types[i] = type instanceof String ? findClass((String) type, clazz.getClassLoader()) : (Class<?>) type;
		}
		return types;
	}

	public static Method[] findMethodsByExactParameters(Class<?> clazz, Class<?> returnType, Class<?>... parameterTypes) {
		List<Method> methods = new ArrayList<>();
		for (Method method : clazz.getDeclaredMethods()) {
			if ((returnType == null || returnType == method.getReturnType())
					&& Arrays.equals(parameterTypes, method.getParameterTypes())) {
				method.setAccessible(true);
				methods.add(method);
			}
		}
		return methods.toArray(new Method[0]);
	}

	public static Constructor<?> findConstructorExact(Class<?> clazz, Class<?>... parameterTypes) {
		try {
			Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
			constructor.setAccessible(true);
			return constructor;
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError(clazz.getName() + "#<init>" + Arrays.toString(parameterTypes));
		}
	}

	public static Object callMethod(Object obj, String methodName, Object... args) {
		return invoke(bestMethod(obj.getClass(), methodName, false, args), obj, args);
	}

	public static Object callMethod(Object obj, String methodName, Class<?>[] parameterTypes, Object... args) {
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				return invoke(c.getDeclaredMethod(methodName, parameterTypes), obj, args);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodError(obj.getClass().getName() + '#' + methodName + Arrays.toString(parameterTypes));
	}

	public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
		return invoke(bestMethod(clazz, methodName, true, args), null, args);
	}

	public static Object newInstance(Class<?> clazz, Object... args) {
		Constructor<?> best = null;
		for (Constructor<?> constructor : clazz.getDeclaredConstructors())
			if (fits(constructor, args) && (best == null || moreSpecific(constructor, best)))
				best = constructor;
		if (best == null)
			throw new NoSuchMethodError(clazz.getName() + "#<init>");
		return invoke(best, null, args);
	}

	/** The method of that name whose parameters take the arguments most closely, boxing and null included. */
	private static Method bestMethod(Class<?> clazz, String methodName, boolean isStatic, Object[] args) {
		Method best = null;
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers()) == isStatic
						&& fits(method, args) && (best == null || moreSpecific(method, best)))
					best = method;
			}
		}
		if (best == null)
			throw new NoSuchMethodError(clazz.getName() + '#' + methodName);
		return best;
	}

	private static boolean fits(Executable executable, Object[] args) {
		Class<?>[] types = executable.getParameterTypes();
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null ? types[i].isPrimitive() : !boxed(types[i]).isInstance(args[i]))
				return false;
		}
		return true;
	}

	private static boolean moreSpecific(Executable a, Executable b) {
		Class<?>[] ta = a.getParameterTypes(), tb = b.getParameterTypes();
		for (int i = 0; i < ta.length; i++)
			if (!boxed(tb[i]).isAssignableFrom(boxed(ta[i])))
				return false;
		return !Arrays.equals(ta, tb);
	}

	private static Class<?> boxed(Class<?> type) {
		if (!type.isPrimitive())
			return type;
		if (type == int.class) return Integer.class;
		if (type == boolean.class) return Boolean.class;
		if (type == long.class) return Long.class;
		if (type == float.class) return Float.class;
		if (type == double.class) return Double.class;
		if (type == byte.class) return Byte.class;
		if (type == short.class) return Short.class;
		if (type == char.class) return Character.class;
		return Void.class;
	}

	private static Object invoke(Executable executable, Object obj, Object[] args) {
		try {
			return XposedBridge.invokeOriginalMethod(executable, obj, args);
		} catch (InvocationTargetException e) {
			throw new InvocationTargetError(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field findField(Class<?> clazz, String fieldName) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldError(clazz.getName() + '#' + fieldName);
	}

	private static Object get(Class<?> clazz, Object obj, String fieldName) {
		try {
			return findField(clazz, fieldName).get(obj);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Object obj, String fieldName, Object value) {
		try {
			findField(obj.getClass(), fieldName).set(obj, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object getObjectField(Object obj, String fieldName) {
		return get(obj.getClass(), obj, fieldName);
	}

	public static boolean getBooleanField(Object obj, String fieldName) {
		return (Boolean) getObjectField(obj, fieldName);
	}

	public static int getIntField(Object obj, String fieldName) {
		return (Integer) getObjectField(obj, fieldName);
	}

	public static long getLongField(Object obj, String fieldName) {
		return (Long) getObjectField(obj, fieldName);
	}

	public static float getFloatField(Object obj, String fieldName) {
		return (Float) getObjectField(obj, fieldName);
	}

	public static void setObjectField(Object obj, String fieldName, Object value) {
		set(obj, fieldName, value);
	}

	public static void setBooleanField(Object obj, String fieldName, boolean value) {
		set(obj, fieldName, value);
	}

	public static void setIntField(Object obj, String fieldName, int value) {
		set(obj, fieldName, value);
	}

	public static void setLongField(Object obj, String fieldName, long value) {
		set(obj, fieldName, value);
	}

	public static void setFloatField(Object obj, String fieldName, float value) {
		set(obj, fieldName, value);
	}

	public static Object getStaticObjectField(Class<?> clazz, String fieldName) {
		return get(clazz, null, fieldName);
	}

	public static int getStaticIntField(Class<?> clazz, String fieldName) {
		return (Integer) getStaticObjectField(clazz, fieldName);
	}

	public static boolean getStaticBooleanField(Class<?> clazz, String fieldName) {
		return (Boolean) getStaticObjectField(clazz, fieldName);
	}

	public static Object getAdditionalInstanceField(Object obj, String key) {
		synchronized (additionalFields) {
			Map<String, Object> fields = additionalFields.get(obj);
			return fields == null ? null : fields.get(key);
		}
	}

	public static Object setAdditionalInstanceField(Object obj, String key, Object value) {
		synchronized (additionalFields) {
			return additionalFields.computeIfAbsent(obj, o -> new HashMap<>()).put(key, value);
		}
	}

	public static final class ClassNotFoundError extends Error {
		public ClassNotFoundError(String className, Throwable cause) {
			super(className, cause);
		}
	}

	public static final class InvocationTargetError extends Error {
		public InvocationTargetError(Throwable cause) {
			super(cause);
		}
	}
}
