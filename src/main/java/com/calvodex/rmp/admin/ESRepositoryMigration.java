package com.calvodex.rmp.admin;

import com.calvodex.rmp.db.dbutil.DBUtil;

import org.json.JSONArray;

/** Moves of backups between repositories (MODULE_ID 3 Google Workspace, 9 Exchange, 12 node manager). */
public class ESRepositoryMigration
{
	public static JSONArray getRunningMigrations()
	{
		// The status strings written below must match "Running" exactly for a migration to count
		// as running.
		return DBUtil.getRows("SELECT * FROM RMPESRepositoryMigration WHERE STATUS = ?", "Running");	// No I18N
	}

	public static void updateSuccessStatus(Long migrationId)
	{
		DBUtil.executeUpdate("UPDATE RMPESRepositoryMigration SET STATUS = ? WHERE MIGRATION_ID = ?", "Success", migrationId);	// No I18N
	}

	public static void updateFailedStatus(Long migrationId)
	{
		DBUtil.executeUpdate("UPDATE RMPESRepositoryMigration SET STATUS = ? WHERE MIGRATION_ID = ?", "Failed", migrationId);	// No I18N
	}
}
