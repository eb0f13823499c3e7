package com.calvodex.rmp.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil
{
	/** Deletes the file; false when it is not there or cannot be deleted. */
	public static boolean deleteFile(String path)
	{
		// Also false for a directory that still holds files.
		return new File(path).delete();
	}

	/** Copies the input to the output, then closes both. */
	public static void copyAndCloseStreams(InputStream in, OutputStream out) throws IOException
	{
		// Both are closed, out first and then in, even when the copy throws.
		try (in; out)
		{
			in.transferTo(out);
		}
	}
}
