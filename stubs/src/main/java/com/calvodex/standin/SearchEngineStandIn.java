// Replaces the product's Elasticsearch server: an embedded Elasticsearch 7.17.29 node on 127.0.0.1.
package com.calvodex.standin;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Start with main (HTTP port: the system property standin.es.port, 9200 when unset; transport on
 * the next port) or start(port) from a test (0 picks free ports, see httpPort()). Its data lives in
 * a new temporary folder, so each start begins empty.
 */
public class SearchEngineStandIn extends Node
{
	public static void main(String[] args) throws Exception
	{
		int port = Integer.getInteger("standin.es.port", 9200);
		SearchEngineStandIn node = start(port, port + 1);
		System.out.println("Search-engine stand-in on http://127.0.0.1:" + node.httpPort());
		Thread.currentThread().join();	// the node's threads are daemons
	}

	public static SearchEngineStandIn start(int httpPort) throws Exception
	{
		return start(httpPort, 0);
	}

	private static SearchEngineStandIn start(int httpPort, int transportPort) throws Exception
	{
		String home = Files.createTempDirectory("searchengine").toString();
		// Disk watermarks are off here, so a nearly full disk does not block writes as it does on
		// Elasticsearch.
		Settings settings = Settings.builder().put("path.home", home).put("path.data", home + "/data").put("path.repo", home + "/repo").put("network.host", "127.0.0.1")
				.put("http.port", httpPort).put("transport.port", transportPort).put("discovery.type", "single-node")
				.put("cluster.routing.allocation.disk.threshold_enabled", false).build();
		SearchEngineStandIn node = new SearchEngineStandIn(settings);
		node.start();
		return node;
	}

	private SearchEngineStandIn(Settings settings)
	{
		super(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "embedded"), List.of(Netty4Plugin.class), true);
	}

	public int httpPort()
	{
		return injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
	}
}
