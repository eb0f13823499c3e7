/*
 * Runs the two scheduled task classes the way the task engine would, then checks what they leave
 * in the database for one test Active Directory domain. All tests share the domain, which is
 * created once for the class. A test that changes the directory undoes the change in a finally
 * block, and clean() empties the stored backups. run() turns name/value pairs into the task's
 * input rows. await() polls a query, because the work continues after executeTask returns.
 */
package com.calvodex.rmp.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.rmp.ADTestDomain;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.standin.DirectoryStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ADScheduledTasksTest
{
	static ADTestDomain domain;

	@BeforeAll
	static void start() throws Exception
	{
		domain = new ADTestDomain("scheduled.local");
	}

	@AfterAll
	static void stop() throws Exception
	{
		domain.close();
	}

	@AfterEach
	void clean() throws Exception
	{
		// Waiting first keeps cleanBackups from racing a backup that a test started but did not
		// wait for.
		domain.waitForBackup();
		domain.cleanBackups();
	}

	/** Runs the task as the scheduler does, with the schedule's inputs as name/value pairs. */
	static void run(Task task, String... inputs) throws Exception
	{
		List<Row> rows = new ArrayList<>();
		// Inputs are read in pairs, so an odd count fails on inputs[i + 1]. For example,
		// "domainId", "42", "isPaused", "false" gives two rows.
		for (int i = 0; i < inputs.length; i += 2)
		{
			Row row = new Row("Default_Task_Input");
			row.set("VARIABLE_NAME", inputs[i]);
			row.set("VARIABLE_VALUE", inputs[i + 1]);
			rows.add(row);
		}
		Row schedule = new Row("Schedule");
		schedule.set("SCHEDULE_NAME", "ADBackup-" + domain.domainId);
		task.executeTask(new TaskContext(schedule, rows));
	}

	/** Waits until the query answers the expected value, and returns what it answered last. */
	static Object await(Object expected, String sql, Object... values) throws Exception
	{
		Object value = null;
		// The loop makes at most 100 tries, 100 ms apart, so about ten seconds. The sleep comes
		// before the first query, and the loop stops once the answer equals expected. A timeout
		// returns the last wrong answer for the assertion to report.
		for (int i = 0; i < 100 && !expected.equals(value); i++)
		{
			Thread.sleep(100);
			value = ADTestDomain.value(sql, values);
		}
		return value;
	}

	static String currentInfo(String column)
	{
		return "SELECT " + column + " FROM RMPObjCurrentInfo_" + domain.domainId + " WHERE OBJECT_NAME = ?";
	}

	@Test
	void scheduledBackupRunsAsTheScheduler() throws Exception
	{
		run(new ScheduleBackup(), "domainId", String.valueOf(domain.domainId), "isPaused", "false");
		// Counting the rows first proves that the run registered exactly one operation before
		// waitForBackup reads it.
		assertEquals(1L, await(1L, "SELECT COUNT(*) FROM RMPOperationInfo WHERE DOMAIN_ID = ?", domain.domainId));
		Row operation = domain.waitForBackup();
		assertEquals("Scheduler", operation.get("INITIATOR"));
		assertEquals(OperationStatus.Completed.ordinal(), operation.get("STATUS"));
		// 22 is the test domain's full object count, the same total that a manual full backup
		// reports.
		assertEquals(22, operation.get("COUNTS"));
	}

	@Test
	void scheduleWithoutIsPausedStartsNothing() throws Exception
	{
		run(new ScheduleBackup(), "domainId", String.valueOf(domain.domainId));
		// The pause gives a wrongly started backup time to register, so the null below means that
		// none began, not that none has begun yet.
		Thread.sleep(500);
		assertNull(domain.waitForBackup());
	}

	@Test
	void deletedObjectSyncMarksWhatLeftTheDomain() throws Exception
	{
		// A full backup first fills the current-info table, so the later run has stored rows to
		// mark.
		BackupInitiator.doBackup(domain.domainId, "admin", true);
		domain.waitForBackup();
		String erin = "CN=Erin Evans,OU=Engineering," + DirectoryStandIn.BASE_DN;
		domain.directory.delete(erin);
		try
		{
			run(new ADCustomSchedule(), "domainId", String.valueOf(domain.domainId), "isPaused", "false", "adCustomTask", "10");
			// Only the removed user is marked. The user counts then read 1 deleted and 8 tracked,
			// down from 9.
			assertEquals(true, await(true, currentInfo("IS_DELETED"), "Erin Evans"));
			assertEquals(false, ADTestDomain.value(currentInfo("IS_DELETED"), "Dave Davis"));
			String counts = " FROM RMPObjectsCount WHERE DOMAIN_ID = ? AND OBJECT_TYPE = ?";
			assertEquals(1, ADTestDomain.value("SELECT COUNT_DELETED" + counts, domain.domainId, ObjectType.User.id));
			assertEquals(8, ADTestDomain.value("SELECT COUNT_TRACKED" + counts, domain.domainId, ObjectType.User.id));
		}
		finally
		{
			// The entry is re-added even when an assertion above fails, so later tests see the
			// shared domain whole.
			domain.directory.add("dn: " + erin, "objectClass: user", "objectGUID:: 4JcWKm+zSw2ri/RZWgoWwQ==", "cn: Erin Evans", "userAccountControl: 512");
		}
	}

	@Test
	void disabledObjectSyncMarksDisabledAccounts() throws Exception
	{
		BackupInitiator.doBackup(domain.domainId, "admin", true);
		domain.waitForBackup();
		String alice = "CN=Alice Adams,OU=Sales," + DirectoryStandIn.BASE_DN;
		// 514 is 512 with the account-disabled bit (2) set.
		domain.directory.modify("dn: " + alice, "changetype: modify", "replace: userAccountControl", "userAccountControl: 514");
		try
		{
			run(new ADCustomSchedule(), "domainId", String.valueOf(domain.domainId), "isPaused", "false", "adCustomTask", "11");
			assertEquals(false, await(false, currentInfo("IS_ENABLED"), "Alice Adams"));
			assertEquals(true, ADTestDomain.value(currentInfo("IS_ENABLED"), "Bob Brown"));
			assertEquals(false, ADTestDomain.value(currentInfo("IS_ENABLED"), "WS02"));
		}
		finally
		{
			// Restoring 512 enables the account again for the other tests on the shared domain.
			domain.directory.modify("dn: " + alice, "changetype: modify", "replace: userAccountControl", "userAccountControl: 512");
		}
	}
}
