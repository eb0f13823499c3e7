package com.calvodex.me.util;

import org.apache.commons.lang3.StringEscapeUtils;

public class ClientUtil
{
	/** The text with the characters HTML gives a meaning to written as entities. */
	public static String htmlEscape(String text)
	{
		return StringEscapeUtils.escapeHtml4(text);
	}
}
