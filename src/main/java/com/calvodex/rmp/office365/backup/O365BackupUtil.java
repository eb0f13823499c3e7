package com.calvodex.rmp.office365.backup;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.clientSync.ClientSyncManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.DataStoreType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365BackupUtil
{
	/** A run still going: Initiated, Processing, or changing its repository (8). */
	private static final Object[] RUNNING = {OperationStatus.Initiated.ordinal(), OperationStatus.Processing.ordinal(), 8};

	/** Registers each backup's object with the collection manager. */
	public static void registerAllBackupObjects()
	{
		try
		{
			// Every schedule is read, with no criteria.
			for (Iterator rows = CommonUtil.getPersistence().get("O365BackupSchedule", (Criteria) null).getRows("O365BackupSchedule"); rows.hasNext();)	// No I18N
			{
				// Only the call matters here. The returned object is not kept.
				BackupCollectionManager.getCollectionManager().getBackupObject((Long) ((Row) rows.next()).get("BACKUP_ID"));	// No I18N
			}
		}
		catch (Exception e)
		{
			// A failure stops the loop, so the later schedules stay unregistered.
			LogWriter.office365.severe("O365BackupUtil.registerAllBackupObjects " + LogWriter.getStackTrace(e));	// No I18N
		}
	}

	/** Marks the runs left going interrupted, and their backups' last run: backupIdentifiers and backupIds. */
	public static HashMap<String, ArrayList<Long>> checkAndUpdateInterruptedBackups()
	{
		ArrayList<Long> backupIdentifiers = new ArrayList<>();
		ArrayList<Long> backupIds = new ArrayList<>();
		// One statement both marks and returns the runs, so no run can finish between a read and
		// the update. END_TIME is set to now.
		JSONArray runs = DBUtil.getRows("UPDATE O365BackupOperation SET STATUS = ?, END_TIME = ? WHERE STATUS IN (?, ?, ?) RETURNING BACKUP_IDENTIFIER, BACKUP_ID",	// No I18N
				OperationStatus.Interrupted.ordinal(), System.currentTimeMillis(), RUNNING[0], RUNNING[1], RUNNING[2]);
		for (int i = 0; i < runs.length(); i++)
		{
			backupIdentifiers.add(runs.getJSONObject(i).getLong("BACKUP_IDENTIFIER"));	// No I18N
			Long backupId = runs.getJSONObject(i).getLong("BACKUP_ID");	// No I18N
			// A backup with several interrupted runs is listed and updated once, while
			// backupIdentifiers keeps every run.
			if (!backupIds.contains(backupId))
			{
				backupIds.add(backupId);
				updateLastRunStatus(backupId, OperationStatus.Interrupted.ordinal());
			}
		}
		HashMap<String, ArrayList<Long>> details = new HashMap<>();
		details.put("backupIdentifiers", backupIdentifiers);	// No I18N
		details.put("backupIds", backupIds);	// No I18N
		return details;
	}

	/** The run's row to the running operations' client-sync store, for the clients. */
	public static void populateOperationInfo(Long backupIdentifier)
	{
		JSONObject row = DBUtil.getFirstRow("SELECT * FROM O365BackupOperation WHERE BACKUP_IDENTIFIER = ?", backupIdentifier);	// No I18N
		// An unknown identifier leaves the client-sync store untouched.
		if (row != null)
		{
			// Keyed O365Backup_ plus the identifier, for example O365Backup_42.
			ClientSyncManager.update("0", DataStoreType.RunningOperationInfo.id, "O365Backup_" + backupIdentifier, row);	// No I18N
		}
	}

	public static void updateLastRunStatus(Long backupId, int status)
	{
		DBUtil.executeUpdate("UPDATE O365BackupSchedule SET LAST_RUN_STATUS = ? WHERE BACKUP_ID = ?", status, backupId);	// No I18N
	}

	/** Adds a run of the backup, started now; its BACKUP_IDENTIFIER. */
	public static Long populateBackupOperation(Long backupId, String initiator, int status, JSONArray message, boolean isFullBackup)
	{
		// MESSAGE is stored as the array's JSON text, so message must not be null. START_TIME is
		// in milliseconds since the epoch.
		return DBUtil.getFirstRow("INSERT INTO O365BackupOperation (BACKUP_ID, INITIATOR, STATUS, MESSAGE, IS_FULL_BACKUP, START_TIME) VALUES (?, ?, ?, ?, ?, ?) RETURNING BACKUP_IDENTIFIER", backupId, initiator, status, message.toString(), isFullBackup, System.currentTimeMillis()).getLong("BACKUP_IDENTIFIER");	// No I18N
	}

	/** Ends the run; the latest one is recorded on its backup. */
	public static void finishPopulatingBackupOperation(Long backupIdentifier, int status, JSONArray message, long successCount, long failedCount, boolean isLatest)
	{
		// END_TIME is set whatever the status, in milliseconds like START_TIME.
		DBUtil.executeUpdate("UPDATE O365BackupOperation SET STATUS = ?, MESSAGE = ?, SUCCESS_COUNT = ?, FAILED_COUNT = ?, END_TIME = ? WHERE BACKUP_IDENTIFIER = ?", status, message.toString(), successCount, failedCount, System.currentTimeMillis(), backupIdentifier);	// No I18N
		if (isLatest)
		{
			// The backup is found from the run's own row, so no BACKUP_ID is needed.
			DBUtil.executeUpdate("UPDATE O365BackupSchedule SET LATEST_BACKUP_IDENTIFIER = ? WHERE BACKUP_ID = (SELECT BACKUP_ID FROM O365BackupOperation WHERE BACKUP_IDENTIFIER = ?)", backupIdentifier, backupIdentifier);	// No I18N
		}
	}

	/** Routes the backup's mailbox indices; waits (a minute at most) for no shard to relocate if asked. */
	public static boolean updateRoutingAllocationSetting(Long backupId, JSONObject routingSetting, boolean waitForShardStatus)
	{
		try
		{
			// allow_no_indices=true lets the call succeed when the backup has no mailbox indices
			// yet. Tree and content indices get the same setting.
			ESUtil.performRequest("PUT", "/o365mailboxtree_" + backupId + "_*,o365mailboxcontent_" + backupId + "_*/_settings?allow_no_indices=true", routingSetting);	// No I18N
			// Without waiting, this returns true at once. With waiting, a timed_out of true after
			// 60 s gives false.
			return !waitForShardStatus || !ESUtil.performRequest("GET", "/_cluster/health?wait_for_no_relocating_shards=true&timeout=60s", null).getBoolean("timed_out");	// No I18N
		}
		catch (Exception e)
		{
			LogWriter.office365.severe("O365BackupUtil.updateRoutingAllocationSetting " + LogWriter.getStackTrace(e));	// No I18N
			// A failed request gives false, the same as a timeout.
			return false;
		}
	}

	public static void updateRepositoryId(Long backupId, Long repositoryId)
	{
		DBUtil.executeUpdate("UPDATE O365BackupSchedule SET REPOSITORY_ID = ? WHERE BACKUP_ID = ?", repositoryId, backupId);	// No I18N
	}
}
