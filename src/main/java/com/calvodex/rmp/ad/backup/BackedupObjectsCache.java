package com.calvodex.rmp.ad.backup;

/**
 * The cache of backed-up objects, made once at start.
 */
public class BackedupObjectsCache
{
	/**
	 * Built when the class loads, so every caller of getInstance shares this one object.
	 */
	private static final BackedupObjectsCache INSTANCE = new BackedupObjectsCache();

	public static BackedupObjectsCache getInstance()
	{
		return INSTANCE;
	}
}
