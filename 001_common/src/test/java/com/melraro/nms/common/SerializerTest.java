/*
 * Checks that Serializer round-trips a nested map both plainly and gzipped.
 */
package com.melraro.nms.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class SerializerTest {

	@Test
	public void roundTrips() throws Exception {
		HashMap<String, Object> value = new HashMap<String, Object>();
		value.put("list", Arrays.asList(1L, "two"));
		// The comparison uses HashMap equality, so the result must rebuild equal contents.
		assertEquals(value, Serializer.deserialize(Serializer.serialize(value)));
		assertEquals(value, Serializer.gzipDeserialize(Serializer.gzipSerialize(value)));
	}
}
