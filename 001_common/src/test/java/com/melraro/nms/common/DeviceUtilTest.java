/*
 * Checks that DeviceUtil resolves a device OID to a property value, trying the exact OID, then a
 * shared prefix, then a default.
 */
package com.melraro.nms.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeviceUtilTest {

	private static final String SNMP = "com.melraro.nms.server.drivers.snmp.";

	@Test
	public void looksUpExactThenBrandThenDefault() {
		assertEquals(SNMP + "CiscoFirewallDriver", DeviceUtil.getProperty("1.3.6.1.4.1.9.1.669"));
		assertEquals(SNMP + "CiscoDriver", DeviceUtil.getProperty("1.3.6.1.4.1.9.1.5"));
		assertEquals(SNMP + "GenericDriver", DeviceUtil.getProperty("1.3.6.1.4.1.99999.1"));
		assertEquals(SNMP + "TelecontrollerDriver", DeviceUtil.getProperty("1.3.6.1.4.1.0" + ".1.1.400"));
		// The key "0" resolves to the ping-only stats retriever.
		assertEquals("com.melraro.nms.server.stats.PingOnlyStatsRetriever",
				DeviceUtil.getProperty("0", DeviceUtil.STATS_RETRIEVER));
		// An OID with no STATS_TYPES entry of its own gets the same value as the default key.
		assertEquals(DeviceUtil.getProperty("0", DeviceUtil.STATS_TYPES),
				DeviceUtil.getProperty("1.3.6.1.4.1.9.1.5", DeviceUtil.STATS_TYPES));
	}
}
