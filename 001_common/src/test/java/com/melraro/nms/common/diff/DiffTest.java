/*
 * Compares arrays of configuration lines with Diff and checks the Difference entries it returns,
 * by how many there are and by the index where each one's added lines start in the second array.
 * Difference.NONE stands for a difference that adds no lines. A second test checks that
 * Difference.EXCEPTIONPATTERNS match lines that carry changing timestamps or clock values, and not
 * ordinary lines.
 */
package com.melraro.nms.common.diff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

public class DiffTest {

	@Test
	public void findsChangedInsertedAndRemovedLines() {
		String[] a = { "hostname r1", "interface e0", " ip address 127.0.0.1", "end" };
		// Equal content in a separate array gives no differences.
		assertTrue(new Diff(a, a.clone()).diff().isEmpty());

		String[] b = { "hostname r1", "interface e0", " ip address 127.0.0.2", "end" };
		List<Difference> changed = new Diff(a, b).diff();
		assertEquals(1, changed.size());
		// Only the ip address line, at index 2, differs, so a single change is reported starting
		// there.
		assertEquals(2, changed.get(0).getAddedStart());

		String[] c = { "hostname r1", "end" };
		List<Difference> removed = new Diff(a, c).diff();
		assertEquals(1, removed.size());
		// Dropping the two middle lines gives one difference, and nothing in c replaces them, so
		// it has no added start.
		assertEquals(Difference.NONE, removed.get(0).getAddedStart());

		// From c = {hostname r1, end}: "new" is added at 0 before the first kept line, "x" at 2
		// between the kept lines, and "y" at 4 after end, which makes three separate differences.
		List<Difference> added = new Diff(c, new String[] { "new", "hostname r1", "x", "end", "y" }).diff();
		assertEquals(3, added.size());
		assertEquals(0, added.get(0).getAddedStart());
		assertEquals(2, added.get(1).getAddedStart());
		assertEquals(4, added.get(2).getAddedStart());
	}

	@Test
	public void exceptionPatternsMatchTimestampLines() {
		assertTrue(matches("! Last configuration change at 10:00:00 UTC Mon Mar 1 2021 by admin"));
		assertTrue(matches("ntp clock-period 17179861"));
		assertTrue(!matches("hostname r1"));
	}

	/**
	 * Matcher.matches needs the whole line to match, not a part of it, and any one pattern is
	 * enough.
	 */
	private static boolean matches(String line) {
		for (Pattern pattern : Difference.EXCEPTIONPATTERNS) {
			if (pattern.matcher(line).matches()) {
				return true;
			}
		}
		return false;
	}
}
