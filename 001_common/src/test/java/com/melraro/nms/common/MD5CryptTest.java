/*
 * Checks MD5Crypt against fixed hashes and checks that a stored hash verifies only its own
 * password.
 */
package com.melraro.nms.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MD5CryptTest {

	@Test
	public void matchesKnownVectors() {
		assertEquals("$1$abcdefgh$rV6RhG4no19bGJfmub3Ui1", MD5Crypt.crypt("root", "abcdefgh"));
		// Only the salt is read from a full stored form, and its trailing part is ignored.
		assertEquals("$1$saltsalt$kL1Bms5vqNqrS8fEEnfCW1",
				MD5Crypt.crypt("a much longer password than sixteen bytes", "$1$saltsalt$ignored"));
	}

	@Test
	public void storedFormChecksPassword() {
		String stored = MD5Crypt.crypt("root");
		// The generated form is $1$, an 8 character salt, $ and a 22 character hash.
		assertTrue(stored.matches("\\$1\\$[./0-9A-Za-z]{8}\\$[./0-9A-Za-z]{22}"));
		// Passing the stored form as the salt reproduces it exactly for the right password.
		assertEquals(stored, MD5Crypt.crypt("root", stored));
		assertNotEquals(stored, MD5Crypt.crypt("toor", stored));
	}
}
