package com.calvodex.rmp.gsuite.util;

import java.util.logging.Logger;

public class GUtil
{
	private static final GLogger LOGGER = new GLogger(Logger.getLogger("gsuite"));	// No I18N

	public static GLogger getLogger()
	{
		return LOGGER;
	}
}
