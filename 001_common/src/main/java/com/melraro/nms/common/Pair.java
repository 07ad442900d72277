/*
 * A pair of two values, created only through of, with null-safe equality of both components and a
 * hash code computed once.
 */
package com.melraro.nms.common;

import java.io.Serializable;

/**
 * <p>
 * A pair of elements.
 * </p>
 * 
 * @param <TypeA> type of the first element
 * @param <TypeB> type of the second element 
 * 
 */
public class Pair<TypeA, TypeB> implements Serializable {

	private TypeA objectA;

	private TypeB objectB;

	private int hashCode;

	private Pair(TypeA objectA, TypeB objectB) {
		this.objectA = objectA;
		this.objectB = objectB;

		// The hash is cached here, so it reflects the components' state at construction.
		int hashCodeA = (objectA == null) ? 0 : objectA.hashCode();
		int hashCodeB = (objectB == null) ? 0 : objectB.hashCode();

		// XOR of both component hashes, with null counting as 0; swapped pairs share a hash, and
		// two equal values hash to 0, e.g. Pair.of("x", "x").
		this.hashCode = hashCodeA ^ hashCodeB;
	}

	public static <TypeA, TypeB> Pair<TypeA, TypeB> of(TypeA objectA, TypeB objectB) {
		return new Pair<TypeA, TypeB>(objectA, objectB);
	}

	public TypeA getObjectA() {
		return objectA;
	}

	public TypeB getObjectB() {
		return objectB;
	}

	@Override
	public boolean equals(Object object) {

		boolean isEqual = (object == this);

		if (!isEqual) {
			if (object instanceof Pair) {
				Pair pair = (Pair) object;
				// Each component is compared with the other pair's equals, and null matches only
				// null; type parameters are not checked, so pairs declared with different generic
				// types are equal when their values are.
				boolean isAEqual = (pair.getObjectA() == null) ? this.getObjectA() == null : pair.getObjectA().equals(
						this.getObjectA());
				boolean isBEqual = (pair.getObjectB() == null) ? this.getObjectB() == null : pair.getObjectB().equals(
						this.getObjectB());
				isEqual = isAEqual && isBEqual;
			}
		}

		return isEqual;

	}

	@Override
	public int hashCode() {
		return this.hashCode;
	}

	@Override
	public String toString() {
		// e.g. Pair.of(1, null) prints Pair<1,null>.
		return "Pair<" + objectA + "," + objectB + ">";
	}

}
