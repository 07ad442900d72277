package com.melraro.nms.common;

/**
 * Holds a string kept in obfuscated form. No decoder is part of this class: toString() gives the
 * hexadecimal form of the held values, which is stable and distinct for distinct values, but is
 * not the plain text.
 */
public class ObfuscatedString {

	private final long[] obfuscated;

	public ObfuscatedString(long[] obfuscated) {
		// Cloned so later changes to the caller's array don't reach this instance.
		this.obfuscated = obfuscated.clone();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("obfuscated:");
		for (int i = 0; i < obfuscated.length; i++) {
			if (i > 0) {
				builder.append('-');
			}
			// Negative values print as 16 hex digits of two's complement; -1 gives
			// ffffffffffffffff.
			builder.append(Long.toHexString(obfuscated[i]));
		}
		return builder.toString();
	}
}
