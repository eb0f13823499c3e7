package com.calvodex.rmp.scheduler;

import com.calvodex.rmp.settings.BackupSettings;

public class BackupScheduler
{
	/** The time (milliseconds) of the domain's next scheduled backup after now. */
	public static long nextBackupSchedule(Long domainId)
	{
		BackupSettings settings = BackupSettings.getBackupSettings(domainId);
		long interval = settings.intervalMinutes * 60000L;
		long now = System.currentTimeMillis();
		// The slot strictly after now is returned, so a run exactly on a slot gets the next one.
		// Example: startTime 0, 60 minutes (3,600,000 ms), now 5,000,000 gives 7,200,000.
		return now < settings.startTime ? settings.startTime : settings.startTime + ((now - settings.startTime) / interval + 1) * interval;
	}
}
