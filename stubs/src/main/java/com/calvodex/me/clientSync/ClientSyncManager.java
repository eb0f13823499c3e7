// Replaces the shared framework's client sync: bounded in-memory stores of the data the clients poll.
package com.calvodex.me.clientSync;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientSyncManager
{
	/** Store id to its entries by key, the oldest dropped past the store's size. */
	static final Map<Integer, Map<Object, Object>> STORES = new ConcurrentHashMap<>();

	public static void createStore(int storeId, int size)
	{
		STORES.put(storeId, new LinkedHashMap<Object, Object>()
		{
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest)
			{
				return size() > size;
			}
		});
	}

	/** Puts the data under its key in the store, as the latest entry; the user id is who changed it. */
	public static void update(String userId, Integer storeId, Object key, Object data)
	{
		Map<Object, Object> store = STORES.get(storeId);
		synchronized (store)
		{
			store.remove(key);
			store.put(key, data);
		}
	}
}
