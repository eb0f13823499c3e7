package com.calvodex.rmp.settings;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

import org.json.JSONObject;

/**
 * A domain's Active Directory backup settings (RMPADBackupSettings); a domain without a row has
 * the table's defaults: daily from midnight UTC, no re-run of an interrupted backup.
 */
public class BackupSettings
{
	/** The schedule: every intervalMinutes from startTime (milliseconds). */
	public long startTime;
	public int intervalMinutes = 1440;
	/** Whether a backup the restart interrupted runs again at start. */
	public boolean initInterruptBackup;

	public static BackupSettings getBackupSettings(Long domainId)
	{
		BackupSettings settings = new BackupSettings();
		try
		{
			JSONObject row = DBUtil.getFirstRow("SELECT * FROM RMPADBackupSettings WHERE DOMAIN_ID = ?", domainId);	// No I18N
			if (row != null)
			{
				settings.startTime = row.getLong("START_TIME");
				settings.intervalMinutes = row.getInt("INTERVAL_MINUTES");
				settings.initInterruptBackup = row.getBoolean("INIT_INTERRUPT_BACKUP");
			}
		}
		catch (Exception e)
		{
			LogWriter.backup.severe("BackupSettings.getBackupSettings " + LogWriter.getStackTrace(e));	// No I18N
		}
		return settings;
	}
}
