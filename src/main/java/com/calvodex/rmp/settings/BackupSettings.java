package com.calvodex.rmp.settings;

import com.calvodex.rmp.db.dbutil.DBUtil;

import org.json.JSONObject;

/**
 * A domain's backup settings (RMPADBackupSettings); without a row, the table's defaults.
 */
public class BackupSettings
{
	/** The schedule: every intervalMinutes from startTime (milliseconds). */
	public long startTime;
	/**
	 * 1440 minutes is one day. This and startTime 0 stand when the domain has no row.
	 */
	public int intervalMinutes = 1440;
	public boolean initInterruptBackup;

	public static BackupSettings getBackupSettings(Long domainId)
	{
		BackupSettings settings = new BackupSettings();
		JSONObject row = DBUtil.getFirstRow("SELECT * FROM RMPADBackupSettings WHERE DOMAIN_ID = ?", domainId);	// No I18N
		if (row != null)
		{
			// A row sets all three fields; org.json's getters throw when one of these columns is
			// missing.
			settings.startTime = row.getLong("START_TIME");
			settings.intervalMinutes = row.getInt("INTERVAL_MINUTES");
			settings.initInterruptBackup = row.getBoolean("INIT_INTERRUPT_BACKUP");
		}
		return settings;
	}
}
