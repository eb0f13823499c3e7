// Replaces the community client's utility: keeps the community widget's texts on the session.
package com.zoho.za.communityclient.util;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import javax.servlet.http.HttpSession;

public class CommunityUtil
{
	public static void initCommunityResourceBundle(ADSResourceBundle bundle, HttpSession session)
	{
		session.setAttribute("communityResourceBundle", bundle);	// No I18N
	}
}
