/*
 * Stand-in for the com.lamfire library, which no registry here serves. Only the members this
 * project calls.
 */
package com.lamfire.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtils {

	public static String format(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
