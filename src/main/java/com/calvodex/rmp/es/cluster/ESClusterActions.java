package com.calvodex.rmp.es.cluster;

import com.calvodex.rmp.db.dbutil.DBUtil;

public class ESClusterActions
{
	public static final String DEFAULT_NODE = "RMP-NODE1";	// No I18N

	/** Adds the default node, on this machine at the HTTP port es.http.port (9200 when unset), when RMPESNodeDetails has no node. */
	public static void updateDefaultNodeDetails()
	{
		// NOT EXISTS makes this a no-op once any node row exists, so a configured node is kept.
		DBUtil.executeUpdate("INSERT INTO RMPESNodeDetails (NODE_NAME, HOST_NAME, HTTP_PORT) SELECT ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM RMPESNodeDetails)",	// No I18N
				DEFAULT_NODE, "127.0.0.1", Integer.getInteger("es.http.port", 9200));	// No I18N
	}
}
