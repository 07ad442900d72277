/*
 * Static helpers that create mutable one-element sets, lists and maps, and that add an element to
 * a collection only when it is non-null.
 */
package com.melraro.nms.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for {@code Collection} related stuff
 * 
 * 
 */
@SuppressWarnings("unchecked")
public class CollectionUtil {

	public static <T> Set<T> unique(T object) {
		// MapUtil.getSize(1) is floor(1 / 0.75) = 1, which is already odd, so the set starts with
		// capacity 1.
		Set<T> set = new HashSet<T>(MapUtil.getSize(1));
		set.add(object);
		return set;
	}

	public static <T> List<T> uniqueList(T object) {
		List<T> list = new ArrayList<T>(1);
		list.add(object);
		return list;
	}

	public static <K, V> Map<K, V> uniqueMap(K key, V value) {
		Map<K, V> map = new HashMap<K, V>(MapUtil.getSize(1));
		map.put(key, value);
		return map;
	}

	/* ************************ UTILITIES ************************ */

	public static <T> void notNullAdd(Collection<T> collection, T element) {
		// A null element is skipped without error and the collection is left unchanged.
		if (element != null) {
			collection.add(element);
		}
	}

	private CollectionUtil() {
	}

}
