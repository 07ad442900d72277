package com.melraro.nms.common;

public class Objects {

	private Objects() {
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equal(Object a, Object b) {
		// a == b also covers both being null.
		return a == b || (a != null && a.equals(b));
	}
}
