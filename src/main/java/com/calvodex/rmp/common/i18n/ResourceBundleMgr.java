package com.calvodex.rmp.common.i18n;

import java.util.ResourceBundle;

public class ResourceBundleMgr
{
	private static final ResourceBundleMgr INSTANCE = new ResourceBundleMgr();
	private final RmpResourceBundle bundle = new RmpResourceBundle(ResourceBundle.getBundle("RMPResources"));	// No I18N

	public static ResourceBundleMgr getInstance()
	{
		return INSTANCE;
	}

	public RmpResourceBundle getBundle()
	{
		return bundle;
	}
}
