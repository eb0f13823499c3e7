package com.calvodex.rmp.virtual.repository;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/** Made once, it brings each virtual backup repository's space figures up to date from its folder. */
public class RepositoryHandler
{
	private static RepositoryHandler instance;

	private RepositoryHandler()
	{
		try
		{
			// From 1 with count 0 reads every repository.
			JSONArray repositories = VMRepositoryServer.getAllBackupRepository(1, 0, false).getJSONArray("repositoryList");	// No I18N
			for (int i = 0; i < repositories.length(); i++)
			{
				JSONObject repository = repositories.getJSONObject(i);
				// Each stored path is checked as a local folder with no credentials.
				JSONObject details = VMRepositoryServer.validateBackupRepository(repository.getString("REPOSITORY_PATH"), "", "", true);	// No I18N
				// A repository that fails the check keeps its earlier figures.
				if (details.getString("retVal").equals("Success"))	// No I18N
				{
					// Space is stored as text with a " GB" suffix, for example "120 GB", while
					// BACKUP_SIZE stays in bytes.
					DBUtil.executeUpdate("UPDATE RMPVMRepository SET FREE_SPACE = ?, CAPACITY = ?, BACKUP_SIZE = ? WHERE REPOSITORY_ID = ?", details.getInt("freespace") + " GB", details.getInt("capacity") + " GB", details.getLong("backupSize"), repository.getLong("REPOSITORY_ID"));	// No I18N
				}
			}
		}
		catch (Exception e)
		{
			// One failure ends the loop; later repositories keep their old figures and the
			// instance is still made.
			LogWriter.general.severe("RepositoryHandler " + LogWriter.getStackTrace(e));	// No I18N
		}
	}

	/**
	 * synchronized so that concurrent first calls build one instance and run the refresh only
	 * once.
	 */
	public static synchronized RepositoryHandler getInstance()
	{
		if (instance == null)
		{
			instance = new RepositoryHandler();
		}
		return instance;
	}
}
