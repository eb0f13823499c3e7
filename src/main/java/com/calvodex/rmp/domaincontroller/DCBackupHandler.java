package com.calvodex.rmp.domaincontroller;

import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.rmp.common.LogWriter;

public class DCBackupHandler
{
	/**
	 * Whether the domain controller's full backup still runs: Windows Server Backup (wbadmin) on
	 * this machine reports a job's progress, as "(25%)". False where wbadmin is missing.
	 */
	public static boolean isActiveBackupJob(Long operationId)
	{
		try
		{
			// Any running job counts, not just this operation's; the id only goes into the log.
			return ProcessUtil.executeAndGetOutput(true, "wbadmin", "get", "status").stream().anyMatch(line -> line.matches(".*\\(\\d+%\\).*"));	// No I18N
		}
		catch (Exception e)
		{
			LogWriter.backup.warning("Cannot ask wbadmin for the job of operation " + operationId + ": " + e);	// No I18N
			// Failing to run wbadmin reads as no active job.
			return false;
		}
	}
}
