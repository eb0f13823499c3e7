// Replaces the cloud APIs (Microsoft Graph, SharePoint Online, Google Workspace): JSON collections kept per path in memory.
package com.calvodex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start with main (port: the system property standin.cloud.port, 8090 when unset) or start(port)
 * from a test (0 picks a free port). POST to a collection's path adds the JSON object it receives
 * (an "id" is given when it has none); PUT or PATCH to COLLECTION/ID replaces or merges that item.
 * GET of a collection answers {"value": [...]} (Google's Directory API: {"users": [...]}), of COLLECTION/ID the item. GET of COLLECTION/delta
 * (or COLLECTION/microsoft.graph.delta) answers the items changed since its $deltatoken (all when
 * none), deleted ones as {"id", "@removed"}, with an "@odata.deltaLink" for the next round.
 * Lists come in pages of pageSize items (all in one unless set), each but the last with an "@odata.nextLink".
 */
public class CloudStandIn
{
	private final Map<String, List<JSONObject>> collections = new HashMap<>();
	private final Map<String, List<JSONObject>> removed = new HashMap<>();
	private final Map<JSONObject, Integer> changedAt = new HashMap<>();
	public int pageSize = Integer.MAX_VALUE;
	private int changes;
	public final HttpServer server;

	public static void main(String[] args) throws Exception
	{
		CloudStandIn standIn = start(Integer.getInteger("standin.cloud.port", 8090));
		System.out.println("Cloud stand-in on " + standIn.baseUrl());
	}

	public static CloudStandIn start(int port) throws IOException
	{
		return new CloudStandIn(port);
	}

	private CloudStandIn(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** What is stored at a collection's path, for tests and by hand. */
	public synchronized List<JSONObject> collection(String path)
	{
		return collections.computeIfAbsent(trim(path), key -> new ArrayList<>());
	}

	/** Adds an item to a collection, as a POST does. */
	public synchronized JSONObject add(String path, JSONObject item)
	{
		if (!item.has("id"))
		{
			item.put("id", Integer.toString(changes + 1));
		}
		collection(path).add(item);
		changedAt.put(item, ++changes);
		return item;
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = trim(exchange.getRequestURI().getPath());
		String query = Objects.toString(exchange.getRequestURI().getQuery(), "");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String method = exchange.getRequestMethod();
		int slash = path.lastIndexOf('/');
		String parent = slash > 0 ? path.substring(0, slash) : "";
		String last = path.substring(slash + 1);
		Object reply;
		if (method.equals("POST"))
		{
			reply = add(path, body.isBlank() ? new JSONObject() : new JSONObject(body));
		}
		else if (method.equals("PUT") || method.equals("PATCH"))
		{
			JSONObject item = find(parent, last);
			JSONObject given = new JSONObject(body);
			// A PATCH to a missing id creates the item here, unlike Microsoft Graph, which answers
			// 404.
			if (item == null || method.equals("PUT"))
			{
				collection(parent).remove(item);
				reply = add(parent, given.put("id", last));
			}
			else
			{
				given.keySet().forEach(key -> item.put(key, given.get(key)));
				changedAt.put(item, ++changes);
				reply = item;
			}
		}
		else if (method.equals("DELETE"))
		{
			JSONObject item = find(parent, last);
			if (collection(parent).remove(item))
			{
				JSONObject gone = new JSONObject().put("id", last).put("@removed", new JSONObject().put("reason", "deleted"));
				removed.computeIfAbsent(parent, key -> new ArrayList<>()).add(gone);
				changedAt.put(gone, ++changes);
			}
			reply = new JSONObject();
		}
		else if (last.equals("delta") || last.equals("microsoft.graph.delta"))
		{
			int since = param(query, "$deltatoken");
			List<JSONObject> changed = new ArrayList<>(collection(parent));
			changed.addAll(removed.getOrDefault(parent, List.of()));
			changed.removeIf(item -> changedAt.get(item) <= since);
			String delta = exchange.getRequestURI().getPath() + "?$deltatoken=";
			reply = page(changed, query, delta + since + "&", baseUrl() + delta + changes);
		}
		else if (collections.containsKey(path) || find(parent, last) == null)
		{
			reply = page(collection(path), query, exchange.getRequestURI().getPath() + "?", null);
		}
		else
		{
			reply = find(parent, last);
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		// A DELETE answers 200 with {} here, unlike Microsoft Graph, which answers 204 with no
		// body.
		exchange.sendResponseHeaders(method.equals("POST") ? 201 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/** The page at $skiptoken: each but the last links to the next, the last carries the delta link (if any). */
	private JSONObject page(List<JSONObject> items, String query, String next, String deltaLink)
	{
		int skip = param(query, "$skiptoken");
		int end = Math.min(skip + pageSize, items.size());
		// Google's Directory API lists under the collection's name (users), the others under "value"
		String key = next.contains("/admin/directory/") ? next.substring(next.lastIndexOf('/') + 1, next.indexOf('?')) : "value";
		JSONObject reply = new JSONObject().put(key, new JSONArray(items.subList(skip, end)));
		// Google's Directory API pages by nextPageToken, but this stub gives every collection an
		// @odata.nextLink.
		return end < items.size() ? reply.put("@odata.nextLink", baseUrl() + next + "$skiptoken=" + end) : reply.putOpt("@odata.deltaLink", deltaLink);
	}

	private static int param(String query, String name)
	{
		Matcher matcher = Pattern.compile(Pattern.quote(name) + "=(\\d+)").matcher(query);
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
	}

	private JSONObject find(String path, String id)
	{
		return collection(path).stream().filter(item -> id.equals(item.optString("id"))).findFirst().orElse(null);
	}

	/** Paths without their trailing slash. */
	private static String trim(String path)
	{
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}
}
