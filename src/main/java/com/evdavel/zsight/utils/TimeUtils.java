/*
 * Formats epoch milliseconds with Android's DateFormat in the default time zone, using one of the
 * pattern constants below.
 */
package com.evdavel.zsight.utils;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

public final class TimeUtils {
    
    public static final String TIME_FORMAT_1 = "[ yyyy-MM-dd kk:mm:ss:SSS ]";
    
    public static final String TIME_FORMAT_2 = "yyyy-MM-dd-kk-mm-ss";
    
    public static final String TIME_FORMAT_3 = "yyyy-MM-dd kk:mm:ss";
    
	public final static String formatTime(String format, long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return format(format, c);
	}
	
	private static final String format(String format, Calendar c) {
		// SSS is replaced by the zero-padded millisecond before formatting, so 7 ms prints as 007.
		return DateFormat.format(format.replace("SSS", String.format(Locale.US, "%03d", c.get(Calendar.MILLISECOND))), c).toString();
	}


}
