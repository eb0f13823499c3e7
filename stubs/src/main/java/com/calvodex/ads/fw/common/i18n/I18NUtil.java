// Replaces the shared framework's i18n utility: the server's default locale.
package com.calvodex.ads.fw.common.i18n;

import java.util.Locale;

public class I18NUtil
{
	public static Locale getDefaultLocale()
	{
		return Locale.getDefault();
	}
}
