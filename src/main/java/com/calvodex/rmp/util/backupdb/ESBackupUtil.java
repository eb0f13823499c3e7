package com.calvodex.rmp.util.backupdb;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;

import org.json.JSONObject;

public class ESBackupUtil
{
	/** Registers the node's snapshot repository rmp_es_backup (folder es_backup_archive of its path.repo) unless it has it. */
	public static void findRepositoryToRegister()
	{
		try
		{
			// Nothing is registered when Elasticsearch does not come up, and an existing
			// rmp_es_backup is not sent again.
			if (ESUtil.waitForElasticsearchToGetStarted() && !ESUtil.performRequest("GET", "/_snapshot", null).has("rmp_es_backup"))	// No I18N
			{
				// Only the folder name is given; an fs repository resolves a relative location
				// against path.repo.
				JSONObject settings = new JSONObject().put("location", new File(RmpPaths.ES_ARCHIVE_DIR).getName());	// No I18N
				ESUtil.performRequest("PUT", "/_snapshot/rmp_es_backup", new JSONObject().put("type", "fs").put("settings", settings));	// No I18N
			}
		}
		catch (Exception e)
		{
			LogWriter.elasticsearch.severe("ESBackupUtil.findRepositoryToRegister " + LogWriter.getStackTrace(e));	// No I18N
		}
	}
}
