package com.calvodex.rmp.es;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.json.JSONObject;

/**
 * The product's access to its search engine over HTTP with the low-level REST client. The node is
 * the first row of RMPESNodeDetails (HOST_NAME, HTTP_PORT).
 */
public class ESUtil
{
	private static final int WAIT_ATTEMPTS = 30;
	private static RestClient client;
	private static String clientNode;

	/** The client of the node in RMPESNodeDetails; a new one when that row names another node. */
	public static synchronized RestClient getRestClient() throws Exception
	{
		// The row is read on every call, so a node changed in the table takes effect on the next
		// request.
		Row node = CommonUtil.getPersistence().get("RMPESNodeDetails", (Criteria) null).getFirstRow("RMPESNodeDetails");	// No I18N
		String address = node.get("HOST_NAME") + ":" + node.get("HTTP_PORT");	// No I18N
		if (!address.equals(clientNode))
		{
			if (client != null)
			{
				// The old client's connections are released before the new client replaces it.
				client.close();
			}
			client = RestClient.builder(new HttpHost((String) node.get("HOST_NAME"), (Integer) node.get("HTTP_PORT"))).build();	// No I18N
			clientNode = address;
		}
		return client;
	}

	/** Sends a request (body null for none) and returns the node's JSON reply. */
	public static JSONObject performRequest(String method, String endpoint, JSONObject body) throws Exception
	{
		Request request = new Request(method, endpoint);
		if (body != null)
		{
			request.setJsonEntity(body.toString());
		}
		// The low-level client throws ResponseException on an error status, so only success
		// replies are parsed; a body that is no JSON object fails here.
		return new JSONObject(EntityUtils.toString(getRestClient().performRequest(request).getEntity()));
	}

	/** Waits, at most WAIT_ATTEMPTS * 2 s, for the node to answer with a yellow or green cluster. */
	public static boolean waitForElasticsearchToGetStarted()
	{
		for (int attempt = 0; attempt < WAIT_ATTEMPTS; attempt++)
		{
			try
			{
				// No sleep before the first try, so a running node answers at once; 30 attempts
				// sleep at most 29 × 2 s = 58 s, plus request time.
				Thread.sleep(attempt == 0 ? 0 : 2000L);
				// The node holds the reply up to 2 s for yellow; a health request that times out
				// replies 408, which throws and counts as a failed attempt.
				performRequest("GET", "/_cluster/health?wait_for_status=yellow&timeout=2s", null);	// No I18N
				return true;
			}
			catch (Exception e)
			{
				// not started yet
			}
		}
		LogWriter.elasticsearch.severe("The search engine did not start");	// No I18N
		return false;
	}

	/** The integrated mode's node is the host product's: the same bounded wait. */
	public static boolean waitForElasticsearchToStartInADMP()
	{
		return waitForElasticsearchToGetStarted();
	}
}
