// Replaces the shared framework's search-engine cluster utility: the local node's name.
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ESClusterUtil
{
	/** The name of this host's node: the host's name, as Elasticsearch names a node by default. */
	public static String getLocalhostNodeName() throws UnknownHostException
	{
		return InetAddress.getLocalHost().getHostName();
	}
}
