/*
 * Wraps a java.util.logging Logger, giving Google Workspace code info and error logging.
 */
package com.calvodex.rmp.gsuite.util;

import com.calvodex.rmp.common.LogWriter;

import java.util.logging.Logger;

/**
 * The Google Workspace module's logger.
 */
public class GLogger
{
	private final Logger logger;

	public GLogger(Logger logger)
	{
		this.logger = logger;
	}

	public void logInfo(String message)
	{
		logger.info(message);
	}

	public void logExceptionStackTrace(Exception e)
	{
		// Exceptions log at SEVERE, with the full stack trace as text.
		logger.severe(LogWriter.getStackTrace(e));
	}
}
