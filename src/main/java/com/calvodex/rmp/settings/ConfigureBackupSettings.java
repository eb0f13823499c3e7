package com.calvodex.rmp.settings;

import com.calvodex.rmp.db.dbutil.DBUtil;

public class ConfigureBackupSettings
{
	/** Moves a Google Workspace backup schedule from a repository to another; whether it did. */
	public static boolean updateRepository(Long backupId, Long oldRepositoryId, Long newRepositoryId, boolean isInterrupted, String technician)
	{
		// Matching the old REPOSITORY_ID too leaves a schedule already on another repository
		// alone, and that case returns false.
		return DBUtil.executeUpdate("UPDATE RMPGSuiteBackupSchedule SET REPOSITORY_ID = ? WHERE BACKUP_ID = ? AND REPOSITORY_ID = ?", newRepositoryId, backupId, oldRepositoryId) == 1;	// No I18N
	}
}
