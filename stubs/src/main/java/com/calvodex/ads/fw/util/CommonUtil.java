// Replaces the maker's shared framework utility: the persistence lookup, response texts and cookies.
package com.calvodex.ads.fw.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;

import java.io.Closeable;
import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CommonUtil
{
	public static Persistence getPersistence(boolean... flags)
	{
		return (Persistence) BeanUtil.lookup("Persistence");
	}

	/** Answers the text, or the product's text when it is a key of the product's texts. */
	public static void setResponseText(HttpServletResponse response, String text) throws IOException
	{
		response.setContentType("text/plain;charset=utf-8");	// No I18N
		response.getWriter().print(ResourceBundleMgr.getInstance().getBundle().getString(text));
	}

	public static String getCookie(HttpServletRequest request, String name)
	{
		Cookie[] cookies = request.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++)
		{
			if (cookies[i].getName().equals(name))
			{
				return cookies[i].getValue();
			}
		}
		return null;
	}

	/** Closes it, ignoring a failure to close. */
	public static void closeSilently(Closeable closeable)
	{
		try
		{
			closeable.close();
		}
		catch (Exception e)
		{
			// nothing to do
		}
	}
}
