package com.calvodex.rmp.metracker;

import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.GeneralUtil;

public class METrackScheduler
{
	/** Records the Google Workspace accounts, users and backups for the usage tracker (SystemParams METRACK_GOOGLE_DATA). */
	public static void updateGoogleData()
	{
		// All three counts come from one statement. Deleted users and schedules are left out,
		// while every account counts.
		GeneralUtil.setSystemParamsValue("METRACK_GOOGLE_DATA", DBUtil.getFirstRow("SELECT (SELECT COUNT(*) FROM RMPGSuiteAccountConfiguration) AS ACCOUNTS,"	// No I18N
				+ " (SELECT COUNT(*) FROM RMPGSuiteUsers WHERE NOT IS_DELETED) AS USERS, (SELECT COUNT(*) FROM RMPGSuiteBackupSchedule WHERE NOT IS_DELETED) AS BACKUPS"));	// No I18N
	}
}
