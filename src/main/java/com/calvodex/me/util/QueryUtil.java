package com.calvodex.me.util;

public class QueryUtil
{
	/**
	 * Escapes the pattern characters of a search text (backslash, % and _), so that a "contains"
	 * criteria matches the text literally.
	 */
	public static String mickeyCriteriaEscape(String value)
	{
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
}
