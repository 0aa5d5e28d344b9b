/*
 * Static value checks; hasValue rejects null, empty and whitespace-only strings.
 */
package zml.lib.utils.common;

/**
 * Common checks on plain values.
 */
public class Utils {

	private Utils() {
	}

	public static boolean hasValue(String value) {
		return value != null && !value.isBlank();
	}

}
