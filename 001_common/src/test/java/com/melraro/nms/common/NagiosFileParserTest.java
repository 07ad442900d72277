/*
 * Checks that NagiosFileParser turns a status stream into a map from host name to service
 * description to key to value.
 */
package com.melraro.nms.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.Test;

public class NagiosFileParserTest {

	private static final String STATUS = "info {\n\tversion=3.2.0\n\t}\n"
			+ "hoststatus {\n\thost_name=127.0.0.1\n\t}\n"
			+ "servicestatus {\n\thost_name=127.0.0.1\n\tservice_description=PING\n\tcurrent_state=0\n\tcheck_command=\n\t}\n"
			+ "servicestatus {\n\thost_name=127.0.0.1\n\tservice_description=DISK\n\tcurrent_state=2\n"
			+ "\tplugin_output=DISK CRITICAL - free space: / 120 MB (2% inode=80%)\n\t}\n"
			+ "servicestatus {\n\thost_name=127.0.0.2\n\tservice_description=PING\n\tcurrent_state=1\n\t}\n";

	@Test
	public void groupsServicesByHost() {
		Map<String, Map<String, Map<String, String>>> hosts = NagiosFileParser
				.parseFile(new ByteArrayInputStream(STATUS.getBytes()));
		assertEquals(2, hosts.size());
		// Both of the host's services are kept, because they are keyed by service_description.
		assertEquals(2, hosts.get("127.0.0.1").size());
		assertEquals("0", hosts.get("127.0.0.1").get("PING").get("current_state"));
		assertEquals("2", hosts.get("127.0.0.1").get("DISK").get("current_state"));
		// A key written with nothing after the equals sign reads back as null, not as an empty
		// string.
		assertNull(hosts.get("127.0.0.1").get("PING").get("check_command"));
		// a value holding "=" is kept whole
		assertEquals("DISK CRITICAL - free space: / 120 MB (2% inode=80%)",
				hosts.get("127.0.0.1").get("DISK").get("plugin_output"));
		assertEquals("1", hosts.get("127.0.0.2").get("PING").get("current_state"));
	}
}
