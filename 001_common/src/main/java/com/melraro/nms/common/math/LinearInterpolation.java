/*
 * Evaluates the straight line through (x1, y1) and (x2, y2) at a given x in double arithmetic,
 * with chainable setters; values outside the two points are extrapolated.
 */
package com.melraro.nms.common.math;

/**
 * Function implementation of linear interpolation
 * 
 */
public class LinearInterpolation implements Function<Double,Double> {

	private double x1;
	private double y1;
	private double x2;
	private double y2;

	public LinearInterpolation() {
	}

	public LinearInterpolation(final double x1, final double y1, final double x2,
			final double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	@Override
	public Double apply(final Double x) {
		// Equal x1 and x2 divide by zero, which in double yields Infinity or NaN rather than an
		// exception; a null x fails on unboxing.
		return y1 + ((y2 - y1) * ((x - x1) / (x2 - x1)));
	}

	public double getX1() {
		return x1;
	}

	public LinearInterpolation x1(final double x1) {
		this.x1 = x1;
		return this;
	}

	public double getY1() {
		return y1;
	}

	public LinearInterpolation y1(final double y1) {
		this.y1 = y1;
		return this;
	}

	public double getX2() {
		return x2;
	}

	public LinearInterpolation x2(final double x2) {
		this.x2 = x2;
		return this;
	}

	public double getY2() {
		return y2;
	}

	public LinearInterpolation y2(final double y2) {
		this.y2 = y2;
		return this;
	}

	public static void main(final String[] args) {
		// The line falls by 1 per unit of x from (0, 10), so this prints 9.0, 8.0, 7.0, 6.0.
		final LinearInterpolation li = new LinearInterpolation(0, 10, 5, 5);
		System.out.println(li.apply(1D) + ", " + li.apply(2D) + ", "
				+ li.apply(3D) + ", " + li.apply(4D));
	}
}
