/*
 * Builds the data behind a backup dashboard for one account at a time, reading it through
 * SelectQuery and DataObject calls and returning counts, sizes and JSON payloads. All methods are
 * static and the class has no fields, so nothing is shared between calls and no call order is
 * needed. The two chart methods call getGWBackupOperations and getGWRestoreOperations and reshape
 * their OPERATIONS arrays into three stacked series, so the keys those lists write are what the
 * charts read. Most methods take the numeric ACCOUNT_ID, which getGWDomainIDByName resolves from a
 * name; the repository and recent-action methods take the name itself. Each method catches its own
 * exceptions, logs them, and returns a default or partly built result instead of throwing.
 */
package com.calvodex.rmp.gsuite.dashboard;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.licensemanager.GLicenseManagerServer;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleDashboardServer
{
	/**
	 * Resolves an account name to its ACCOUNT_ID, or returns null when no configuration matches or
	 * the lookup fails.
	 */
	public static Long getGWDomainIDByName(String domainName)
	{
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteAccountConfiguration"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteAccountConfiguration", "ACCOUNT_ID"));
			// The match ignores case, so any casing of the stored USER_ID finds the same row.
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "USER_ID"), domainName, QueryConstants.EQUAL_IGNORE_CASE));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject.isEmpty())
			{
				return null;
			}
			// When several rows match, only the first row's id is used; going through
			// String.valueOf lets parseLong accept whatever numeric type the row returns.
			return Long.parseLong(String.valueOf(dataObject.getFirstRow("RMPGSuiteAccountConfiguration").get("ACCOUNT_ID")));
		}
		catch (Exception e)
		{
			// A failure is logged and falls through to the null return below, so callers cannot
			// tell a missing account from a failed query.
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}
	
	/**
	 * Returns the total stored size of every backup run of the account's schedules, as the sum of
	 * the mail, contact, calendar and drive size columns.
	 */
	public static long getGWDomainBackupSize(long domainId)
	{
		DataSet dataSet = null;
		Connection connection = null;
		long domainBackupSize = 0L;
		try
		{
			SelectQuery sizeQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupOperation"));
			// Each column is wrapped in a SUM and given an alias so the four totals can be read
			// back from the DataSet by name.
			Column mailItemsSize = new Column("RMPGSuiteBackupOperation", "MAIL_ITEMS_SIZE").summation();
			Column contactItemsSize = new Column("RMPGSuiteBackupOperation", "CONTACT_ITEMS_SIZE").summation();
			Column calendarItemsSize = new Column("RMPGSuiteBackupOperation", "CALENDAR_ITEMS_SIZE").summation();
			Column driveItemsSize = new Column("RMPGSuiteBackupOperation", "DRIVE_ITEMS_SIZE").summation();
			mailItemsSize.setColumnAlias("MAIL_SIZE_SUM");
			contactItemsSize.setColumnAlias("CONTACT_SIZE_SUM");
			calendarItemsSize.setColumnAlias("CALENDAR_SIZE_SUM");
			driveItemsSize.setColumnAlias("DRIVE_SIZE_SUM");
			sizeQuery.addSelectColumn(mailItemsSize);
			sizeQuery.addSelectColumn(contactItemsSize);
			sizeQuery.addSelectColumn(calendarItemsSize);
			sizeQuery.addSelectColumn(driveItemsSize);
			// The operation table has no account column, so the inner join to the schedule table
			// is what lets the criteria below filter by ACCOUNT_ID.
			Join scheduleJoin = new Join("RMPGSuiteBackupOperation", "RMPGSuiteBackupSchedule", new String[] { "BACKUP_ID" }, new String[] { "BACKUP_ID" }, Join.INNER_JOIN);
			sizeQuery.addJoin(scheduleJoin);
			Criteria criteria = new Criteria(new Column("RMPGSuiteBackupSchedule", "ACCOUNT_ID"), domainId, QueryConstants.EQUAL);
			sizeQuery.setCriteria(criteria);
			List gbcList = new ArrayList();
			// An empty group-by list groups nothing, so the query aggregates over all matched rows
			// and returns a single row.
			GroupByClause gbc = new GroupByClause(gbcList);
			sizeQuery.setGroupByClause(gbc);
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(sizeQuery, connection);
			while (dataSet.next())
			{
				// A row adds to the total only when all four sums are non-null; when no operations
				// match, SQL SUM yields null and the result stays 0.
				if ((dataSet.getValue("MAIL_SIZE_SUM") != null) && (dataSet.getValue("CONTACT_SIZE_SUM") != null) && (dataSet.getValue("CALENDAR_SIZE_SUM") != null) && (dataSet.getValue("DRIVE_SIZE_SUM") != null))
				{
					// For example, sums of 700, 20, 5 and 1200 give a size of 1925.
					domainBackupSize += Long.parseLong(dataSet.getValue("MAIL_SIZE_SUM").toString()) + Long.parseLong(dataSet.getValue("CONTACT_SIZE_SUM").toString()) + Long.parseLong(dataSet.getValue("CALENDAR_SIZE_SUM").toString()) + Long.parseLong(dataSet.getValue("DRIVE_SIZE_SUM").toString());
				}
			}
			return domainBackupSize;
		}
		catch (Exception e)
		{
			// Failures are logged at info level, and the method then returns whatever was summed
			// before the failure.
			GUtil.getLogger().logInfo(LogWriter.getStackTrace(e));
		}
		finally
		{
			// Runs on both the normal return and the failure path, so the connection taken above
			// is handed back either way.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return domainBackupSize;
	}
	
	/**
	 * Returns DOMAIN_TOTAL_USERS and DOMAIN_LICENSED_USERS for one account; on failure the object
	 * may hold neither key or only the first.
	 */
	public static JSONObject getGWUsersDetails(long domainId)
	{
		JSONObject responseObject = new JSONObject();
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteUsers"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"));

			// Counts only rows not marked deleted and with TYPE 0, within the given account.
			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteUsers", "IS_DELETED"), false, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPGSuiteUsers", "TYPE"), 0, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"), domainId, QueryConstants.EQUAL);

			selectQuery.addSortColumn(new SortColumn("RMPGSuiteUsers", "USER_UNIQUE_ID", false));
			// FULL_RANGE lifts the row limit so the size below counts every matching user, not one
			// page of them.
			selectQuery.setRange(DBUtil.FULL_RANGE);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			responseObject.put( "DOMAIN_TOTAL_USERS", dataObject.size("RMPGSuiteUsers"));
			if (!dataObject.isEmpty())
			{
				// The licence count is asked of GLicenseManagerServer only when the account has
				// users; its TOTAL value is copied as returned.
				GResponse gResponse = GLicenseManagerServer.getLicensedUsers(new JSONObject().put("NEED_TOTAL", true).put("ACCOUNT_ID", domainId));
				responseObject.put( "DOMAIN_LICENSED_USERS", gResponse.get("TOTAL"));
			}
			else
			{
				// No users means no licensed users, so 0 is written without the extra lookup.
				responseObject.put( "DOMAIN_LICENSED_USERS", 0);
			}
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return responseObject;
	}
	
	/**
	 * Turns the latest run of each backup schedule into the failed, warning and success series of
	 * a stacked chart, with an HTML tooltip per point.
	 */
	public static JSONObject getGWBackupSummaryChartData(long domainId)
	{
		JSONObject retObj = new JSONObject();
		final RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
		try
		{
			JSONArray scheduleNames = new JSONArray();
			JSONArray successSeries = new JSONArray();
			JSONArray failedSeries = new JSONArray();
			JSONArray warningSeries = new JSONArray();
			// getGWBackupOperations reads FROM and SIZE, not pageNo or opType; with SIZE absent it
			// uses the full range, so every schedule is returned, sorted by ascending BACKUP_ID.
			JSONObject operationsInfo = getGWBackupOperations(new JSONObject().put("DOMAIN_ID", domainId).put("pageNo", 1).put("opType", "Backup").put("isAsc", true));
			JSONArray operations = operationsInfo.getJSONArray("OPERATIONS");
			for (int index = 0; index < operations.length(); index++)
			{
				JSONObject operationInfo = operations.getJSONObject(index);
				// Only runs with status 1 are plotted; optInt gives 0 for schedules that have no
				// OPERATION_STATUS.
				if (operationInfo.optInt("OPERATION_STATUS") == 1)
				{
					// The three series are filled together from the same operation, so point i in
					// each series always refers to the same schedule.
					successSeries.put(new JSONObject().put("y", operationInfo.getInt("SUCCESS_COUNT")).put("tooltip", operationInfo.getString("OPERATION_NAME") + "<br>Time: " + operationInfo.getString("OPERATION_TIME") + "<br>" + resBundle.getString("rmp.o365.backup.success") + ": " + operationInfo.get("SUCCESS_COUNT")));
					warningSeries.put(new JSONObject().put("y", operationInfo.getInt("WARNING_COUNT")).put("tooltip", operationInfo.getString("OPERATION_NAME") + "<br>Time: " + operationInfo.getString("OPERATION_TIME") + "<br>" + resBundle.getString("rmp.common.text.warning") + ": " + operationInfo.get("WARNING_COUNT")));
					failedSeries.put(new JSONObject().put("y", operationInfo.getInt("FAILURE_COUNT")).put("tooltip", operationInfo.getString("OPERATION_NAME") + "<br>Time: " + operationInfo.getString("OPERATION_TIME") + "<br>" + resBundle.getString("rmp.o365.backup.failed") + ": " + operationInfo.get("FAILURE_COUNT")));
				}
			}
			JSONArray seriesData = new JSONArray();
			// Series are added in the order failed, warning, success, each with its own fixed
			// color.
			seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#71c4ef").put("data", failedSeries));
			seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.common.text.warning")).put("color", "#229fe0").put("data", warningSeries));
			seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", successSeries));
			// SCHEDULE_NAMES is always sent as an empty array.
			retObj.put("SCHEDULE_NAMES", scheduleNames);
			retObj.put("SERIES_DATA", seriesData);
			// Because all three series grow together, an empty success series means the chart has
			// no points at all.
			retObj.put("SHOW_NO_DATA_AVAILABLE", successSeries.isEmpty());
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return retObj;
	}
	
	/**
	 * Builds the failed, skipped and success series for restore jobs in the same shape as the
	 * backup chart.
	 */
	public static JSONObject getGWRestoreSummaryChartData(long domainId)
	{
		JSONObject retObj = new JSONObject();
		final RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
		try
		{
			JSONArray scheduleNames = new JSONArray();
			JSONArray successSeries = new JSONArray();
			JSONArray failedSeries = new JSONArray();
			JSONArray warningSeries = new JSONArray();
			// As with the backup chart, SIZE is absent, so every restore job of the account is
			// read in ascending RESTORE_IDENTIFIER order.
			JSONObject operationsInfo = getGWRestoreOperations(new JSONObject().put("DOMAIN_ID", domainId).put("pageNo", 1).put("opType", "Restore").put("isAsc", true));
			JSONArray operations = operationsInfo.getJSONArray("OPERATIONS");
			for (int index = 0; index < operations.length(); index++)
			{
				JSONObject operationInfo = operations.getJSONObject(index);
				// A job is plotted only when its counts add up to more than 0; for example success
				// 3, failure 0, skipped 1 gives 4 and is kept, while 0, 0, 0 is left out.
				if ((operationInfo.getInt("SUCCESS_COUNT") + operationInfo.getInt("FAILURE_COUNT") + operationInfo.getInt("SKIPPED_COUNT")) > 0)
				{
					successSeries.put(new JSONObject().put("y", operationInfo.getInt("SUCCESS_COUNT")).put("tooltip", operationInfo.getString("OPERATION_NAME") + "<br>Time: " + operationInfo.getString("OPERATION_TIME") + "<br>" + resBundle.getString("rmp.o365.backup.success") + ": " + operationInfo.get("SUCCESS_COUNT")));
					// Skipped counts go into the warningSeries array but are labeled with the
					// skipped text.
					warningSeries.put(new JSONObject().put("y", operationInfo.getInt("SKIPPED_COUNT")).put("tooltip", operationInfo.getString("OPERATION_NAME") + "<br>Time: " + operationInfo.getString("OPERATION_TIME") + "<br>" + resBundle.getString("rmp.o365.backup.skipped") + ": " + operationInfo.get("SKIPPED_COUNT")));
					failedSeries.put(new JSONObject().put("y", operationInfo.getInt("FAILURE_COUNT")).put("tooltip", operationInfo.getString("OPERATION_NAME") + "<br>Time: " + operationInfo.getString("OPERATION_TIME") + "<br>" + resBundle.getString("rmp.o365.backup.failed") + ": " + operationInfo.get("FAILURE_COUNT")));
				}
			}
			JSONArray seriesData = new JSONArray();
			// The series order matches the backup chart (failed, skipped, success) but uses a
			// different color set.
			seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#74caa8").put("data", failedSeries));
			seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.skipped")).put("color", "#00B385").put("data", warningSeries));
			seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#008664").put("data", successSeries));
			retObj.put("SCHEDULE_NAMES", scheduleNames);
			retObj.put("SERIES_DATA", seriesData);
			retObj.put("SHOW_NO_DATA_AVAILABLE", successSeries.isEmpty());
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return retObj;
	}
	
	/**
	 * Reports how many licensed users belong to this account, how many belong to all other
	 * accounts, and how many licences remain in the subscription.
	 */
	public static JSONObject getGWLicenseDetails(long domainId)
	{
		JSONObject response = new JSONObject();
		
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupObjects")); // returns distinct user data by grouping
			Join join = new Join("RMPGSuiteBackupObjects", "RMPGSuiteUsers", new String[] {"USER_UNIQUE_ID"}, new String[] {"USER_UNIQUE_ID"}, Join.INNER_JOIN);
			selectQuery.addJoin(join);
			// The capacity of 5 is only a starting size; the list grows to hold all six group-by
			// columns.
			List<Column> groupByList = new ArrayList<>(5);
			groupByList.add(Column.getColumn("RMPGSuiteBackupObjects", "USER_UNIQUE_ID"));
			groupByList.add(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"));
			groupByList.add(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"));
			groupByList.add(Column.getColumn("RMPGSuiteUsers", "DISPLAY_NAME"));
			groupByList.add(Column.getColumn("RMPGSuiteUsers", "PRIMARY_EMAIL"));
			groupByList.add(Column.getColumn("RMPGSuiteUsers", "TYPE"));
			GroupByClause groupByClause = new GroupByClause(groupByList);
			selectQuery.setGroupByClause(groupByClause);
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"));
			// The users that count as licensed are decided by the criteria from
			// GLicenseManagerServer, not by an account filter here, so the rows cover every
			// account.
			selectQuery.setCriteria(GLicenseManagerServer.getUsersCriteria(null, true));
			selectQuery.addSortColumn(new SortColumn("RMPGSuiteUsers", "USER_UNIQUE_ID", false));
			selectQuery.setRange(DBUtil.FULL_RANGE);
			DataObject licensedUsersDO = CommonUtil.getPersistence().get(selectQuery);
			// One row per grouped user, so this is the licensed-user count across all accounts.
			int totalLicensedUsersCount =licensedUsersDO.size("RMPGSuiteUsers");
			int domainLicensedUsersCount = 0;
			int subscriptionCount = LicenseUtil.licenseSubscriptionCount(Environment.gsuite_user);
			for (Iterator licensedUsersIter = licensedUsersDO.getRows("RMPGSuiteUsers"); licensedUsersIter.hasNext(); )
			{
				Row row = (Row)licensedUsersIter.next();
				// The cast unboxes the stored Long; a row with a value of another type throws, and
				// the whole method returns an empty object.
				if((long)row.get("ACCOUNT_ID") == domainId) {
					domainLicensedUsersCount++;
				}
			}
			// -1 subscription count is passed through unchanged
			int remainingLicensesCount = (subscriptionCount==-1)?subscriptionCount:(subscriptionCount - totalLicensedUsersCount);
			
			// For example, a subscription of 50, 12 licensed users in total and 5 in this account
			// give 5, 7 and 38.
			response.put("DOMAIN_LICENSED_USERS_COUNT", domainLicensedUsersCount);
			response.put("OTHER_LICENSED_USERS_COUNT", (totalLicensedUsersCount - domainLicensedUsersCount));
			response.put("REMAINING_LICENSES_COUNT", remainingLicensesCount);
			
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	/**
	 * Lists the non-deleted backup schedules of one account, one page at a time, each with details
	 * of its latest backup run when it has one.
	 */
	public static GResponse getGWBackupOperations(JSONObject params)
	{
		GResponse response = new GResponse();
		try
		{
			// A missing DOMAIN_ID becomes -1, and missing FROM or SIZE become 0.
			long domainId = params.optLong("DOMAIN_ID", -1L);
			int from = params.optInt("FROM");
			int size = params.optInt("SIZE");
			// The search text is URL-decoded as UTF-8; without SEARCH_CRITERIA it is empty and
			// adds no filter.
			String searchCriteria = params.has("SEARCH_CRITERIA") ? URLDecoder.decode(GeneralUtil.replaceChar(params, "SEARCH_CRITERIA"), "UTF-8") : "";
			// pageNo echoes the FROM row offset, not a page number.
			response.put("pageNo", from);
			// OPERATIONS is put before the query runs, so the chart methods find the key even when
			// the query fails.
			response.put("OPERATIONS", new JSONArray());
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSchedule"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "*"));
			// With no isAsc flag the newest schedule ids come first.
			selectQuery.addSortColumn(new SortColumn("RMPGSuiteBackupSchedule", "BACKUP_ID", params.optBoolean("isAsc", false)));
			Criteria criteria = new Criteria(new Column("RMPGSuiteBackupSchedule", "ACCOUNT_ID"), domainId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPGSuiteBackupSchedule", "IS_DELETED"), false, QueryConstants.EQUAL);
			if ((searchCriteria != null) && (!(searchCriteria.isEmpty())))
			{
				// The search term is passed through QueryUtil.mickeyCriteriaEscape before being
				// matched as a substring of the schedule name.
				criteria = criteria.and(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_SCHEDULE_NAME"), QueryUtil.mickeyCriteriaEscape(searchCriteria), QueryConstants.CONTAINS, false);
			}
			selectQuery.setCriteria(criteria);
			// A SIZE of 0 means no paging: every matching schedule is returned.
			selectQuery.setRange((size != 0) ? new Range(from, size) : DBUtil.FULL_RANGE);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// totalRows and rowsCount both hold the size of the fetched page, so with paging they
			// never exceed SIZE.
			int rowsCount = dataObject.size("RMPGSuiteBackupSchedule");
			response.put("totalRows", rowsCount);
			response.put("rowsCount", rowsCount);
			if (!(dataObject.isEmpty()))
			{
				Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackupSchedule");
				while (rows.hasNext())
				{
					JSONObject scheduleDetails = new JSONObject();
					Row row = rows.next();
					// A schedule with no latest backup gets only its id and name, and the summary
					// chart leaves it out.
					Long latestBackupIdentifier = (Long) row.get("LATEST_BACKUP_IDENTIFIER");
					if (latestBackupIdentifier != null)
					{
						// Each schedule with a latest backup costs one extra lookup to read that
						// run's row.
						DataObject operationDataObject = GBackupUtil.getBackupOperationDataObject(latestBackupIdentifier);
						Row operationRow = operationDataObject.getFirstRow("RMPGSuiteBackupOperation");
		
						scheduleDetails.put("OPERATION_TIME", DateTimeUtil.formatDate((Long) operationRow.get("BACKUP_TIME")));
						scheduleDetails.put("OPERATION_STATUS", operationRow.get("BACKUP_STATUS"));
						scheduleDetails.put("SUCCESS_COUNT", operationRow.get("SUCCESS_COUNT"));
						scheduleDetails.put("FAILURE_COUNT", operationRow.get("FAILURE_COUNT"));
						scheduleDetails.put("WARNING_COUNT", operationRow.get("WARNING_COUNT"));
						// BACKUP_DURATION is divided by 1000 before formatting, so a value of
						// 90500 is formatted as 90.
						scheduleDetails.put("OPERATION_DURATION", GeneralUtil.formatTimeUnit((Long) operationRow.get("BACKUP_DURATION") / 1000L));
					}
					// Id and name are written for every schedule, whether or not it has a latest
					// run.
					scheduleDetails.put("OPERATION_IDENTIFIER", row.get("BACKUP_ID"));
					scheduleDetails.put("OPERATION_NAME", row.get("BACKUP_SCHEDULE_NAME"));
					response.getJSONArray("OPERATIONS").put(scheduleDetails);
				}
			}
			// Reached only when nothing above threw; after a failure the response carries the log
			// entry but no success mark.
			response.success();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	/**
	 * Lists one account's restore jobs, one page at a time, with time, duration, status and
	 * per-item counts.
	 */
	public static GResponse getGWRestoreOperations(JSONObject params)
	{
		GResponse response = new GResponse();
		try
		{
			long domainId = params.optLong("DOMAIN_ID", -1L);
			int from = params.optInt("FROM");
			int size = params.optInt("SIZE");
			String searchCriteria = params.has("SEARCH_CRITERIA") ? URLDecoder.decode(GeneralUtil.replaceChar(params, "SEARCH_CRITERIA"), "UTF-8") : "";
			response.put("pageNo", from);
			response.put("OPERATIONS", new JSONArray());
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteRestoreOperation"));
			// Both joins use join type 1, chaining each restore to its backup run and that run to
			// its schedule.
			Join join = new Join("RMPGSuiteRestoreOperation", "RMPGSuiteBackupOperation", new String[] {"BACKUP_IDENTIFIER"}, new String[] {"BACKUP_IDENTIFIER"}, 1);
			selectQuery.addJoin(join);
			Join scheduleJoin = new Join("RMPGSuiteBackupOperation", "RMPGSuiteBackupSchedule", new String[] {"BACKUP_ID"}, new String[] {"BACKUP_ID"}, 1);
			selectQuery.addJoin(scheduleJoin);
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_IDENTIFIER"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_JOB_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_DURATION"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "SUCCESS_COUNT"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "FAILURE_COUNT"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "SKIPPED_COUNT"));
			// With no isAsc flag the newest restore ids come first.
			selectQuery.addSortColumn(new SortColumn("RMPGSuiteRestoreOperation", "RESTORE_IDENTIFIER", params.optBoolean("isAsc", false)));
			// Unlike the backup list, no IS_DELETED filter is applied; the account id is read from
			// the restore table itself.
			Criteria criteria = new Criteria(new Column("RMPGSuiteRestoreOperation", "ACCOUNT_ID"), domainId, QueryConstants.EQUAL);
			if ((searchCriteria != null) && (!(searchCriteria.isEmpty())))
			{
				criteria = criteria.and(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_JOB_NAME"), QueryUtil.mickeyCriteriaEscape(searchCriteria), QueryConstants.CONTAINS, false);
			}
			selectQuery.setCriteria(criteria);
			// As with backups, a SIZE of 0 returns every matching restore job.
			selectQuery.setRange((size != 0) ? new Range(from, size) : DBUtil.FULL_RANGE);
			CVTableModel model = DBUtil.getCVTableModel(selectQuery);
			int rowCount = model.getRowCount();
			response.put("totalRows", rowCount);
			response.put("rowsCount", rowCount);
			// column indexes follow the select column order above
			for (int i = 0; i < rowCount; ++i)
			{
				// Values 2 and 3 are cast to Long; duration is divided by 1000 before formatting,
				// as in the backup list.
				response.getJSONArray("OPERATIONS").put(new JSONObject().put("OPERATION_IDENTIFIER", model.getValueAt(i, 0)).put("OPERATION_NAME", model.getValueAt(i, 1)).put("OPERATION_TIME", DateTimeUtil.formatDate((Long) model.getValueAt(i, 2))).put("OPERATION_DURATION", GeneralUtil.formatTimeUnit((Long) model.getValueAt(i, 3) / 1000L)).put("OPERATION_STATUS", model.getValueAt(i, 4)).put("SUCCESS_COUNT", model.getValueAt(i, 5)).put("FAILURE_COUNT", model.getValueAt(i, 6)).put("SKIPPED_COUNT", model.getValueAt(i, 7)));
			}
			// Reached only when the loop finished; a failure leaves the response without a success
			// mark.
			response.success();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	/**
	 * Lists the storage repositories used by any backup schedule of the named account, each as an
	 * object of string values.
	 */
	public static JSONObject getGWRepositoryInfo(String domainName)
	{
		JSONObject response = new JSONObject();
		try
		{
			JSONArray repositoryDetails = new JSONArray();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			List<Column> columnList = new ArrayList<Column>();
			// This list drives both the selected columns and the keys of each output object, so
			// adding a column here adds it to the output too.
			columnList.add(new Column("RMPStorageRepository","REPOSITORY_NAME"));
			columnList.add(new Column("RMPStorageRepository","REPOSITORY_PATH"));
			columnList.add(new Column("RMPStorageRepository","REPOSITORY_CAPACITY"));
			columnList.add(new Column("RMPStorageRepository","REPOSITORY_FREE_SPACE"));
			columnList.add(new Column("RMPStorageRepository","BACKUP_SIZE"));
			columnList.add(new Column("RMPStorageRepository","REPOSITORY_TYPE"));
			columnList.add(new Column("RMPStorageRepository","IS_DELETED"));
			columnList.add(new Column("RMPStorageRepository","REPOSITORY_ID"));
			selectQuery.addSelectColumns(columnList);

			// The inner joins keep only repositories that at least one backup schedule of this
			// account uses.
			Join repoJoinBackupSchedule = new Join("RMPStorageRepository", "RMPGSuiteBackupSchedule", new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(repoJoinBackupSchedule);

			Join accountConfJoin = new Join("RMPGSuiteBackupSchedule", "RMPGSuiteAccountConfiguration", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(accountConfJoin);
			Criteria userIdCriteria = new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "USER_ID"), domainName, QueryConstants.EQUAL_IGNORE_CASE);
			// A name with "@" is matched against TYPE 0 entries and any other name against TYPE 1;
			// a null name throws here and an empty result is returned.
			userIdCriteria = userIdCriteria.and(new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "TYPE"), domainName.contains("@")? 0 : 1, QueryConstants.EQUAL));
			selectQuery.setCriteria(userIdCriteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			for(Iterator iterator = dataObject.getRows("RMPStorageRepository"); iterator.hasNext();)
			{
				Row row = (Row)iterator.next();
				JSONObject repositoryInfo = new JSONObject();
				for(int columnId = 0; columnId<columnList.size(); columnId++) 
				{
					Column column = columnList.get(columnId);
					// Every value is sent as a string, and a null column becomes an empty string
					// so each key is always present.
					repositoryInfo.put(column.getColumnName(), row.get(column.getColumnName()) != null?row.get(column.getColumnName()).toString():"");
				}
				repositoryDetails.put(repositoryInfo);
			}
			response.put("REPOSITORIES", repositoryDetails);
			return response;
		}
		catch (Exception ex)
		{
			GUtil.getLogger().logExceptionStackTrace(ex);
		}
		return response;
	}

	/**
	 * Returns the latest backup and restore runs of the accounts whose USER_ID contains the given
	 * name, as alert entries; alertsList is always set, even after a failure.
	 */
	public static GResponse getGWRecentActions(String domainName)
	{
		GResponse response = new GResponse();
		Connection connection = null;
		DataSet dataSet = null;
		JSONArray alertsList = new JSONArray();
		try
		{
			connection = RelationalAPI.getInstance().getConnection();

			// A constant function column named TYPE tags each row with the text "Backup" or
			// "Restore" so the two kinds stay apart after the union.
			Column backupColumn = Column.createFunction("DUMMY_COL", new Object[] { "Backup" });
			backupColumn.setDataType("CHAR");
			backupColumn.setColumnAlias("TYPE");
			
			Column restoreColumn = Column.createFunction("DUMMY_COL", new Object[] { "Restore" });
			restoreColumn.setDataType("CHAR");
			restoreColumn.setColumnAlias("TYPE");
			
			// Backup runs reach the account through their schedule, which also supplies the
			// schedule name.
			SelectQuery backupQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupOperation"));
			backupQuery.addSelectColumn(new Column("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"));
			backupQuery.addSelectColumn(new Column("RMPGSuiteBackupOperation", "BACKUP_TIME"));
			backupQuery.addSelectColumn(new Column("RMPGSuiteBackupOperation", "BACKUP_STATUS"));
			backupQuery.addSelectColumn(new Column("RMPGSuiteBackupOperation", "INITIATOR"));
			backupQuery.addSelectColumn(new Column("RMPGSuiteBackupSchedule", "BACKUP_SCHEDULE_NAME"));
			backupQuery.addSelectColumn(new Column("RMPGSuiteAccountConfiguration", "USER_ID"));
			backupQuery.addSelectColumn(backupColumn);
			// CONTAINS matches the name anywhere in USER_ID, so user accounts within that domain
			// match as well as the domain itself.
			backupQuery.setCriteria(new Criteria(new Column("RMPGSuiteAccountConfiguration", "USER_ID"), domainName, QueryConstants.CONTAINS, false));
			Join scheduleJoin = new Join("RMPGSuiteBackupOperation", "RMPGSuiteBackupSchedule", new String[] {"BACKUP_ID"}, new String[] {"BACKUP_ID"}, Join.INNER_JOIN);
			Join backupVsAccountJoin = new Join("RMPGSuiteBackupSchedule", "RMPGSuiteAccountConfiguration", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN);
			backupQuery.addJoin(scheduleJoin);
			backupQuery.addJoin(backupVsAccountJoin);

			// The restore select lists its columns in the same order and number as the backup
			// select so the union lines up column by column.
			SelectQuery restoreQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteRestoreOperation"));
			restoreQuery.addSelectColumn(new Column("RMPGSuiteRestoreOperation", "RESTORE_IDENTIFIER"));
			restoreQuery.addSelectColumn(new Column("RMPGSuiteRestoreOperation", "RESTORE_TIME"));
			restoreQuery.addSelectColumn(new Column("RMPGSuiteRestoreOperation", "STATUS"));
			restoreQuery.addSelectColumn(new Column("RMPGSuiteRestoreOperation", "INITIATOR"));
			restoreQuery.addSelectColumn(new Column("RMPGSuiteRestoreOperation", "RESTORE_JOB_NAME"));
			restoreQuery.addSelectColumn(new Column("RMPGSuiteAccountConfiguration", "USER_ID"));
			restoreQuery.addSelectColumn(restoreColumn);
			restoreQuery.setCriteria(new Criteria(new Column("RMPGSuiteAccountConfiguration", "USER_ID"), domainName, QueryConstants.CONTAINS, false));
			// A restore row carries its own ACCOUNT_ID, so it joins the account table directly
			// with no schedule join.
			Join restoreVsAccountJoin = new Join("RMPGSuiteRestoreOperation", "RMPGSuiteAccountConfiguration", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN);
			restoreQuery.addJoin(restoreVsAccountJoin);

			// In the union, values take the column names of the first query, so restore time,
			// status and job name are read below as BACKUP_TIME, BACKUP_STATUS and
			// BACKUP_SCHEDULE_NAME.
			UnionQuery unionQuery = new UnionQueryImpl(backupQuery, restoreQuery, true);

			// Range(1, 10) caps the result, and together with the sort below it keeps only the
			// most recent actions.
			unionQuery.setRange(new Range(1, 10));
			// The sort names the backup column, which also orders the restore rows, since their
			// time fills the same union column.
			unionQuery.addSortColumn(new SortColumn("RMPGSuiteBackupOperation", "BACKUP_TIME", false));

			dataSet = RelationalAPI.getInstance().executeQuery(unionQuery, connection);

			while (dataSet.next())
			{
				JSONObject alert = new JSONObject();
				// The cast unboxes an Integer; a status of another type throws and leaves an empty
				// or partial list.
				int operationStatus = (int) dataSet.getValue("BACKUP_STATUS");
				// Status 1 maps to success; 2, -1, -2 and -4 map to attention; any other value,
				// such as -3 or 0, maps to critical.
				alert.put("type", (operationStatus == 1 ? "success" : ((operationStatus == 2 || operationStatus == -1 || operationStatus == -2 || operationStatus == -4) ? "attention" : "critical")));
				// A USER_ID without "@" (a domain account) is the domain itself.
				String userId = dataSet.getAsString("USER_ID");
				// indexOf returns -1 when there is no "@", and -1 + 1 = 0 makes substring return
				// the whole USER_ID.
				alert.put("domain", dataSet.getAsString("BACKUP_SCHEDULE_NAME")+"("+userId.substring(userId.indexOf('@') + 1) +")");
				alert.put("operationName", dataSet.getAsString("TYPE"));
				alert.put("technician", dataSet.getAsString("INITIATOR"));
				alert.put("operationStatus", GConstants.OperationStatus.getStatusString(operationStatus));
				// For restore rows this is the restore time, taken from the shared union column.
				alert.put("reportedTime", DateTimeUtil.formatDate(dataSet.getAsLong("BACKUP_TIME")));
				alertsList.put(alert);
			}
		}
		catch (Exception e)
		{
			// The failure is only logged; alerts built before it stay in the list.
			LogWriter.dashboard.severe("Exception at ListChartDataProvider: fetchin data set:" + LogWriter.getStackTrace(e));

		}
		finally
		{
			// Closing the cursor and connection, putting the list and marking success all run on
			// every path, so callers get success even after a failed query.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
			response.put("alertsList", alertsList);
			response.success();
		}
		return response;
	}
}
