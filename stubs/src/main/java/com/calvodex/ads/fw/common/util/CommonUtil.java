// Replaces the shared framework's product parameters (those the integrated modes read).
package com.calvodex.ads.fw.common.util;

import com.adventnet.persistence.PersistenceInitializer;

public class CommonUtil
{
	/** COLD_START: "true" when this start created the database's tables; null for another name. */
	public static String getProductParamValue(String name)
	{
		return "COLD_START".equals(name) ? String.valueOf(PersistenceInitializer.isColdStart()) : null;
	}
}
