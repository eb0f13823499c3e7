// Replaces the maker's shared framework utility: the persistence lookup.
package com.calvodex.ads.fw.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

public class CommonUtil
{
	public static Persistence getPersistence(boolean... flags)
	{
		return (Persistence) BeanUtil.lookup("Persistence");
	}
}
