/*
 * Reads every virtual backup schedule into a map keyed by BACKUP_ID, and writes a backup's
 * last-run status back to its schedule row.
 */
package com.calvodex.rmp.virtual.backup;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class VirtualBackupServerUtil
{
	/** Each backup's details by id; null when unreadable. */
	public static HashMap<Long, JSONObject> registerAllBackupObjects()
	{
		try
		{
			HashMap<Long, JSONObject> backups = new HashMap<>();
			// A null criteria fetches every row of RMPVirtualBackupSchedule, in no set order.
			Iterator rows = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", (Criteria) null).getRows("RMPVirtualBackupSchedule");	// No I18N
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				// Each value holds only BACKUP_NAME and VIRTUAL_ENVIRONMENT. A later row with the
				// same BACKUP_ID would replace the earlier one in the map.
				backups.put((Long) row.get("BACKUP_ID"), new JSONObject().put("BACKUP_NAME", row.get("BACKUP_NAME")).put("VIRTUAL_ENVIRONMENT", row.get("VIRTUAL_ENVIRONMENT")));	// No I18N
			}
			return backups;
		}
		catch (Exception e)
		{
			LogWriter.general.severe("VirtualBackupServerUtil.registerAllBackupObjects " + LogWriter.getStackTrace(e));	// No I18N
			// Returns null, not an empty map, so the caller can tell a failed read from having no
			// backups.
			return null;
		}
	}

	/** The backup's last run: 2 when it was interrupted. */
	public static void updateLastRunStatus(Long backupId, int status)
	{
		DBUtil.executeUpdate("UPDATE RMPVirtualBackupSchedule SET LAST_RUN_STATUS = ? WHERE BACKUP_ID = ?", status, backupId);	// No I18N
	}
}
