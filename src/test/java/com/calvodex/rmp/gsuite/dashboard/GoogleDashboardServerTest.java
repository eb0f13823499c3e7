/*
 * Calls the static query methods of GoogleDashboardServer against Google Workspace rows inserted
 * once for the class. It checks counts, sizes, paging, search, charts, repositories and the
 * recent-actions feed. insertRows sets up two accounts: a domain account, whose USER_ID is the
 * domain, and a mail account, whose USER_ID is an address. The domain account has a daily and a
 * weekly schedule that share one repository and have one run each, plus a deleted schedule and one
 * that never ran. backup() and restore() fill in fixed durations of 90500 ms and 2000 ms, and
 * restore() sets STATUS 2 when failures are given and 1 otherwise. The tests only read, so they
 * can share these rows until deleteRows removes them.
 */
package com.calvodex.rmp.gsuite.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.TestRows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GoogleDashboardServerTest
{
	static TestRows rows = new TestRows();
	static long domain, mailDomain, repository, daily, weekly;

	@BeforeAll
	static void insertRows() throws Exception
	{
		domain = rows.id("RMPGSuiteAccountConfiguration", "ACCOUNT_ID", "USER_ID", "Example-Test.COM", "TYPE", 1);
		mailDomain = rows.id("RMPGSuiteAccountConfiguration", "ACCOUNT_ID", "USER_ID", "admin@other-test.org", "TYPE", 0);
		repository = rows.id("RMPStorageRepository", "REPOSITORY_ID", "REPOSITORY_NAME", "repo1", "REPOSITORY_PATH", "/backup/one", "BACKUP_SIZE", 2048L);
		daily = rows.id("RMPGSuiteBackupSchedule", "BACKUP_ID", "ACCOUNT_ID", domain, "BACKUP_SCHEDULE_NAME", "Daily mail", "REPOSITORY_ID", repository);
		weekly = rows.id("RMPGSuiteBackupSchedule", "BACKUP_ID", "ACCOUNT_ID", domain, "BACKUP_SCHEDULE_NAME", "Weekly_drive", "REPOSITORY_ID", repository);
		// These two schedules have no runs, so they add nothing to the lists, charts or recent
		// actions below.
		rows.add("RMPGSuiteBackupSchedule", "ACCOUNT_ID", domain, "BACKUP_SCHEDULE_NAME", "Deleted", "IS_DELETED", true);
		rows.add("RMPGSuiteBackupSchedule", "ACCOUNT_ID", domain, "BACKUP_SCHEDULE_NAME", "Not run yet");
		long other = rows.id("RMPGSuiteBackupSchedule", "BACKUP_ID", "ACCOUNT_ID", mailDomain, "BACKUP_SCHEDULE_NAME", "Mailbox");
		// The daily run stores 10 + 20 + 30 + 40 = 100 bytes and the weekly run 4, which gives the
		// domain's 104.
		long dailyRun = backup(daily, 1000L, 1, 5, 1, new long[] {10, 20, 30, 40});
		long weeklyRun = backup(weekly, 2000L, -3, 0, 4, new long[] {1, 1, 1, 1});
		backup(other, 3000L, 1, 2, 0, new long[] {500, 500, 500, 500});
		TestRows.sql("UPDATE RMPGSuiteBackupSchedule SET LATEST_BACKUP_IDENTIFIER = ? WHERE BACKUP_ID = ?", dailyRun, daily);
		TestRows.sql("UPDATE RMPGSuiteBackupSchedule SET LATEST_BACKUP_IDENTIFIER = ? WHERE BACKUP_ID = ?", weeklyRun, weekly);
		restore(domain, dailyRun, "Restore mails", 4000L, 3, 0, 1);
		restore(domain, dailyRun, "Empty restore", 5000L, 0, 0, 0);
		// This restore has no backup identifier; it belongs to the mail account through ACCOUNT_ID
		// alone.
		restore(mailDomain, null, "Mail restore", 6000L, 1, 2, 0);
		long u1 = user(domain, 0, false);
		user(domain, 0, false);
		// The domain's users: two live users of type 0, one deleted user and one of type 1. Only
		// the first user is in backups, and in both schedules.
		user(domain, 0, true);
		user(domain, 1, false);
		long u5 = user(mailDomain, 0, false);
		rows.add("RMPGSuiteBackupObjects", "USER_UNIQUE_ID", u1, "BACKUP_ID", daily);
		rows.add("RMPGSuiteBackupObjects", "USER_UNIQUE_ID", u1, "BACKUP_ID", weekly);
		rows.add("RMPGSuiteBackupObjects", "USER_UNIQUE_ID", u5, "BACKUP_ID", other);
	}

	static long backup(long schedule, long time, int status, int success, int failure, long[] sizes) throws Exception
	{
		return rows.id("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER", "BACKUP_ID", schedule, "BACKUP_TIME", time, "BACKUP_STATUS", status, "BACKUP_DURATION", 90500L, "INITIATOR", "admin", "SUCCESS_COUNT", success, "FAILURE_COUNT", failure, "WARNING_COUNT", 0, "MAIL_ITEMS_SIZE", sizes[0], "CONTACT_ITEMS_SIZE", sizes[1], "CALENDAR_ITEMS_SIZE", sizes[2], "DRIVE_ITEMS_SIZE", sizes[3]);
	}

	static void restore(long account, Long backup, String name, long time, int success, int failure, int skipped) throws Exception
	{
		rows.add("RMPGSuiteRestoreOperation", "ACCOUNT_ID", account, "BACKUP_IDENTIFIER", backup, "RESTORE_JOB_NAME", name, "RESTORE_TIME", time, "RESTORE_DURATION", 2000L, "STATUS", failure > 0 ? 2 : 1, "INITIATOR", "tech", "SUCCESS_COUNT", success, "FAILURE_COUNT", failure, "SKIPPED_COUNT", skipped);
	}

	static long user(long account, int type, boolean deleted) throws Exception
	{
		return rows.id("RMPGSuiteUsers", "USER_UNIQUE_ID", "ACCOUNT_ID", account, "TYPE", type, "IS_DELETED", deleted, "DISPLAY_NAME", "u");
	}

	@AfterAll
	static void deleteRows() throws Exception
	{
		rows.deleteAll();
	}

	@Test
	void domainIdIgnoresCaseAndSizeSumsAllItems()
	{
		assertEquals(domain, GoogleDashboardServer.getGWDomainIDByName("example-test.com"));
		assertNull(GoogleDashboardServer.getGWDomainIDByName("missing-test.com"));
		assertEquals(104L, GoogleDashboardServer.getGWDomainBackupSize(domain));
		// An account with no runs gives 0, not null.
		assertEquals(0L, GoogleDashboardServer.getGWDomainBackupSize(-5L));
	}

	@Test
	void usersAndLicences()
	{
		JSONObject users = GoogleDashboardServer.getGWUsersDetails(domain);
		// The total counts the two live type 0 users, leaving out the deleted user and the type 1
		// user. The licensed count takes u1 once, although it is in two schedules.
		assertEquals(2, users.getInt("DOMAIN_TOTAL_USERS"));
		assertEquals(1, users.getInt("DOMAIN_LICENSED_USERS"));
		JSONObject licences = GoogleDashboardServer.getGWLicenseDetails(domain);
		assertEquals(1, licences.getInt("DOMAIN_LICENSED_USERS_COUNT"));
		// The other account's backed-up user takes another licence, and 8 remain after these 2.
		assertEquals(1, licences.getInt("OTHER_LICENSED_USERS_COUNT"));
		assertEquals(8, licences.getInt("REMAINING_LICENSES_COUNT"));
	}

	@Test
	void backupOperationsPageSearchAndChart()
	{
		// Ascending order puts the daily run first, so FROM 1 with SIZE 1 returns only that run.
		JSONArray page = GoogleDashboardServer.getGWBackupOperations(new JSONObject().put("DOMAIN_ID", domain).put("FROM", 1).put("SIZE", 1).put("isAsc", true)).getJSONArray("OPERATIONS");
		assertEquals(1, page.length());
		assertEquals("Daily mail", page.getJSONObject(0).getString("OPERATION_NAME"));
		// 90500 ms is 1 minute and 30.5 seconds; the half second is dropped.
		assertEquals("1 min 30 sec", page.getJSONObject(0).getString("OPERATION_DURATION"));
		// "_" is matched literally and the name case-insensitively; "y+" decodes to "y+" and matches nothing.
		JSONObject search = GoogleDashboardServer.getGWBackupOperations(new JSONObject().put("DOMAIN_ID", domain).put("SEARCH_CRITERIA", "Y_"));
		assertEquals(1, search.getInt("totalRows"));
		// "Daily mail" has "y " but not "y_", so only the weekly schedule matches.
		assertEquals("Weekly_drive", search.getJSONArray("OPERATIONS").getJSONObject(0).getString("OPERATION_NAME"));
		assertEquals(0, GoogleDashboardServer.getGWBackupOperations(new JSONObject().put("DOMAIN_ID", domain).put("SEARCH_CRITERIA", "y+")).getInt("totalRows"));
		assertTrue(search.getBoolean("SUCCESS"));

		JSONObject chart = GoogleDashboardServer.getGWBackupSummaryChartData(domain);
		JSONArray series = chart.getJSONArray("SERIES_DATA");
		// The Success series has a single point, the daily run's 5.
		assertEquals(1, series.getJSONObject(0).getJSONArray("data").getJSONObject(0).getInt("y"));
		assertEquals(5, series.getJSONObject(2).getJSONArray("data").getJSONObject(0).getInt("y"));
		assertEquals(1, series.getJSONObject(2).getJSONArray("data").length());
		assertEquals("Success", series.getJSONObject(2).getString("name"));
		assertFalse(chart.getBoolean("SHOW_NO_DATA_AVAILABLE"));
	}

	@Test
	void restoreOperationsAndChart()
	{
		JSONArray restores = GoogleDashboardServer.getGWRestoreOperations(new JSONObject().put("DOMAIN_ID", domain)).getJSONArray("OPERATIONS");
		assertEquals(2, restores.length());
		// Restores are listed newest first, so the one at time 5000 comes before the one at 4000.
		// Its 2000 ms reads "2 sec".
		assertEquals("Empty restore", restores.getJSONObject(0).getString("OPERATION_NAME"));
		assertEquals("2 sec", restores.getJSONObject(0).getString("OPERATION_DURATION"));
		JSONArray series = GoogleDashboardServer.getGWRestoreSummaryChartData(domain).getJSONArray("SERIES_DATA");
		assertEquals(1, series.getJSONObject(1).getJSONArray("data").length());
		// The second series holds only the 1 skipped item of the first restore, because the
		// all-zero restore adds no point. The third series shows that restore's 3 successes.
		assertEquals(1, series.getJSONObject(1).getJSONArray("data").getJSONObject(0).getInt("y"));
		assertEquals(3, series.getJSONObject(2).getJSONArray("data").getJSONObject(0).getInt("y"));
	}

	@Test
	void repositoryListedOnceForTwoSchedules()
	{
		JSONArray repositories = GoogleDashboardServer.getGWRepositoryInfo("EXAMPLE-TEST.com").getJSONArray("REPOSITORIES");
		// Both live schedules use the same repository. It appears once, with its size as the
		// string "2048" and an empty capacity.
		assertEquals(1, repositories.length());
		assertEquals("repo1", repositories.getJSONObject(0).getString("REPOSITORY_NAME"));
		assertEquals("2048", repositories.getJSONObject(0).getString("BACKUP_SIZE"));
		assertEquals("", repositories.getJSONObject(0).getString("REPOSITORY_CAPACITY"));
		// An address that matches no account gives an empty repository list.
		assertEquals(0, GoogleDashboardServer.getGWRepositoryInfo("admin@example-test.com").getJSONArray("REPOSITORIES").length());
	}

	@Test
	void recentActionsUnionNewestFirst()
	{
		// The part after "@" finds the mail account. Its restore at 6000 comes before its backup
		// at 3000.
		JSONArray alerts = GoogleDashboardServer.getGWRecentActions("other-test.org").getJSONArray("alertsList");
		assertEquals(2, alerts.length());
		assertEquals("Restore", alerts.getJSONObject(0).getString("operationName"));
		// The domain field joins the job name with the account's domain in brackets.
		assertEquals("Mail restore(other-test.org)", alerts.getJSONObject(0).getString("domain"));
		// With one failure the restore's status is 2, shown as attention and Partially Completed.
		// The backup, with status 1, shows as success.
		assertEquals("attention", alerts.getJSONObject(0).getString("type"));
		assertEquals("Partially Completed", alerts.getJSONObject(0).getString("operationStatus"));
		assertEquals("Backup", alerts.getJSONObject(1).getString("operationName"));
		assertEquals("success", alerts.getJSONObject(1).getString("type"));
		assertEquals("admin", alerts.getJSONObject(1).getString("technician"));
		// A domain account's USER_ID has no "@": it is the domain itself.
		JSONObject response = GoogleDashboardServer.getGWRecentActions("example-test.com");
		alerts = response.getJSONArray("alertsList");
		// The four alerts are the two runs and the two restores. The domain field keeps the stored
		// case of the account's USER_ID.
		assertEquals(4, alerts.length());
		assertEquals("Empty restore(Example-Test.COM)", alerts.getJSONObject(0).getString("domain"));
		assertTrue(response.getBoolean("SUCCESS"));
	}
}
