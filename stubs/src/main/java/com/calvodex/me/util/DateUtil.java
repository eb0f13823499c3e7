// Replaces the shared framework's date utility: UTC times and their text.
package com.calvodex.me.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil
{
	/** The date whose local reading is the UTC time of the instant. */
	public static Date convertToUTC(long timeInMillis)
	{
		return new Date(timeInMillis - TimeZone.getDefault().getOffset(timeInMillis));
	}

	public static String getTimestampFromDate(Date date)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);	// No I18N
	}

	/** A time as the tables store it (milliseconds, as text) as a date. */
	public static Date timestampToDate(String timestamp)
	{
		return new Date(Long.parseLong(timestamp));
	}

	/** A date as the tables store times: milliseconds. */
	public static long DateToTimestamp(Date date)
	{
		return date.getTime();
	}
}
