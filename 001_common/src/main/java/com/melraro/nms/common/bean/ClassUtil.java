package com.melraro.nms.common.bean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reflection helpers. Lookups give null instead of throwing when no method fits.
 */
public class ClassUtil {

	/**
	 * Lets accepts compare boxed arguments with primitive parameters: an Integer argument fits an
	 * int parameter.
	 */
	private static final Map<Class<?>, Class<?>> WRAPPERS = new HashMap<Class<?>, Class<?>>();

	static {
		WRAPPERS.put(Boolean.TYPE, Boolean.class);
		WRAPPERS.put(Byte.TYPE, Byte.class);
		WRAPPERS.put(Character.TYPE, Character.class);
		WRAPPERS.put(Short.TYPE, Short.class);
		WRAPPERS.put(Integer.TYPE, Integer.class);
		WRAPPERS.put(Long.TYPE, Long.class);
		WRAPPERS.put(Float.TYPE, Float.class);
		WRAPPERS.put(Double.TYPE, Double.class);
	}

	private ClassUtil() {
	}

	/**
	 * Returns the runtime classes of the arguments; a null argument gives Object.class.
	 */
	public static Class[] getTypes(Object... arguments) {
		Class[] types = new Class[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			// Object.class for null means getMethod then only matches an Object parameter at that
			// position.
			types[i] = arguments[i] != null ? arguments[i].getClass() : Object.class;
		}
		return types;
	}

	/**
	 * Returns the public method with that name and parameter types, or null if there is none.
	 */
	public static Method getMethod(Class<?> type, String name, Class<?>[] parameterTypes) {
		try {
			// Needs exact parameter types, unlike findMethod, which accepts subtypes and boxing.
			return type.getMethod(name, parameterTypes);
		}
		catch (NoSuchMethodException e) {
			return null;
		}
	}

	public static Method getSetter(Class<?> type, String property, Class<?> valueType) {
		return findMethod(type, "set" + capitalize(property), valueType);
	}

	/**
	 * Like getSetter, the value type may be a subtype or the box of the parameter type.
	 */
	public static Method getAdder(Class<?> type, String property, Class<?> valueType) {
		return findMethod(type, "add" + capitalize(property), valueType);
	}

	public static Method getRemover(Class<?> type, String property, Class<?> valueType) {
		return findMethod(type, "remove" + capitalize(property), valueType);
	}

	/**
	 * Invokes the method on the target. Exceptions thrown by the method itself are rethrown, checked
	 * ones wrapped in a RuntimeException.
	 */
	public static Object invokeMethod(Object target, Method method, Object... arguments) {
		try {
			return method.invoke(target, arguments);
		}
		catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			// Checked exceptions of the method are wrapped so callers need no throws clause.
			throw new RuntimeException(cause);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Invokes the public method of the target with that name whose parameters accept the arguments.
	 * When the target has no such method nothing is invoked and null is returned.
	 */
	public static Object invokeMethod(Object target, String name, Object... arguments) {
		// Unlike getTypes, a null argument gives a null type here, which findMethod matches
		// against any reference parameter.
		Class<?>[] types = new Class<?>[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			types[i] = arguments[i] != null ? arguments[i].getClass() : null;
		}
		Method method = findMethod(target.getClass(), name, types);
		return method != null ? invokeMethod(target, method, arguments) : null;
	}

	private static Method findMethod(Class<?> type, String name, Class<?>... argumentTypes) {
		// The first fitting method wins. getMethods returns methods in no particular order, so
		// with several fitting overloads the choice is not fixed.
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && accepts(method.getParameterTypes(), argumentTypes)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * A null argument type stands for a null argument, accepted by any non-primitive parameter.
	 */
	private static boolean accepts(Class<?>[] parameterTypes, Class<?>[] argumentTypes) {
		if (parameterTypes.length != argumentTypes.length) {
			return false;
		}
		for (int i = 0; i < parameterTypes.length; i++) {
			Class<?> parameterType = parameterTypes[i];
			Class<?> argumentType = argumentTypes[i];
			if (argumentType == null) {
				if (parameterType.isPrimitive()) {
					return false;
				}
			}
			else {
				if (parameterType.isPrimitive()) {
					// Only boxing is matched, no widening: an Integer argument fits int or
					// Integer, but not a long parameter.
					parameterType = WRAPPERS.get(parameterType);
				}
				if (argumentType.isPrimitive()) {
					argumentType = WRAPPERS.get(argumentType);
				}
				if (!parameterType.isAssignableFrom(argumentType)) {
					return false;
				}
			}
		}
		return true;
	}

	private static String capitalize(String property) {
		// An empty property gives the bare prefix, e.g. "set".
		return property.isEmpty() ? property : Character.toUpperCase(property.charAt(0)) + property.substring(1);
	}
}
