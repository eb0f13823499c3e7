// Replaces the shared framework's client sync; no client polls here, so nothing is kept.
package com.calvodex.me.clientSync;

public class ClientSyncManager
{
	public static void createStore(int storeId, int size)
	{
	}

	/** The user id is who changed the data under its key in the store. */
	public static void update(String userId, Integer storeId, Object key, Object data)
	{
	}
}
