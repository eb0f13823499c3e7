// Replaces the shared framework's i18n: the product's texts in the request's language.
package com.calvodex.ads.fw.common.i18n;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class I18N
{
	private static final I18N INSTANCE = new I18N();

	public static I18N getInstance()
	{
		return INSTANCE;
	}

	public ADSResourceBundle getBundle(HttpServletRequest request)
	{
		return new ADSResourceBundle(ResourceBundle.getBundle("RMPResources", request.getLocale()));	// No I18N
	}
}
