/*
 * Evaluates the straight line through (x1, y1) and (x2, y2) at a given x using BigDecimal, with
 * chainable setters for the four values; apply also extrapolates outside the two points.
 */
package com.melraro.nms.common.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Function implementation of linear interpolation that uses BigDecimal
 * 
 */
public class BigLinearInterpolation implements Function<BigDecimal,BigDecimal> {

	private BigDecimal x1;
	private BigDecimal y1;
	private BigDecimal x2;
	private BigDecimal y2;

	/**
	 * The fields stay null until all four are set, and until then apply throws
	 * NullPointerException.
	 */
	public BigLinearInterpolation() {
	}
	
	public BigLinearInterpolation(BigDecimal x1, BigDecimal y1, BigDecimal x2, BigDecimal y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	@Override
	public BigDecimal apply(final BigDecimal x) {
		// Dividing to scale 10 with HALF_UP avoids the exception BigDecimal throws for
		// non-terminating quotients such as 1/3; x2 equal to x1 still throws ArithmeticException.
		return y1.add((y2.subtract(y1)).multiply((x.subtract(x1).divide(x2.subtract(x1), 10, RoundingMode.HALF_UP))));
	}

	public BigDecimal getX1() {
		return x1;
	}

	public BigLinearInterpolation x1(BigDecimal x1) {
		this.x1 = x1;
		return this;
	}

	public BigDecimal getY1() {
		return y1;
	}

	public BigLinearInterpolation y1(BigDecimal y1) {
		this.y1 = y1;
		return this;
	}

	public BigDecimal getX2() {
		return x2;
	}

	public BigLinearInterpolation x2(BigDecimal x2) {
		this.x2 = x2;
		return this;
	}

	public BigDecimal getY2() {
		return y2;
	}

	public BigLinearInterpolation y2(BigDecimal y2) {
		this.y2 = y2;
		return this;
	}
	
	public static void main(String[] args) {
		final BigLinearInterpolation function = new BigLinearInterpolation().x1(new BigDecimal(1)).y1(new BigDecimal(1)).
				x2(new BigDecimal(10)).y2(new BigDecimal(10));
		// For x=7 the fraction is 0.6666666667, giving 7.0000000003; rounding to one digit gives
		// 7, and the remainder by 5 is 2.
		System.out.println(function.apply(new BigDecimal(7)).round(new MathContext(1)).toBigInteger().remainder(BigInteger.valueOf(5)));
	}
}
