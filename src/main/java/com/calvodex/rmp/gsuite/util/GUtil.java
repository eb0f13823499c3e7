package com.calvodex.rmp.gsuite.util;

import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.gsuite.util.GConstants.OperationStatus;

import java.util.logging.Logger;

public class GUtil
{
	/**
	 * One logger, named gsuite, shared by every caller of getLogger.
	 */
	private static final GLogger LOGGER = new GLogger(Logger.getLogger("gsuite"));	// No I18N

	public static GLogger getLogger()
	{
		return LOGGER;
	}

	/** Marks the Google Workspace backups and restores left in progress interrupted. */
	public static void updateInterruptedOperations()
	{
		// Every IN_PROGRESS row changes, including a run that is actually active when this is
		// called.
		int backups = DBUtil.executeUpdate("UPDATE RMPGSuiteBackupOperation SET BACKUP_STATUS = ? WHERE BACKUP_STATUS = ?", OperationStatus.INTERRUPTED.id, OperationStatus.IN_PROGRESS.id);	// No I18N
		int restores = DBUtil.executeUpdate("UPDATE RMPGSuiteRestoreOperation SET STATUS = ? WHERE STATUS = ?", OperationStatus.INTERRUPTED.id, OperationStatus.IN_PROGRESS.id);	// No I18N
		LOGGER.logInfo("Interrupted Google Workspace backups: " + backups + ", restores: " + restores);	// No I18N
	}

	/** The indices of a backup's items of one type (4 mails, 5 drive files), every version. */
	public static String getBackupIndexNamePattern(Long backupId, int type)
	{
		// For backupId 7 and type 4 this gives gsuitebackup_4_7_*. The trailing * matches every
		// version suffix.
		return "gsuitebackup_" + type + "_" + backupId + "_*";	// No I18N
	}

	public static String getRestoreTreeIndexNamePattern(Long backupId)
	{
		return "gsuiterestoretree_" + backupId + "_*";	// No I18N
	}

	public static String getRestoreMailboxContentIndexNamePattern(Long backupId)
	{
		return "gsuiterestoremailboxcontent_" + backupId + "_*";	// No I18N
	}
}
