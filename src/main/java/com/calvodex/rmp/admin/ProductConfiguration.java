package com.calvodex.rmp.admin;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;

import org.json.JSONObject;

public class ProductConfiguration
{
	/** Loads the Visual C++ runtime of the native parts, bin/msvcr120.dll under server.home; where it is absent the log says so. */
	public static void loadMsvcrDll()
	{
		// Without server.home, the path is resolved from the working directory.
		File dll = new File(System.getProperty("server.home", "."), "bin" + File.separator + "msvcr120.dll");	// No I18N
		try
		{
			// System.load needs an absolute path, hence getAbsolutePath.
			System.load(dll.getAbsolutePath());
		}
		catch (UnsatisfiedLinkError e)
		{
			LogWriter.general.warning("The Visual C++ runtime is absent or cannot load here: " + e.getMessage());	// No I18N
		}
	}

	/** Sets the HTTP and HTTPS proxy from the settings {"HOST", "PORT"}, or, given null, from SystemParams PROXY_SETTINGS. */
	public static void setProxySystemProperties(JSONObject proxySettings)
	{
		if (proxySettings == null)
		{
			String stored = GeneralUtil.getSystemParamsValue("PROXY_SETTINGS");	// No I18N
			proxySettings = stored == null ? new JSONObject() : new JSONObject(stored);
		}
		for (String scheme : new String[] { "http", "https" })	// No I18N
		{
			// Without a HOST, nothing is set, and any proxy properties already set stay in force.
			if (proxySettings.has("HOST"))
			{
				System.setProperty(scheme + ".proxyHost", proxySettings.getString("HOST"));	// No I18N
				System.setProperty(scheme + ".proxyPort", String.valueOf(proxySettings.get("PORT")));	// No I18N
			}
		}
		LogWriter.general.info("Proxy: " + (proxySettings.has("HOST") ? proxySettings.get("HOST") + ":" + proxySettings.get("PORT") : "none"));	// No I18N
	}
}
