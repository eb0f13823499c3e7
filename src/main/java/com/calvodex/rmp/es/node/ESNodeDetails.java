/*
 * Reads the node and live storage repository tables once, hands the repositories to the shared
 * collection manager keyed by REPOSITORY_ID, and logs both counts.
 */
package com.calvodex.rmp.es.node;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.RepositoryCollectionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ESNodeDetails
{
	/**
	 * Counts the nodes of RMPESNodeDetails and loads the repositories of
	 * RMPStorageRepository that are not deleted into the repositories' registry.
	 */
	public static void registerAllNodeObjects()
	{
		try
		{
			// The node count feeds only the log message below; nothing else uses it.
			int nodes = CommonUtil.getPersistence().get("RMPESNodeDetails", (Criteria) null).size("RMPESNodeDetails");	// No I18N
			Criteria notDeleted = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL);	// No I18N
			DataObject repositories = CommonUtil.getPersistence().get("RMPStorageRepository", notDeleted);	// No I18N
			Map<Long, Row> repositoryRows = new HashMap<>();
			Iterator rows = repositories.getRows("RMPStorageRepository");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				// Keyed by REPOSITORY_ID, so a duplicate id keeps the last row read.
				repositoryRows.put((Long) row.get("REPOSITORY_ID"), row);
			}
			RepositoryCollectionManager.getCollectionManager().registerAll(repositoryRows);
			LogWriter.elasticsearch.info("Registered " + nodes + " nodes and " + repositoryRows.size() + " repositories");	// No I18N
		}
		catch (Exception e)
		{
			// A failure in any step is only logged: the caller is not told, and the summary
			// message is not written.
			LogWriter.elasticsearch.severe(LogWriter.getStackTrace(e));
		}
	}
}
