// Replaces the shared framework's client utility: HTML escaping.
package com.calvodex.me.util;

import org.apache.commons.lang3.StringEscapeUtils;

public class ClientUtil
{
	public static String htmlEscape(String text)
	{
		return StringEscapeUtils.escapeHtml4(text);
	}
}
