/*
 * Walks a list in consecutive windows of at most step elements, returning views backed by the
 * original list.
 */
package com.melraro.nms.common;

import java.util.List;
import java.util.NoSuchElementException;

public class SublistIterator<T> {

	private int idxA = 0;
	private int idxB = 0;
	private int step;
	private int size;
	private List<T> origin;

	public SublistIterator(int step, List<T> origin) {
		this.step = step;
		this.origin = origin;
		this.size = origin.size();
	}

	public double getProgress() {
		return (double) idxA / size;
	}

	public boolean hasNext() {
		return idxB < size;
	}

	public List<T> nextSublist() {
		if(hasNext()) {
			// The last window is cut at size: 10 elements with step 4 give ranges 0-4, 4-8 and
			// 8-10.
			idxB = Math.min(idxA + step, size);
			List<T> subList = origin.subList(idxA, idxB);
			idxA = idxB;
			return subList;
		}
		throw new NoSuchElementException();
	}
}
