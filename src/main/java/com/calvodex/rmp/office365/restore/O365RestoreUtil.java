package com.calvodex.rmp.office365.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.clientSync.ClientSyncManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.DataStoreType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class O365RestoreUtil
{
	/** Marks the restores left Initiated or Processing interrupted; their identifiers. */
	public static List<Long> checkAndUpdateInterruptedRestores()
	{
		List<Long> restoreIdentifiers = new ArrayList<>();
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get("O365RestoreOperation", new Criteria(Column.getColumn("O365RestoreOperation", "STATUS"), new int[] {OperationStatus.Initiated.ordinal(), OperationStatus.Processing.ordinal()}, QueryConstants.IN));	// No I18N
			Iterator rows = dataObject.getRows("O365RestoreOperation");	// No I18N
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				row.set("STATUS", OperationStatus.Interrupted.ordinal());	// No I18N
				row.set("END_TIME", System.currentTimeMillis());	// No I18N
				dataObject.updateRow(row);
				restoreIdentifiers.add((Long) row.get("RESTORE_IDENTIFIER"));	// No I18N
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception e)
		{
			LogWriter.office365.severe("O365RestoreUtil.checkAndUpdateInterruptedRestores " + LogWriter.getStackTrace(e));	// No I18N
		}
		return restoreIdentifiers;
	}

	/** The restore's row to the running operations' client-sync store, for the clients. */
	public static void populateOperationInfo(Long restoreIdentifier)
	{
		JSONObject row = DBUtil.getFirstRow("SELECT * FROM O365RestoreOperation WHERE RESTORE_IDENTIFIER = ?", restoreIdentifier);	// No I18N
		if (row != null)
		{
			ClientSyncManager.update("0", DataStoreType.RunningOperationInfo.id, "O365Restore_" + restoreIdentifier, row);	// No I18N
		}
	}
}
