package com.calvodex.rmp.office365.restore;

import com.calvodex.me.clientSync.ClientSyncManager;
import com.calvodex.rmp.constants.DataStoreType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365RestoreUtil
{
	/** Marks the restores left Initiated or Processing interrupted; their identifiers. */
	public static List<Long> checkAndUpdateInterruptedRestores()
	{
		List<Long> restoreIdentifiers = new ArrayList<>();
		// RETURNING gives one row per restore this update changed, so the list is empty when none
		// was left running. STATUS holds OperationStatus ordinals.
		JSONArray restores = DBUtil.getRows("UPDATE O365RestoreOperation SET STATUS = ?, END_TIME = ? WHERE STATUS IN (?, ?) RETURNING RESTORE_IDENTIFIER",	// No I18N
				OperationStatus.Interrupted.ordinal(), System.currentTimeMillis(), OperationStatus.Initiated.ordinal(), OperationStatus.Processing.ordinal());
		for (int i = 0; i < restores.length(); i++)
		{
			restoreIdentifiers.add(restores.getJSONObject(i).getLong("RESTORE_IDENTIFIER"));	// No I18N
		}
		return restoreIdentifiers;
	}

	/** The restore's row to the running operations' client-sync store, for the clients. */
	public static void populateOperationInfo(Long restoreIdentifier)
	{
		JSONObject row = DBUtil.getFirstRow("SELECT * FROM O365RestoreOperation WHERE RESTORE_IDENTIFIER = ?", restoreIdentifier);	// No I18N
		// An unknown identifier sends nothing to the clients.
		if (row != null)
		{
			// The key O365Restore_<id> ties the entry to this restore.
			ClientSyncManager.update("0", DataStoreType.RunningOperationInfo.id, "O365Restore_" + restoreIdentifier, row);	// No I18N
		}
	}
}
