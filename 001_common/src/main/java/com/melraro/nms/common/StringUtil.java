/*
 * Static string helpers: parsing to Integer or Long, blank and empty tests, repetition, last-line
 * pattern matching, ASCII rendering and null-to-empty conversion.
 */
package com.melraro.nms.common;

import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Returns the parsed Integer or Long for those target types; for any other type, or when
	 * parsing fails, it returns the input string itself, so a caller expecting a number can
	 * receive a String.
	 */
	public static <T> T primitive(String value, Class<?> type) {
		T primitive = (T) value;
		try {
			if(type == int.class || type == Integer.class) {
				primitive = (T) Integer.valueOf(value);
			} else if(type == long.class || type == Long.class) {
				primitive = (T) Long.valueOf(value);
			}
		} catch(Exception e) {
		}
		return primitive;
	}

	public static boolean isBlank(String string) {
		// Null and empty count as blank; the scan stops at the first non-whitespace char.
		if(isNotEmpty(string)) {
			for(int i = string.length() - 1; i >= 0; i--) {
				if(!Character.isWhitespace(string.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isNotBlank(String string) {
		if(isNotEmpty(string)) {
			for(int i = string.length() - 1; i >= 0; i--) {
				if(!Character.isWhitespace(string.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}

	public static boolean isNotEmpty(String string) {
		return string != null && string.length() > 0;
	}

	public static String multiply(String string, int factor) {
		// Zero or negative factors and null or empty input all give an empty string; "ab" with
		// factor 3 gives "ababab".
		String result = "";
		if(string != null && !string.isEmpty()) {
			if(factor == 1) {
				result = string;
			} else if(factor > 1) {
				StringBuilder builder = new StringBuilder(string.length() * factor);
				for(int i = 0; i < factor; i++) {
					builder.append(string);
				}
				result = builder.toString();
			}
		}
		return result;
	}

	public static boolean lastLineMatches(StringBuilder str, Pattern pattern) {
		// Takes whichever of \n or \r comes last, so "a\r\nb" gives the last line "b"; with no
		// break the whole text is tested.
		int index = Math.max(str.lastIndexOf("\n"), str.lastIndexOf("\r"));
		CharSequence lastLine = (index != -1 ? str.substring(index + 1) : str);
		return pattern.matcher(lastLine).matches();
	}

	public static boolean lastLineMatches(String str, Pattern pattern) {
		int index = Math.max(str.lastIndexOf("\n"), str.lastIndexOf("\r"));
		CharSequence lastLine = (index != -1 ? str.substring(index + 1) : str);
		return pattern.matcher(lastLine).matches();
	}

	public static String toAscii(int[] chars, int offset, char placeholder) {
		StringBuilder builder = new StringBuilder(chars.length - offset);
		for(int i = offset; i < chars.length; i++) {
			// Control chars become the placeholder; other ints are cast to char, keeping only
			// their low 16 bits.
			builder.append(Character.isISOControl(chars[i]) ? placeholder : (char) chars[i]);
		}
		return builder.toString();
	}

	public static String null2Empty(Object o) {
		return o == null ? "" : o.toString();
	}
}
