package edu.welsaro.sirius.util;

import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * Formats a number with the given count of decimals, always with a decimal point.
	 * Example: getFormattedNumber(1.23456, 4) gives "1.2346".
	 */
	public static String getFormattedNumber(double value, int decimals){
		return String.format(Locale.ROOT, "%." + decimals + "f", value);
	}
}
