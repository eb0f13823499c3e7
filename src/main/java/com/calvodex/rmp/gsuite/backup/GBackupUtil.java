/*
 * Fetches one Google Workspace backup run's record through the shared persistence layer.
 */
package com.calvodex.rmp.gsuite.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

public class GBackupUtil
{
	/**
	 * The RMPGSuiteBackupOperation row of one backup run.
	 */
	public static DataObject getBackupOperationDataObject(Long backupIdentifier) throws Exception
	{
		// Returns the raw DataObject, not a Row; persistence errors propagate to the caller.
		return CommonUtil.getPersistence().get("RMPGSuiteBackupOperation", new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, 0));
	}
}
