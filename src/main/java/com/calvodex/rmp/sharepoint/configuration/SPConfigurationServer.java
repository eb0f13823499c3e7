/*
 * Runs three updates that each match rows whose STATUS holds the Initiated or Processing ordinal
 * and set the Interrupted ordinal; only the two operation tables also get an END_TIME, and the row
 * counts of those two are logged.
 */
package com.calvodex.rmp.sharepoint.configuration;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.db.dbutil.DBUtil;

public class SPConfigurationServer
{
	/** Marks the SharePoint restores, their steps and the downloads left Initiated or Processing interrupted. */
	public static void handleSharePointStartup()
	{
		// Taken once before the updates, so restores and downloads interrupted in the same run
		// share one END_TIME.
		long now = System.currentTimeMillis();
		int restores = DBUtil.executeUpdate("UPDATE SPRestoreOperation SET STATUS = ?, END_TIME = ? WHERE STATUS IN (?, ?)", OperationStatus.Interrupted.ordinal(), now, OperationStatus.Initiated.ordinal(), OperationStatus.Processing.ordinal());	// No I18N
		// Steps get no END_TIME here, and their count is not logged.
		DBUtil.executeUpdate("UPDATE SPRestoreSteps SET STATUS = ? WHERE STATUS IN (?, ?)", OperationStatus.Interrupted.ordinal(), OperationStatus.Initiated.ordinal(), OperationStatus.Processing.ordinal());	// No I18N
		int downloads = DBUtil.executeUpdate("UPDATE SPDownloadOperation SET STATUS = ?, END_TIME = ? WHERE STATUS IN (?, ?)", OperationStatus.Interrupted.ordinal(), now, OperationStatus.Initiated.ordinal(), OperationStatus.Processing.ordinal());	// No I18N
		LogWriter.sharepoint.info("Interrupted SharePoint restores: " + restores + ", downloads: " + downloads);	// No I18N
	}
}
