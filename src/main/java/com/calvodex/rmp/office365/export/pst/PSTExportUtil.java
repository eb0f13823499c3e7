package com.calvodex.rmp.office365.export.pst;

import com.calvodex.rmp.common.LogWriter;

import java.io.File;

public class PSTExportUtil
{
	/** Applies the mail library's licence file (server.home/lib/Aspose.Email.lic) when the library is on the class path. */
	public static void updateAsposeLicense() throws Exception
	{
		Class<?> license;
		try
		{
			// Looked up by name, so this class loads and runs without the mail library present.
			license = Class.forName("com.aspose.email.License");	// No I18N
		}
		catch (ClassNotFoundException e)
		{
			LogWriter.office365.info("The mail library is not on the class path: no licence applied");	// No I18N
			return;
		}
		String file = System.getProperty("server.home") + File.separator + "lib" + File.separator + "Aspose.Email.lic";	// No I18N
		// An exception thrown by setLicense reaches the caller wrapped in an
		// InvocationTargetException.
		license.getMethod("setLicense", String.class).invoke(license.getDeclaredConstructor().newInstance(), file);	// No I18N
	}
}
