package com.calvodex.rmp.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * The product's loggers, one per module.
 */
public class LogWriter
{
	/**
	 * java.util.logging keeps one logger per name across the process, so any code asking for
	 * "general" shares this logger and its handlers.
	 */
	public static final Logger general = Logger.getLogger("general");	// No I18N
	public static final Logger backup = Logger.getLogger("backup");	// No I18N
	public static final Logger azure = Logger.getLogger("azure");	// No I18N
	public static final Logger office365 = Logger.getLogger("office365");	// No I18N
	public static final Logger elasticsearch = Logger.getLogger("elasticsearch");	// No I18N
	public static final Logger dashboard = Logger.getLogger("dashboard");	// No I18N
	public static final Logger recovery = Logger.getLogger("recovery");	// No I18N
	public static final Logger sharepoint = Logger.getLogger("sharepoint");	// No I18N
	public static final Logger bmr = Logger.getLogger("bmr");	// No I18N

	/**
	 * The full trace, causes included, as text for one log line; the message-only severe(String)
	 * calls would otherwise drop it.
	 */
	public static String getStackTrace(Throwable throwable)
	{
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
