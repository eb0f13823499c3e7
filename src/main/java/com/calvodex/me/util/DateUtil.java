package com.calvodex.me.util;

import java.util.Date;

/**
 * Times as the tables store them: milliseconds since 1970.
 */
public class DateUtil
{
	public static Date timestampToDate(String timestamp)
	{
		return new Date(Long.parseLong(timestamp));
	}

	public static long DateToTimestamp(Date date)
	{
		return date.getTime();
	}
}
