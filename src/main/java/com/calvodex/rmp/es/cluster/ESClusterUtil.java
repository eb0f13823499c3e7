package com.calvodex.rmp.es.cluster;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.respository.RepositoryMapper;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ESClusterUtil
{
	private static final int MOVE_WAIT_ATTEMPTS = 30;
	/**
	 * Held in memory only: after a restart reAddDataForNode finds nothing and routes nothing.
	 */
	private static final Map<String, Set<String>> moved = new ConcurrentHashMap<>();

	public static boolean isNodeInUse(RepositoryMapper repository)
	{
		return repository.hasOperations();
	}

	/** Routes the node's indices to the target node; whether none is left on it in MOVE_WAIT_ATTEMPTS * 2 s. */
	public static boolean moveDataFromNode(NodeConfiguration node, String action) throws Exception
	{
		LogWriter.elasticsearch.info(action + " " + node.nodeName + " to " + node.targetNodeName);	// No I18N
		// Taken before routing; an index created on the node later is neither routed nor
		// remembered.
		Set<String> indices = indicesOn(node.nodeName);
		route(indices, node.targetNodeName);
		// Recorded before the wait, so a move that times out can still be routed back.
		moved.put(node.nodeName, indices);
		// Up to 30 checks 2 s apart, about 60 s, stopping early once the node holds no index.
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
		// remove forgets the record, so a second call routes nothing.
		route(moved.remove(node.nodeName), node.nodeName);
	}

	private static void route(Set<String> indices, String nodeName) throws Exception
	{
		if (indices != null && !indices.isEmpty())
		{
			// All indices go in one settings request, as a comma-separated list.
			UpdateDynamicSettings.updateSettings(String.join(",", indices), new JSONObject().put(UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName));
		}
	}

	/** The indices with a shard on the node (a relocating one counts on its source). */
	private static Set<String> indicesOn(String nodeName) throws Exception
	{
		Set<String> indices = new TreeSet<>();
		JSONObject nodes = ESUtil.performRequest("GET", "/_nodes/" + nodeName + "/stats/indices/docs?level=indices", null).getJSONObject("nodes");	// No I18N
		for (String id : nodes.keySet())
		{
			indices.addAll(nodes.getJSONObject(id).getJSONObject("indices").getJSONObject("indices").keySet());	// No I18N
		}
		return indices;
	}
}
