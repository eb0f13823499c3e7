// Replaces the shared framework's security advisory: the build information in conf/secalt.properties.
package com.calvodex.ads.fw.onpremise.securityhardening;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SecurityAdvisoryHandler
{
	/** Copies the build properties of conf/product.conf into conf/secalt.properties. */
	public static void updateBuildInfo() throws IOException
	{
		File conf = new File(System.getProperty("server.home", "."), "conf");
		File secalt = new File(conf, "secalt.properties");
		Properties properties = new Properties();
		try (InputStream secaltIn = new FileInputStream(secalt); InputStream productIn = new FileInputStream(new File(conf, "product.conf")))
		{
			properties.load(secaltIn);
			properties.load(productIn);
		}
		try (OutputStream out = new FileOutputStream(secalt))
		{
			properties.store(out, null);
		}
	}
}
