package com.calvodex.rmp.es;

import com.calvodex.rmp.common.LogWriter;

import org.json.JSONObject;

public class ESIndexer
{
	private static final int ATTEMPTS = 3;

	public static JSONObject refreshIndexWithRetry(String indexName) throws Exception
	{
		return withRetry("POST", "/" + indexName + "/_refresh", null);	// No I18N
	}

	public static JSONObject updateSettingsWithRetry(String indexName, JSONObject settings) throws Exception
	{
		return withRetry("PUT", "/" + indexName + "/_settings", settings);	// No I18N
	}

	/** Sends the request at most ATTEMPTS times, a second apart, until it succeeds; throws the last failure. */
	private static JSONObject withRetry(String method, String endpoint, JSONObject body) throws Exception
	{
		// No exit test: each pass returns, rethrows on the last attempt, or waits and tries again.
		for (int attempt = 1; ; attempt++)
		{
			try
			{
				return ESUtil.performRequest(method, endpoint, body);
			}
			catch (Exception e)
			{
				if (attempt == ATTEMPTS)
				{
					throw e;
				}
				LogWriter.elasticsearch.warning(e.toString());
				// With ATTEMPTS at 3, a request that keeps failing waits about 2 s in all before
				// its error is thrown.
				Thread.sleep(1000L);
			}
		}
	}
}
