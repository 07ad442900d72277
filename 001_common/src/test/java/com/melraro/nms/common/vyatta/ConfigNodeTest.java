/*
 * Parses brace-delimited configuration text into a ConfigNode tree and reads it back. get and list
 * read children, and jump follows a path of child keys and gives null where a step is missing.
 * sget and sjump give the shared empty node instead of null, so chained calls on a missing path
 * still return a node with no children.
 */
package com.melraro.nms.common.vyatta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ConfigNodeTest {

	/**
	 * Two top-level blocks: interfaces holds two ethernet blocks and one loopback block, and
	 * system holds one value line.
	 */
	private static final String CONFIG = "interfaces {\n"
			+ "    ethernet eth0 {\n        address 127.0.0.1/8\n        description \"lan side\"\n    }\n"
			+ "    ethernet eth1 {\n        address 127.0.0.2/8\n    }\n"
			+ "    loopback lo {\n    }\n"
			+ "}\n"
			+ "system {\n    host-name router\n}\n";

	@Test
	public void parsesNestedBlocks() {
		ConfigNode root = ConfigNode.parse(CONFIG);
		assertEquals(2, root.list().size());
		// list with a name keeps only the children under that name, here eth0 and eth1 and not lo.
		assertEquals(2, root.get("interfaces").list("ethernet").size());
		assertEquals("127.0.0.2/8", root.jump("interfaces", "ethernet eth1", "address").getValue());
		// The surrounding quotes are kept in the value.
		assertEquals("\"lan side\"", root.jump("interfaces", "ethernet eth0", "description").getValue());
		assertEquals("lo", root.jump("interfaces", " lo").getValue());
		assertEquals("router", root.jump("system", "host-name").getValue());
	}

	/**
	 * The timeout turns a parser that loops on a final line with no newline into a failed test
	 * instead of a hang.
	 */
	@Test(timeout = 10000)
	public void lastLineWithoutNewlineEndsItsNode() {
		ConfigNode root = ConfigNode.parse("system {\n    host-name router\n}\nservice ssh");
		assertEquals("router", root.jump("system", "host-name").getValue());
		// The trailing "service ssh", with no newline after it, still becomes a node whose value
		// is ssh.
		assertEquals("ssh", root.get("service").getValue());
	}

	@Test
	public void missingPathsGiveNullOrEmptyNode() {
		ConfigNode root = ConfigNode.parse(CONFIG);
		assertNull(root.jump("interfaces", "ethernet eth9"));
		// assertSame requires sjump to return the very instance emtpyNode gives, not a new empty
		// node.
		assertSame(ConfigNode.emtpyNode(), root.sjump("protocols", "bgp"));
		assertEquals(0, root.sget("protocols").sget("bgp").list().size());
	}
}
