// Replaces the shared framework's process runner with ProcessBuilder.
package com.calvodex.ads.fw.onpremise.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.logging.Logger;

public class ProcessUtil
{
	private static final Logger LOGGER = Logger.getLogger("general");

	/** Starts the command on the server's output and does not wait; null when it cannot start (a missing program). */
	public static Process execute(boolean redirectErrorStream, String... command)
	{
		try
		{
			return new ProcessBuilder(command).inheritIO().redirectErrorStream(redirectErrorStream).start();
		}
		catch (IOException e)
		{
			LOGGER.severe("Cannot run " + String.join(" ", command) + ": " + e);
			return null;
		}
	}

	/** Runs the command to its end; its output lines (with its errors, given redirectErrorStream). */
	public static List<String> executeAndGetOutput(boolean redirectErrorStream, String... command) throws IOException, InterruptedException
	{
		Process process = new ProcessBuilder(command).redirectErrorStream(redirectErrorStream).start();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
		{
			List<String> lines = reader.lines().toList();
			process.waitFor();
			return lines;
		}
	}
}
