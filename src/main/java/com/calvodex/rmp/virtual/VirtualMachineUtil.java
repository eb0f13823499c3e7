package com.calvodex.rmp.virtual;

import com.calvodex.rmp.db.dbutil.DBUtil;

import org.json.JSONObject;

public class VirtualMachineUtil
{
	/** The backup's virtual environment: 1 VMware, 2 Hyper-V (0 for an unknown backup). */
	public static int getvirtualEnvironmentfrombackupId(Long backupId)
	{
		JSONObject row = DBUtil.getFirstRow("SELECT VIRTUAL_ENVIRONMENT FROM RMPVirtualBackupSchedule WHERE BACKUP_ID = ?", backupId);	// No I18N
		// optInt also gives 0 when VIRTUAL_ENVIRONMENT is null or absent.
		return row == null ? 0 : row.optInt("VIRTUAL_ENVIRONMENT");	// No I18N
	}

	/** The virtual environment of the restore's backup. */
	public static int getvirtualEnvironmentfromrestoreId(Long restoreId)
	{
		JSONObject row = DBUtil.getFirstRow("SELECT BACKUP_ID FROM RMPVMRestore WHERE RESTORE_IDENTIFIER = ?", restoreId);	// No I18N
		// 0 both for an unknown restore and for a restore whose backup is unknown.
		return row == null ? 0 : getvirtualEnvironmentfrombackupId(row.getLong("BACKUP_ID"));	// No I18N
	}
}
