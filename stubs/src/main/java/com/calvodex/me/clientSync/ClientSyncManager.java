// Replaces the shared framework's client sync; no client polls here, so nothing is kept.
package com.calvodex.me.clientSync;

public class ClientSyncManager
{
	public static void createStore(int storeId, int size)
	{
	}

	public static void update(String userId, Integer storeId, Object key, Object data)
	{
	}
}
