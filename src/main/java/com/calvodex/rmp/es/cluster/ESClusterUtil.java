package com.calvodex.rmp.es.cluster;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.respository.RepositoryMapper;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESClusterUtil
{
	private static final int MOVE_WAIT_ATTEMPTS = 30;
	private static final Map<String, Set<String>> moved = new ConcurrentHashMap<>();

	public static boolean isNodeInUse(RepositoryMapper repository)
	{
		return repository.hasOperations();
	}

	/** Routes the indices on the node to the target node; whether none is left on it within MOVE_WAIT_ATTEMPTS times 2 seconds. */
	public static boolean moveDataFromNode(NodeConfiguration node, String action) throws Exception
	{
		LogWriter.elasticsearch.info(action + " " + node.nodeName + " to " + node.targetNodeName);	// No I18N
		Set<String> indices = indicesOn(node.nodeName);
		route(indices, node.targetNodeName);
		moved.put(node.nodeName, indices);
		for (int attempt = 0; attempt < MOVE_WAIT_ATTEMPTS && !indices.isEmpty(); attempt++)
		{
			Thread.sleep(2000L);
			indices = indicesOn(node.nodeName);
		}
		return indices.isEmpty();
	}

	/** Routes the indices of the node's last move back to it. */
	public static void reAddDataForNode(NodeConfiguration node) throws Exception
	{
		route(moved.remove(node.nodeName), node.nodeName);
	}

	private static void route(Set<String> indices, String nodeName) throws Exception
	{
		if (indices != null && !indices.isEmpty())
		{
			UpdateDynamicSettings.updateSettings(String.join(",", indices), new JSONObject().put(UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName));
		}
	}

	/** The indices with a shard on the node (a relocating one counts on its source). */
	private static Set<String> indicesOn(String nodeName) throws Exception
	{
		Request request = new Request("GET", "/_cat/shards?format=json&h=index,node");	// No I18N
		JSONArray shards = new JSONArray(EntityUtils.toString(ESUtil.getRestClient().performRequest(request).getEntity()));
		Set<String> indices = new TreeSet<>();
		for (int i = 0; i < shards.length(); i++)
		{
			if (shards.getJSONObject(i).optString("node").split(" ")[0].equals(nodeName))	// No I18N
			{
				indices.add(shards.getJSONObject(i).getString("index"));	// No I18N
			}
		}
		return indices;
	}
}
