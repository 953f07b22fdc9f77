/*
 * Does decimal arithmetic and rounding on doubles by way of BigDecimal, each result going back to
 * a double or fixed-scale text.
 */
package com.fenredor.core.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数字计算工具类<br>
 * Sums and products go through BigDecimal built from the decimal text of each double, so money and
 * quantities add up exactly (0.1 + 0.2 gives 0.3).
 */
public class NumberUtils {

	/**
	 * 加法
	 */
	public static double add(double v1, double v2) {
		// BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than
		// its binary approximation.
		return BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)).doubleValue();
	}

	/**
	 * 减法
	 */
	public static double subtract(double v1, double v2) {
		return BigDecimal.valueOf(v1).subtract(BigDecimal.valueOf(v2)).doubleValue();
	}

	/**
	 * 乘法
	 */
	public static double multiply(double v1, double v2) {
		// For example, 12.35 times 3 gives 37.05, where plain double multiplication gives
		// 37.050000000000004.
		return BigDecimal.valueOf(v1).multiply(BigDecimal.valueOf(v2)).doubleValue();
	}

	/**
	 * 格式化为固定小数位(四舍五入)<br>
	 * 
	 * @param value 数值
	 * @param scale 小数位数，如 2 时 3.5 显示为 3.50
	 */
	public static String format(double value, int scale) {
		// Because valueOf reads the decimal text, 2.345 with scale 2 rounds up to "2.35";
		// toPlainString never uses exponent notation.
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}
}
