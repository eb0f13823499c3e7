package com.calvodex.rmp.common.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceBundleMgr
{
	private static final ResourceBundleMgr INSTANCE = new ResourceBundleMgr();
	/**
	 * Loaded once, in the default locale, when the class initialises; a missing RMPResources
	 * bundle fails that initialisation.
	 */
	private final RmpResourceBundle bundle = new RmpResourceBundle(ResourceBundle.getBundle("RMPResources"));	// No I18N

	public static ResourceBundleMgr getInstance()
	{
		return INSTANCE;
	}

	public RmpResourceBundle getBundle()
	{
		return bundle;
	}

	/** The texts in the locale, or in the nearest one there are texts for. */
	public RmpResourceBundle getBundle(Locale locale)
	{
		// A new wrapper on each call; ResourceBundle caches the loaded bundle itself.
		return new RmpResourceBundle(ResourceBundle.getBundle("RMPResources", locale));	// No I18N
	}
}
