package com.calvodex.rmp.constants;

/**
 * The client-sync stores: their id and how many entries each keeps. A domain's store of recent
 * operations has the id RecentOperationInfo.id + the domain id.
 */
public enum DataStoreType
{
	/**
	 * The gap up to 1000 keeps domain stores clear of 1 and 2: domain 5's store is 1005.
	 */
	DomainInfo(1, 100), RunningOperationInfo(2, 100), RecentOperationInfo(1000, 25);

	public final int id;
	public final int defaultSize;

	DataStoreType(int id, int defaultSize)
	{
		this.id = id;
		this.defaultSize = defaultSize;
	}
}
