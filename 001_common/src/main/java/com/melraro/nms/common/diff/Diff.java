package com.melraro.nms.common.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Line diff of two arrays by their longest common subsequence (Hirschberg's linear-space method).
 * Elements are compared with equals.
 */
public class Diff {

	private final int[] a;
	private final int[] b;

	public Diff(Object[] a, Object[] b) {
		// Equal elements get the same id, so the comparisons below are on ints
		Map<Object, Integer> ids = new HashMap<Object, Integer>();
		this.a = toIds(a, ids);
		this.b = toIds(b, ids);
	}

	/**
	 * Returns the differences in order; an empty list when both arrays hold equal elements.
	 */
	public List<Difference> diff() {
		// matched[i] is the index in b matched with a[i], or -1
		int[] matched = new int[a.length];
		Arrays.fill(matched, -1);
		int start = 0;
		int aEnd = a.length;
		int bEnd = b.length;
		// The common prefix and suffix are matched directly so the quadratic search only runs on
		// the part in between.
		while (start < aEnd && start < bEnd && a[start] == b[start]) {
			matched[start] = start;
			start++;
		}
		// Stops at start so the suffix never overlaps the prefix already matched.
		while (aEnd > start && bEnd > start && a[aEnd - 1] == b[bEnd - 1]) {
			aEnd--;
			bEnd--;
			matched[aEnd] = bEnd;
		}
		lcs(start, aEnd, start, bEnd, matched);

		List<Difference> differences = new ArrayList<Difference>();
		int i = 0;
		int j = 0;
		// Each gap before the next matched pair becomes one Difference. Example: a = [x, y], b =
		// [x, z] gives matched = [0, -1] and one Difference(1, 1, 1, 1).
		while (i < a.length || j < b.length) {
			int nextI = i;
			while (nextI < a.length && matched[nextI] == -1) {
				nextI++;
			}
			// Past the last match, b.length flushes the remaining lines of b as added.
			int nextJ = nextI < a.length ? matched[nextI] : b.length;
			if (nextI > i || nextJ > j) {
				differences.add(new Difference(nextI > i ? i : Difference.NONE, nextI > i ? nextI - 1 : Difference.NONE,
						nextJ > j ? j : Difference.NONE, nextJ > j ? nextJ - 1 : Difference.NONE));
			}
			i = nextI + 1;
			j = nextJ + 1;
		}
		return differences;
	}

	private void lcs(int aLo, int aHi, int bLo, int bHi, int[] matched) {
		if (aLo >= aHi || bLo >= bHi) {
			return;
		}
		// With one element of a left, it matches the first equal element of b, if any.
		if (aHi - aLo == 1) {
			for (int j = bLo; j < bHi; j++) {
				if (a[aLo] == b[j]) {
					matched[aLo] = j;
					return;
				}
			}
			return;
		}
		// The split k where forward + backward is largest is where a longest common subsequence
		// crosses aMid. Ties go to the smallest k, since only a strictly larger length replaces
		// it.
		int aMid = (aLo + aHi) / 2;
		int[] forward = forwardLengths(aLo, aMid, bLo, bHi);
		int[] backward = backwardLengths(aMid, aHi, bLo, bHi);
		int split = 0;
		int best = -1;
		for (int k = 0; k <= bHi - bLo; k++) {
			int length = forward[k] + backward[k];
			if (length > best) {
				best = length;
				split = k;
			}
		}
		lcs(aLo, aMid, bLo, bLo + split, matched);
		lcs(aMid, aHi, bLo + split, bHi, matched);
	}

	/**
	 * LCS lengths of a[aLo, aHi) with each prefix b[bLo, bLo + k).
	 */
	private int[] forwardLengths(int aLo, int aHi, int bLo, int bHi) {
		int n = bHi - bLo;
		// Only two rows are kept, so memory grows with the length of b, not a times b.
		int[] current = new int[n + 1];
		int[] previous = new int[n + 1];
		for (int i = aLo; i < aHi; i++) {
			int[] swap = previous;
			previous = current;
			current = swap;
			current[0] = 0;
			for (int k = 1; k <= n; k++) {
				current[k] = a[i] == b[bLo + k - 1] ? previous[k - 1] + 1 : Math.max(previous[k], current[k - 1]);
			}
		}
		return current;
	}

	/**
	 * LCS lengths of a[aLo, aHi) with each suffix b[bLo + k, bHi).
	 */
	private int[] backwardLengths(int aLo, int aHi, int bLo, int bHi) {
		int n = bHi - bLo;
		int[] current = new int[n + 1];
		int[] previous = new int[n + 1];
		for (int i = aHi - 1; i >= aLo; i--) {
			int[] swap = previous;
			previous = current;
			current = swap;
			current[n] = 0;
			for (int k = n - 1; k >= 0; k--) {
				current[k] = a[i] == b[bLo + k] ? previous[k + 1] + 1 : Math.max(previous[k], current[k + 1]);
			}
		}
		return current;
	}

	private static int[] toIds(Object[] elements, Map<Object, Integer> ids) {
		int[] result = new int[elements.length];
		for (int i = 0; i < elements.length; i++) {
			Integer id = ids.get(elements[i]);
			if (id == null) {
				// Ids run 0, 1, 2, … in order of first appearance. The map is shared by both
				// arrays, so equal elements of a and b get the same id; null elements get an id
				// too.
				id = ids.size();
				ids.put(elements[i], id);
			}
			result[i] = id;
		}
		return result;
	}
}
