package com.calvodex.rmp.workdrive.util;

import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.gsuite.util.GConstants.OperationStatus;
import com.calvodex.rmp.gsuite.util.GUtil;

public class WDUtil
{
	/** Marks the WorkDrive backups and restores left in progress interrupted. */
	public static void updateInterruptedOperations()
	{
		// Only IN_PROGRESS rows change, so finished or failed operations keep their status.
		int backups = DBUtil.executeUpdate("UPDATE RMPWDBackupOperation SET STATUS = ? WHERE STATUS = ?", OperationStatus.INTERRUPTED.id, OperationStatus.IN_PROGRESS.id);	// No I18N
		int restores = DBUtil.executeUpdate("UPDATE RMPWDRestoreOperation SET STATUS = ? WHERE STATUS = ?", OperationStatus.INTERRUPTED.id, OperationStatus.IN_PROGRESS.id);	// No I18N
		GUtil.getLogger().logInfo("Interrupted WorkDrive backups: " + backups + ", restores: " + restores);	// No I18N
	}
}
