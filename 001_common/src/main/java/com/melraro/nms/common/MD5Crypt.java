package com.melraro.nms.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * The MD5-crypt password scheme: "$1$" + salt + "$" + 22 characters of hash.
 */
public class MD5Crypt {

	private static final String MAGIC = "$1$";

	private static final String ITOA64 = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	/**
	 * ITOA64 has 64 characters, so each salt character is drawn uniformly from it.
	 */
	private static final Random RANDOM = new SecureRandom();

	private MD5Crypt() {
	}

	/**
	 * Crypts the password with a new random salt of 8 characters.
	 */
	public static String crypt(String password) {
		StringBuilder salt = new StringBuilder(8);
		for (int i = 0; i < 8; i++) {
			salt.append(ITOA64.charAt(RANDOM.nextInt(ITOA64.length())));
		}
		return crypt(password, salt.toString());
	}

	/**
	 * Crypts the password with the given salt. The salt may be a whole crypted password: the "$1$"
	 * prefix is dropped and the salt ends at the next '$' or after 8 characters, so crypting a
	 * password with its stored form gives that form again when the password is right.
	 */
	public static String crypt(String password, String salt) {
		// Stripping the prefix and cutting at '$' lets a stored "$1$salt$hash" be passed as the
		// salt.
		if (salt.startsWith(MAGIC)) {
			salt = salt.substring(MAGIC.length());
		}
		int end = salt.indexOf('$');
		if (end >= 0) {
			salt = salt.substring(0, end);
		}
		// Only 8 salt characters count; longer salts give the same result as their first 8.
		if (salt.length() > 8) {
			salt = salt.substring(0, 8);
		}
		byte[] pw = password.getBytes(StandardCharsets.UTF_8);
		byte[] saltBytes = salt.getBytes(StandardCharsets.UTF_8);

		MessageDigest ctx = md5();
		ctx.update(pw);
		ctx.update(MAGIC.getBytes(StandardCharsets.UTF_8));
		ctx.update(saltBytes);

		// The order of every update below is fixed by the scheme; changing any step changes every
		// hash, and stored passwords stop matching.
		MessageDigest ctx1 = md5();
		ctx1.update(pw);
		ctx1.update(saltBytes);
		ctx1.update(pw);
		byte[] finalState = ctx1.digest();
		// Adds as many bytes of this digest as the password is long, repeating it in steps of 16.
		// A 20-byte password adds 16 bytes, then 4.
		for (int pl = pw.length; pl > 0; pl -= 16) {
			ctx.update(finalState, 0, Math.min(pl, 16));
		}
		// Walks the bits of the password length from low to high: a set bit adds a zero byte, a
		// clear bit the first password byte. Length 5 (101b) adds zero, first byte, zero. An empty
		// password skips the loop, so pw[0] is never read.
		for (int i = pw.length; i != 0; i >>>= 1) {
			if ((i & 1) != 0) {
				ctx.update((byte) 0);
			}
			else {
				ctx.update(pw, 0, 1);
			}
		}
		finalState = ctx.digest();

		// In each of the 1000 rounds, odd rounds start with the password and even ones with the
		// last digest. The salt is left out when i % 3 == 0 and the password when i % 7 == 0.
		for (int i = 0; i < 1000; i++) {
			ctx1 = md5();
			if ((i & 1) != 0) {
				ctx1.update(pw);
			}
			else {
				ctx1.update(finalState);
			}
			if (i % 3 != 0) {
				ctx1.update(saltBytes);
			}
			if (i % 7 != 0) {
				ctx1.update(pw);
			}
			if ((i & 1) != 0) {
				ctx1.update(finalState);
			}
			else {
				ctx1.update(pw);
			}
			finalState = ctx1.digest();
		}

		StringBuilder result = new StringBuilder(MAGIC).append(salt).append('$');
		// Each group packs three digest bytes into 24 bits, written as 4 characters. 5 groups of 4
		// plus 2 characters for byte 11 give the 22 characters of hash.
		to64(result, (b(finalState[0]) << 16) | (b(finalState[6]) << 8) | b(finalState[12]), 4);
		to64(result, (b(finalState[1]) << 16) | (b(finalState[7]) << 8) | b(finalState[13]), 4);
		to64(result, (b(finalState[2]) << 16) | (b(finalState[8]) << 8) | b(finalState[14]), 4);
		to64(result, (b(finalState[3]) << 16) | (b(finalState[9]) << 8) | b(finalState[15]), 4);
		to64(result, (b(finalState[4]) << 16) | (b(finalState[10]) << 8) | b(finalState[5]), 4);
		to64(result, b(finalState[11]), 2);
		return result.toString();
	}

	/**
	 * Masks to 0..255 so a negative byte doesn't spread its sign bits over the shifted value.
	 */
	private static int b(byte value) {
		return value & 0xff;
	}

	/**
	 * Writes the low 6 bits first. Each character encodes one of 64 values.
	 */
	private static void to64(StringBuilder out, int value, int length) {
		for (int i = 0; i < length; i++) {
			out.append(ITOA64.charAt(value & 0x3f));
			value >>>= 6;
		}
	}

	/**
	 * Every Java platform must provide MD5, so the exception is not expected.
	 */
	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
