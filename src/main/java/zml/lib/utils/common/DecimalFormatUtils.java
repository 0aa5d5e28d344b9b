/*
 * Every public method goes through one private round. That method converts the double with
 * BigDecimal.valueOf, so the decimal form of the double is rounded rather than its binary value:
 * 2.675 becomes 2.68 at two decimals.
 */
package zml.lib.utils.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds values half-up to a fixed number of decimals. NaN and infinities pass through unchanged.
 */
public class DecimalFormatUtils {

	private DecimalFormatUtils() {
	}

	public static double twoDecimalFormat(double value) {
		return round(value, 2);
	}

	public static double threeDecimalFormat(double value) {
		return round(value, 3);
	}

	public static double fourDecimalFormat(double value) {
		return round(value, 4);
	}

	/**
	 * Returns a new array of the same length; an empty input gives an empty result.
	 */
	public static double[] fourDecimalFormat(double[] values) {
		double[] rounded = new double[values.length];
		for (int eachIndex = 0; eachIndex < values.length; eachIndex++) {
			rounded[eachIndex] = round(values[eachIndex], 4);
		}
		return rounded;
	}

	private static double round(double value, int decimals) {
		// Skipped because BigDecimal.valueOf cannot represent NaN or an infinity and would throw.
		if (!Double.isFinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

}
