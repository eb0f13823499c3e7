package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.BackupEntity;
import com.calvodex.rmp.db.dbutil.DBUtil;

import org.json.JSONObject;

public class AzureBackupUtil
{
	/** The delta link the tenant's last successful backup kept for the entity, null when none or unreadable. */
	public static String getDeltaLink(BackupEntity backupEntity, long tenantId)
	{
		JSONObject row = DBUtil.getFirstRow("SELECT DELTA_LINK FROM AzureDeltaLinks WHERE TENANT_ID = ? AND BACKUP_ENTITY = ?", tenantId, backupEntity.name());	// No I18N
		// A missing DELTA_LINK gives null rather than an empty string. The upsert key keeps one
		// row per tenant and entity.
		return row == null ? null : row.optString("DELTA_LINK", null);
	}
}
