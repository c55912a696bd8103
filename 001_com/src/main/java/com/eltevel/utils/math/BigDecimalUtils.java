/*
 * Integer ratios as two-decimal, half-up BigDecimal values, with a zero denominator giving zero.
 */
package com.eltevel.utils.math;

import java.math.BigDecimal;

/**
 * 数值计算, 总数为0时结果为0
 */
public class BigDecimalUtils {

	/**
	 * 百分比, 如 12.34%
	 */
	public static String percent(int part, int total) {
		if (total == 0) {
			return "0%";
		}
		// Scaling by 100 happens before dividing, so percent(1, 3) is 100 / 3 = 33.33 and gives
		// "33.33%".
		return new BigDecimal(part).multiply(new BigDecimal(100)).divide(new BigDecimal(total), 2, BigDecimal.ROUND_HALF_UP) + "%";
	}

	public static BigDecimal divide(int dividend, int divisor) {
		if (divisor == 0) {
			return BigDecimal.ZERO;
		}
		// Example: divide(2, 3) gives 0.67.
		return new BigDecimal(dividend).divide(new BigDecimal(divisor), 2, BigDecimal.ROUND_HALF_UP);
	}
}
