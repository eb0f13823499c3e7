package com.calvodex.rmp.common.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The product's texts; a missing key reads as the key itself.
 */
public class RmpResourceBundle
{
	private final ResourceBundle bundle;

	public RmpResourceBundle(ResourceBundle bundle)
	{
		this.bundle = bundle;
	}

	public String getString(String key)
	{
		try
		{
			return bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing text shows its key instead of failing the page that asked for it.
			return key;
		}
	}
}
