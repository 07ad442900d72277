package com.melraro.nms.common;

import com.melraro.nms.common.bean.ClassUtil;

import java.lang.reflect.Constructor;
import java.util.Map;

public class MapUtil {

	private MapUtil() {
	}

	/**
	 * Check if the key value is not null in the map, if it is null, create a new instance
	 */
	public static <K, V> V checkKey(Map<K, V> map, K key, Class valueType, Object... arguments) {
		// Uses wrapper-class constructor lookup by default.
		return checkKey(map, key, valueType, Boolean.FALSE, arguments);
	}

	@SuppressWarnings("unchecked")
	public static <K, V> V checkKey(Map<K, V> map, K key, Class valueType, Boolean usePrimitives, Object... arguments) {
		// A null value is treated the same as a missing key.
		V value = (V) map.get(key);
		if (value == null) {
			try {
				Class[] types;
				// With no arguments the type needs a public no-argument constructor.
				if (arguments == null || arguments.length == 0) {
					value = (V) valueType.newInstance();
				}
				else {
					// Unboxing the Boolean throws NullPointerException if null is passed.
					if (usePrimitives) {
						types = getTypesUsingPrimitives(arguments);
					}
					else {
						types = ClassUtil.getTypes(arguments);
					}

					Constructor constructor = valueType.getConstructor(types);
					value = (V) constructor.newInstance(arguments);
				}
				map.put(key, value);
			}
			catch (Exception e) {
				// Do nothing
			}
		}
		return value;
	}

	/**
	 * Returns an odd size for the requested capacity of a map and for the specified load factor.
	 */
	public static int getSize(int capacity, double loadFactor) {
		// With capacity 1 the result is floor(1.33) = 1, already odd; with capacity 3 it is 4,
		// which rounds up to 5.
		int size = (int) Math.floor(capacity / loadFactor);
		return ((size & 1) == 0) ? size + 1 : size;
	}

	/**
	 * Returns an odd size for the requested capacity of a map and for a default load factor of 0.75D.
	 * 
	 * @see #getSize(int, double)
	 */
	public static int getSize(int capacity) {
		return getSize(capacity, 0.75D);
	}

	/**
	 * Puts the new value on the map for the given key if it differs from the old value.
	 */
	public static <K, V> void putIfNotEqual(Map<K, V> map, K key, V oldValue, V newValue) {
		if (!Objects.equal(oldValue, newValue)) {
			map.put(key, newValue);
		}
	}

	/* ************************ UTILITIES ************************ */

	private static Class[] getTypesUsingPrimitives(Object... args) {
		Class[] types = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			Class type = args[i].getClass();
			// Only Integer is mapped to its primitive; other wrapper types stay as they are. A
			// null argument throws, and the exception is swallowed by checkKey.
			if (type == Integer.class) {
				type = Integer.TYPE;
			}
			types[i] = type;
		}
		return types;
	}
}
