package com.melraro.nms.common;

import java.math.BigInteger;

public class Longs {

	private static final BigInteger TWO_64 = BigInteger.ONE.shiftLeft(64);

	private Longs() {
	}

	/**
	 * Reads the 64 bits of the value as an unsigned number, so negative values become value + 2^64.
	 */
	public static BigInteger unsigned(long value) {
		BigInteger result = BigInteger.valueOf(value);
		// Example: -1 gives 2^64 - 1 = 18446744073709551615.
		return value < 0 ? result.add(TWO_64) : result;
	}
}
