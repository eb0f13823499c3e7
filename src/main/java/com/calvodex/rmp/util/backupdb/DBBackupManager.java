package com.calvodex.rmp.util.backupdb;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.db.dbutil.DBUtil;

public class DBBackupManager
{
	/** Marks the backups of the product's database the restart left Initiated or Processing as Interrupted. */
	public static void updateInterruptedBackups()
	{
		// Statuses are stored as enum ordinals, so reordering OperationStatus changes which rows
		// match and what is written.
		LogWriter.general.info("Interrupted database backups: " + DBUtil.executeUpdate("UPDATE RMPDBBackupHistory SET STATUS = ? WHERE STATUS IN (?, ?)",	// No I18N
				OperationStatus.Interrupted.ordinal(), OperationStatus.Initiated.ordinal(), OperationStatus.Processing.ordinal()));
	}
}
