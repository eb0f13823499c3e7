package com.calvodex.rmp.sharepoint.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.constants.OperationStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Restore steps, warnings and downloads as the status views read them, and the row helpers the
 * restore server shares. STATUS columns hold OperationStatus ordinals; the JSON gives their names.
 */
public class SPRestoreUtil
{
	/**
	 * Package-visible because SPRestoreServer.getLists reports the same columns.
	 */
	static final String[] STEP_COLUMNS = { "STEP_ID", "RESTORE_ID", "WEB_ID", "LIST_ID", "LIST_TITLE", "BASE_TYPE", "STATUS", "TOTAL_COUNT", "SUCCESS_COUNT", "FAILED_COUNT", "WARNING_COUNT" };	// No I18N
	private static final String[] COUNT_COLUMNS = { "TOTAL_COUNT", "SUCCESS_COUNT", "FAILED_COUNT", "WARNING_COUNT" };	// No I18N

	/** Steps by restoreId (or, without it, of the restores of backupId), searchQuery in the list title, page pageNo of stepsLimit. */
	public static JSONObject formRestoreStepsWithFilter(JSONObject params, Long restoreId) throws Exception
	{
		Criteria criteria = restoreId != null ? eq("SPRestoreSteps", "RESTORE_ID", restoreId) : null;	// No I18N
		if (restoreId == null)
		{
			List<Object> restoreIds = new ArrayList<>();
			rows("SPRestoreOperation", eq("SPRestoreOperation", "BACKUP_ID", params.getLong("backupId")), "RESTORE_ID").forEach(row -> restoreIds.add(row.get("RESTORE_ID")));	// No I18N
			// Without a restoreId, the steps of every restore of backupId are matched.
			criteria = new Criteria(Column.getColumn("SPRestoreSteps", "RESTORE_ID"), restoreIds.toArray(), QueryConstants.IN);	// No I18N
		}
		if (params.has("searchQuery"))
		{
			criteria = criteria.and(new Criteria(Column.getColumn("SPRestoreSteps", "LIST_TITLE"), params.getString("searchQuery"), QueryConstants.CONTAINS, false));	// No I18N
		}
		List<Row> steps = rows("SPRestoreSteps", criteria, "STEP_ID");	// No I18N
		// count is the number that matched before paging, so the view can show the number of
		// pages.
		return new JSONObject().put("restoresteps", json(page(steps, params.optInt("pageNo", 1), params.optInt("stepsLimit")), STEP_COLUMNS)).put("count", steps.size());	// No I18N
	}

	/** The restore's operation row with its steps' counts summed. */
	public static JSONObject formRestoreStepsSummary(Long restoreId) throws Exception
	{
		Row operation = rows("SPRestoreOperation", eq("SPRestoreOperation", "RESTORE_ID", restoreId), "RESTORE_ID").get(0);	// No I18N
		JSONObject summary = json(List.of(operation), "RESTORE_ID", "TENANT_ID", "BACKUP_ID", "INITIATOR", "STATUS", "START_TIME", "END_TIME").getJSONObject(0);	// No I18N
		List<Row> steps = rows("SPRestoreSteps", eq("SPRestoreSteps", "RESTORE_ID", restoreId), "STEP_ID");	// No I18N
		summary.put("LISTS_COUNT", steps.size());	// No I18N
		for (String column : COUNT_COLUMNS)
		{
			// A restore with no steps gives 0 for each count.
			summary.put(column, steps.stream().mapToInt(step -> (Integer) step.get(column)).sum());
		}
		return summary;
	}

	/** The restore's steps ({"restoresteps": [...], "count": n}); while it runs only those not yet ended. */
	public static JSONObject formRestoreStepsData(Long restoreId, boolean isRunning, Criteria filter) throws Exception
	{
		Criteria criteria = eq("SPRestoreSteps", "RESTORE_ID", restoreId).and(filter);	// No I18N
		criteria = isRunning ? criteria.and(notEnded("SPRestoreSteps")) : criteria;	// No I18N
		List<Row> steps = rows("SPRestoreSteps", criteria, "STEP_ID");	// No I18N
		return new JSONObject().put("restoresteps", json(steps, STEP_COLUMNS)).put("count", steps.size());	// No I18N
	}

	public static JSONArray getWarnings(Long stepId) throws Exception
	{
		return json(rows("SPRestoreWarnings", eq("SPRestoreWarnings", "STEP_ID", stepId), "WARNING_ID"), "ITEM_REF", "MESSAGE");	// No I18N
	}

	/** The tenant's downloads, newest first, page pageNo of limit. */
	public static JSONArray getDownloadStatus(JSONObject params) throws Exception
	{
		List<Row> downloads = rows("SPDownloadOperation", eq("SPDownloadOperation", "TENANT_ID", params.getLong("TENANT_ID")), "-DOWNLOAD_ID");	// No I18N
		return json(page(downloads, params.optInt("pageNo", 1), params.optInt("limit")), "DOWNLOAD_ID", "BACKUP_ID", "WEB_ID", "LIST_ID", "FOLDER", "INITIATOR", "STATUS", "FILES_COUNT", "ZIP_PATH", "START_TIME", "END_TIME");	// No I18N
	}

	public static int getDownloadSitesCount(JSONObject params) throws Exception
	{
		return rows("SPDownloadOperation", eq("SPDownloadOperation", "TENANT_ID", params.getLong("TENANT_ID")), "DOWNLOAD_ID").size();	// No I18N
	}

	static Criteria notEnded(String table)
	{
		// Initiated and Processing are the statuses not yet ended, the same pair that startup
		// marks Interrupted.
		return new Criteria(Column.getColumn(table, "STATUS"), new int[] { OperationStatus.Initiated.ordinal(), OperationStatus.Processing.ordinal() }, QueryConstants.IN);	// No I18N
	}

	static Criteria eq(String table, String column, Object value)
	{
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	/** The table's rows matching the criteria, sorted by a column ("-COLUMN" for descending). */
	static List<Row> rows(String table, Criteria criteria, String sortColumn) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(criteria);
		// A leading '-' means descending and is stripped to get the column name: '-RESTORE_ID'
		// sorts newest first.
		query.addSortColumn(new SortColumn(table, sortColumn.replace("-", ""), !sortColumn.startsWith("-")));
		List<Row> rows = new ArrayList<>();
		Iterator iterator = CommonUtil.getPersistence().get(query).getRows(table);
		iterator.forEachRemaining(row -> rows.add((Row) row));
		return rows;
	}

	/** Page pageNo (from 1) of limit rows; all rows when limit is 0. */
	static List<Row> page(List<Row> rows, int pageNo, int limit)
	{
		// Example: 25 rows, pageNo 3, limit 10 give rows 20 to 24. A pageNo past the end gives an
		// empty list.
		int from = Math.min(rows.size(), (pageNo - 1) * limit);
		return limit == 0 ? rows : rows.subList(from, Math.min(rows.size(), from + limit));
	}

	static JSONArray json(List<Row> rows, String... columns)
	{
		JSONArray array = new JSONArray();
		for (Row row : rows)
		{
			JSONObject object = new JSONObject();
			for (String column : columns)
			{
				Object value = row.get(column);
				// STATUS is stored as an ordinal and shown by name, so reordering OperationStatus
				// changes what stored rows mean.
				object.put(column, column.equals("STATUS") && value != null ? OperationStatus.values()[(Integer) value].name() : value);	// No I18N
			}
			array.put(object);
		}
		return array;
	}

	/** Inserts a row from column/value pairs and returns it with its generated key. */
	static Row add(String table, Object... columnsAndValues) throws Exception
	{
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2)
		{
			// Even positions hold column names and odd positions their values, so the count must
			// be even.
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		WritableDataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
		return row;
	}

	/** Sets columns of the row whose key column holds id. */
	static void update(String table, String keyColumn, long id, Object... columnsAndValues) throws Exception
	{
		UpdateQuery query = new UpdateQueryImpl(table);
		for (int i = 0; i < columnsAndValues.length; i += 2)
		{
			query.setUpdateColumn((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		query.setCriteria(eq(table, keyColumn, id));
		CommonUtil.getPersistence().update(query);
	}
}
