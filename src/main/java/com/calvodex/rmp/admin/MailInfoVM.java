package com.calvodex.rmp.admin;

import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;

import org.json.JSONObject;

/**
 * What a virtual-machine backup's or restore's mail tells. Virtual environment 1 is VMware, another Hyper-V.
 */
public class MailInfoVM
{
	public static JSONObject setVMBackupMailInfo(Long backupId, OperationstatusMailnotification status, int virtualEnvironment)
	{
		// Backup and restore mails differ only in which id key they carry.
		return mailInfo(status, virtualEnvironment).put("BACKUP_ID", backupId);	// No I18N
	}

	public static JSONObject setVMRestoreMailInfo(Long restoreId, OperationstatusMailnotification status, int virtualEnvironment)
	{
		return mailInfo(status, virtualEnvironment).put("RESTORE_ID", restoreId);	// No I18N
	}

	private static JSONObject mailInfo(OperationstatusMailnotification status, int virtualEnvironment)
	{
		// Any value other than 1, including 0, is reported as Hyper-V.
		return new JSONObject().put("STATUS", status.name()).put("ENVIRONMENT", virtualEnvironment == 1 ? "VMware" : "Hyper-V");	// No I18N
	}
}
