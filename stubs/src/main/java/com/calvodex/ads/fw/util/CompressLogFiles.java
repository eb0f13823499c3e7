// Replaces the shared framework's log compression: zips the logs folder.
package com.calvodex.ads.fw.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressLogFiles
{
	/** Zips the files under homeDir/logs into a new zip of zipDir and returns its name, or null when that fails. */
	public static String compress(String homeDir, String zipDir)
	{
		Path logs = Paths.get(homeDir, "logs");	// No I18N
		String name = "Logs_" + System.currentTimeMillis() + ".zip";	// No I18N
		try (Stream<Path> files = Files.walk(logs))
		{
			Files.createDirectories(Paths.get(zipDir));
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(zipDir, name))))
			{
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
				{
					zip.putNextEntry(new ZipEntry(logs.relativize(file).toString().replace(File.separatorChar, '/')));
					Files.copy(file, zip);
					zip.closeEntry();
				}
			}
			return name;
		}
		catch (IOException e)
		{
			Logger.getLogger("ADSLogger").log(Level.INFO, "Cannot zip " + logs, e);	// No I18N
			return null;
		}
	}
}
