/*
 * Closes out unfinished exports: one update moves every Initiated or Processing row to
 * Interrupted, stamped with the current time, and logs the count.
 */
package com.calvodex.rmp.office365.export;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.db.dbutil.DBUtil;

public class O365ExportUtil
{
	/** Marks the exports left Initiated or Processing interrupted. */
	public static void updateInterruptedOperations()
	{
		// Statuses are stored as the enum's ordinals, so reordering OperationStatus changes what
		// stored rows mean.
		int count = DBUtil.executeUpdate("UPDATE O365ExportOperation SET STATUS = ?, END_TIME = ? WHERE STATUS IN (?, ?)", OperationStatus.Interrupted.ordinal(), System.currentTimeMillis(), OperationStatus.Initiated.ordinal(), OperationStatus.Processing.ordinal());	// No I18N
		LogWriter.office365.info("Interrupted exports: " + count);	// No I18N
	}
}
