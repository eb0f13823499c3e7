// Replaces the shared framework's query utility: a search text's \, % and _ escaped, so a "contains" criteria matches it literally.
package com.calvodex.me.util;

public class QueryUtil
{
	public static String mickeyCriteriaEscape(String value)
	{
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
}
