package com.calvodex.rmp.azure.backup;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public class AzureBackupUtil
{
	/** The delta link the tenant's last successful backup kept for the entity, null when none. */
	public static String getDeltaLink(BackupEntity backupEntity, long tenantId) throws Exception
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = RelationalAPI.prepare(connection, "SELECT DELTA_LINK FROM AzureDeltaLinks WHERE TENANT_ID = ? AND BACKUP_ENTITY = ?", List.of(tenantId, backupEntity.name()));	// No I18N
				ResultSet rs = statement.executeQuery())
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
