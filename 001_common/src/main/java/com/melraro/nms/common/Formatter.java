package com.melraro.nms.common;

/**
 * A {@code Formatter} formats a string pattern using replacement arguments.<br>
 * <b>Notice</b>: {@code Pattern.format()} syntax is not mandatory.
 * 
 * @see {@code String.format()}
 */
public interface Formatter {
	/**
	 * Implementations decide the pattern syntax.
	 */
	String format(String pattern, Object... args);
}
