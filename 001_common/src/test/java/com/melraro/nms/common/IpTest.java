/*
 * Checks ping against the loopback address and the conversion of address text to bytes and to
 * dotted form.
 */
package com.melraro.nms.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IpTest {

	@Test
	public void loopbackAnswersPing() throws Exception {
		assertTrue(Ip.getPingRtt("127.0.0.1", 2000) >= 0);
		assertTrue(Ip.isReachable("127.0.0.1", 2000));
		assertTrue(Ip.ping("127.0.0.1", 5000, 1000));
	}

	@Test
	public void convertsAddresses() {
		assertArrayEquals(new byte[] { 127, 0, 0, 1 }, Ip.getOctets("127.0.0.1"));
		// Only the given octets are returned, and 200 becomes -56 as a signed byte.
		assertArrayEquals(new byte[] { 10, -56 }, Ip.getOctets("10.200"));
		// Hex groups are turned into decimal octets, and single-digit groups are accepted.
		assertEquals("192.168.0.255", Ip.fromHexToDecimal("c0:a8:0:ff"));
	}
}
