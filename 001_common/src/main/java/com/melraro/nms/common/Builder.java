package com.melraro.nms.common;

/**
 * A {@code Builder} builds instances of the specified type.<br>
 * It may be used to hide the underlying object or to simulate the missing operator overloading in Java.
 * 
 *
 * @param <T> the instances type
 */
public interface Builder<T> {
	/**
	 * Each call is expected to produce an instance of the builder's type.
	 */
	T build();
}
