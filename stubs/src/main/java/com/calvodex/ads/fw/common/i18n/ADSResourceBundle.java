// Replaces the shared framework's resource bundle: the product's texts in one language.
package com.calvodex.ads.fw.common.i18n;

import com.calvodex.rmp.common.i18n.RmpResourceBundle;

import java.util.ResourceBundle;

public class ADSResourceBundle extends RmpResourceBundle
{
	public ADSResourceBundle(ResourceBundle bundle)
	{
		super(bundle);
	}
}
