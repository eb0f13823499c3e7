package com.calvodex.rmp.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardUtil
{
	/** Whether the domain's first backup has been started (a backup of it is in RMPOperationInfo). */
	public static boolean isADBackupInitiated(long domainId)
	{
		// A failed lookup also reads as not started, as getLatestBackup logs it and returns null.
		return getLatestBackup(domainId) != null;
	}

	/**
	 * The domain's latest backup, running or ended: {"d": domainId, "backupInfo": {OPERATION_ID,
	 * INITIATOR, START_TIME, STATUS (its name), COUNTS}}, without backupInfo when none was started.
	 */
	public static JSONObject getBackupInfo(Long domainId)
	{
		JSONObject backupInfo = new JSONObject();
		// The domain id is set even when the domain has no backup.
		backupInfo.put("d", domainId);
		Row operation = getLatestBackup(domainId);
		if (operation != null)
		{
			JSONObject progress = new JSONObject();
			progress.put("OPERATION_ID", operation.get("OPERATION_ID"));
			progress.put("INITIATOR", operation.get("INITIATOR"));
			progress.put("START_TIME", operation.get("START_TIME"));
			// STATUS holds an OperationStatus ordinal; a value outside 0 to 6 throws
			// ArrayIndexOutOfBoundsException here.
			progress.put("STATUS", OperationStatus.values()[(Integer) operation.get("STATUS")].name());
			progress.put("COUNTS", operation.get("COUNTS"));
			backupInfo.put("backupInfo", progress);
		}
		return backupInfo;
	}

	/** The latest backup operation of the domain, null when none. */
	private static Row getLatestBackup(long domainId)
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
			query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			// Only OPERATION_TYPE Backup, ordinal 0; FullBackup and DCFullBackup rows are not
			// counted.
			criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Backup.ordinal(), QueryConstants.EQUAL);
			query.setCriteria(criteria);
			// Descending OPERATION_ID, so the first row is the one with the highest id.
			query.addSortColumn(new SortColumn("RMPOperationInfo", "OPERATION_ID", false));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			return dataObject.isEmpty() ? null : dataObject.getFirstRow("RMPOperationInfo");
		}
		catch (Exception e)
		{
			LogWriter.dashboard.severe("DashboardUtil.getLatestBackup " + LogWriter.getStackTrace(e));	// No I18N
		}
		return null;
	}

	/** The tabs of the layout in LayoutTab: name key to tab id. */
	public static HashMap<String, Integer> getTabsVsIds(Long layoutId) throws Exception
	{
		HashMap<String, Integer> tabIds = new HashMap<>();
		DataObject dataObject = CommonUtil.getPersistence().get("LayoutTab", new Criteria(Column.getColumn("LayoutTab", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
		Iterator rows = dataObject.getRows("LayoutTab");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			// A TAB_NAME repeated in the layout keeps only the last row read.
			tabIds.put((String) row.get("TAB_NAME"), (Integer) row.get("TAB_ID"));
		}
		return tabIds;
	}

	/**
	 * The domain's operations, latest first, count of them from the start-th (from 1), each as
	 * [OPERATION_TYPE, INITIATOR, START_TIME, TIME_TAKEN, STATUS, COUNTS, OPERATION_ID].
	 */
	public static JSONArray getOperationInfoDataForClientSync(Long domainId, int start, int count) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
		query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn("RMPOperationInfo", "OPERATION_ID", false));
		query.setRange(new Range(start, count));
		JSONArray operations = new JSONArray();
		for (Iterator rows = CommonUtil.getPersistence().get(query).getRows("RMPOperationInfo"); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			JSONArray operation = new JSONArray();
			// The arrays carry no column names, so this order is the reply's format; reorder only
			// together with its readers.
			for (String column : new String[] { "OPERATION_TYPE", "INITIATOR", "START_TIME", "TIME_TAKEN", "STATUS", "COUNTS", "OPERATION_ID" })	// No I18N
			{
				// A null column is written as JSON null, so each array keeps seven entries.
				operation.put(row.get(column) == null ? JSONObject.NULL : row.get(column));
			}
			operations.put(operation);
		}
		return operations;
	}
}
