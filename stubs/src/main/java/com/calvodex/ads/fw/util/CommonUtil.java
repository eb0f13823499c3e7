// Replaces the maker's shared framework utility: the persistence lookup and closing quietly.
package com.calvodex.ads.fw.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

import java.io.Closeable;

public class CommonUtil
{
	public static Persistence getPersistence(boolean... flags)
	{
		return (Persistence) BeanUtil.lookup("Persistence");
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
