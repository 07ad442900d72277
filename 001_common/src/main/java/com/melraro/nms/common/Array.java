package com.melraro.nms.common;

/**
 * {@code Array} is an utility class for generating new arrays.<br>
 * It actually helps to reduce Java Generics verbose coding in many circumstances.
 * 
 */
public class Array {

	/**
	 * Returns the varargs array itself, so a caller passing an existing array gets that same array
	 * back.
	 */
	@SuppressWarnings("unused")
	public static Object[] of(Object... array) {
		return array;
	}

	public static String[] of(String... array) {
		return array;
	}

	/**
	 * Utility class
	 */
	private Array() {
		// Utility class
	}
}
