package com.calvodex.rmp.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil
{
	private static final String DATE_FORMAT = "MMM dd, yyyy hh:mm a";	// No I18N

	/** Formats a time in milliseconds for display. */
	public static String formatDate(Long timeInMillis)
	{
		// A new formatter each call, as SimpleDateFormat is not thread-safe; the JVM's default
		// zone and locale apply.
		return new SimpleDateFormat(DATE_FORMAT).format(new Date(timeInMillis));
	}
}
