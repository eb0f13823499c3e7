/*
 * Tests the standalone cold start and holds two helpers that StarterDirectoryModeTest also uses.
 * emptyDatabase runs a test only in its mode's execution and gives it an empty database. await
 * polls one SQL value. The test seeds operations of every module as if left running, starts the
 * webapp, and checks the rows a cold start writes and the status given to each module's
 * interrupted work.
 */
package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.rmp.ADTestDomain;
import com.calvodex.rmp.TestRows;
import com.calvodex.standin.SearchEngineStandIn;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The standalone start, in the surefire execution of its mode: a JVM and a database of its own (emptied,
 * so the start is a cold one), server.dir src/test/start (the search engine's bin is there).
 */
class StarterTest
{
	/** In the execution of the mode only, points the program at its own database, DB_start (.ci/run creates it), and empties it. */
	static void emptyDatabase(String mode) throws Exception
	{
		// In every other execution, assumeTrue aborts the test as skipped rather than failed.
		assumeTrue(mode.equals(System.getProperty("start.mode")));
		// Appends _start to the configured URL, so a db.url ending in /DB now names DB_start. This
		// happens before the settings are read.
		System.setProperty("db.url", System.getProperty("db.url") + "_start");
		Properties settings = PersistenceInitializer.getDatabaseSettings();
		try (Connection connection = DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("username"), settings.getProperty("password")))
		{
			// Dropping the public schema with CASCADE removes every table in it. Recreating the
			// schema leaves it empty for the start to fill.
			connection.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
	}

	/** Waits, at most 30 s, for the value of the SQL to be the expected one, and returns it. */
	static Object await(Object expected, String sql, Object... values) throws Exception
	{
		Object value = null;
		// At most 300 reads 100 ms apart, about 30 s in all. The last value read is returned even
		// on timeout, so the caller's assertEquals shows what was there. expected must be
		// non-null, because equals is called on it.
		for (int i = 0; i < 300 && !expected.equals(value = ADTestDomain.value(sql, values)); i++)
		{
			Thread.sleep(100);
		}
		return value;
	}

	@Test
	void coldStartWritesItsRowsAndMarksWhatEachModuleLeftRunning() throws Exception
	{
		emptyDatabase("standalone");
		SearchEngineStandIn node = SearchEngineStandIn.start(0);
		System.setProperty("es.http.port", String.valueOf(node.httpPort()));
		ADTestDomain domain = new ADTestDomain("start.local");
		TestRows rows = domain.rows;
		// With INIT_INTERRUPT_BACKUP true, the expected result includes a fourth operation, {2,0},
		// for the backup run again.
		rows.add("RMPADBackupSettings", "DOMAIN_ID", domain.domainId, "INIT_INTERRUPT_BACKUP", true);
		// A backup (Processing), a restore (Initiated), a rollback not started (256); a step and tracker rows of them
		for (int[] operation : new int[][] { { 0, 1, 0 }, { 2, 0, 0 }, { 5, 6, 256 } })
		{
			rows.add("RMPOperationInfo", "DOMAIN_ID", domain.domainId, "OPERATION_TYPE", operation[0], "START_TIME", 1, "STATUS", operation[1], "STATUS_ID", operation[2]);
		}
		rows.add("RMPADTaskSteps", "OPERATION_ID", 1, "TASK_STEP_STATUS", -1);
		// Two tracker rows of module 0, with operation types 0 and 7. Afterwards the first is
		// expected as 5, while the second stays at 1.
		rows.add("RMPMETrackData", "MODULE_ID", 0, "OPERATION_TYPE", 0, "STATUS", 1);
		rows.add("RMPMETrackData", "MODULE_ID", 0, "OPERATION_TYPE", 7, "STATUS", 1);
		rows.add("RMPVirtualBackupSchedule", "VIRTUAL_ENVIRONMENT", 1, "LAST_RUN_STATUS", 1);
		rows.add("RMPVirtualBackupOperation", "BACKUP_ID", 1, "BACKUP_STATUS", "Started");
		rows.add("RMPVMRestore", "BACKUP_ID", 1, "RESTORE_STATUS", "Running");
		rows.add("RMPVMMigrationDetails", "MIGRATION_STATUS", -1);
		rows.add("O365BackupSchedule", "LAST_RUN_STATUS", 1);
		rows.add("O365BackupOperation", "BACKUP_ID", 1, "STATUS", 1);
		rows.add("O365RestoreOperation", "STATUS", 0);
		rows.add("O365ExportOperation", "STATUS", 1);
		rows.add("RMPGSuiteBackupOperation", "BACKUP_ID", 1, "BACKUP_STATUS", 0);
		rows.add("RMPWDRestoreOperation", "STATUS", 0);
		rows.add("RMPHDTActivityDetails", "STATUS", "Running");
		rows.add("RMPHDTActivityDetails", "STATUS", "Completed");
		rows.add("AuditRevertOperationInfo", "STATUS", 1);
		rows.add("RMPESRepositoryMigration", "OPERATION_ID", 1, "MODULE_ID", 9, "SOURCE_REPOSITORY_ID", 1, "TARGET_REPOSITORY_ID", 1, "STATUS", "Running");
		// A Google Workspace schedule's move from repository 10 to 11, interrupted
		rows.add("RMPStorageRepository", "REPOSITORY_ID", 10, "REPOSITORY_NAME", "old", "NODE_NAME", "RMP-NODE1");
		rows.add("RMPStorageRepository", "REPOSITORY_ID", 11, "REPOSITORY_NAME", "new", "NODE_NAME", "RMP-NODE1");
		long schedule = rows.id("RMPGSuiteBackupSchedule", "BACKUP_ID", "ACCOUNT_ID", 1, "REPOSITORY_ID", 10);
		// The schedule starts on repository 10, and this running migration of module 3 from 10 to
		// 11 refers to it through OPERATION_ID. Both migrations are expected to end as Success.
		rows.add("RMPESRepositoryMigration", "OPERATION_ID", schedule, "MODULE_ID", 3, "SOURCE_REPOSITORY_ID", 10, "TARGET_REPOSITORY_ID", 11, "STATUS", "Running");
		// Starting the webapp runs the start.
		Server webapp = ADTestDomain.webapp();
		try
		{
			// Rows a cold start writes: three secret keys, LDAP_SSL false, admin's personal
			// settings, the default node, storage and VM repository, and the application URL.
			assertEquals("{ADS_ENCRYPT_DECRYPT,ADS_SECURITY_TOKEN,DBSYNC_ENCRYPT_DECRYPT}", ADTestDomain.value("SELECT array_agg(SECRET_KEY ORDER BY SECRET_KEY)::text FROM ADSSecretKeys"));
			assertEquals("false", ADTestDomain.value("SELECT PARAM_VALUE FROM SystemParams WHERE PARAM_NAME = ?", "LDAP_SSL"));
			assertEquals(1L, ADTestDomain.value("SELECT COUNT(*) FROM RMPPersonalizeSettings p JOIN AAALogin a ON a.USER_ID = p.USER_ID WHERE a.NAME = ?", "admin"));
			assertEquals("(RMP-NODE1," + node.httpPort() + ",\"Default Storage\",Default)", ADTestDomain.value("SELECT (n.NODE_NAME, HTTP_PORT, s.REPOSITORY_NAME, v.REPOSITORY_NAME)::text"
					+ " FROM RMPESNodeDetails n, RMPStorageRepository s, RMPVMRepository v WHERE IS_DEFAULT AND s.REPOSITORY_ID = 1"));
			assertEquals("http://localhost:8080", AppData.appUrl);
			// Each module's operations left running: interrupted (5, -1, Interrupted), failed or reset (0) as its code says; the backup run again (2)
			String expected = "{{5,2},{5,2},{5,2},{2,0}}{3}{5,1}(Interrupted,2,Failed,0)(5,5,5,5)(-1,-1){Interrupted,Completed}(1,\"{Success,Success}\")";
			// Read in order: the operations, the task step (-1 to 3), the tracker rows, then the
			// virtual backup, schedule, restore and migration. Next come the O365 backup,
			// schedule, restore and export, the Google Workspace backup with the
			// RMPWDRestoreOperation row, and the activities (Running to Interrupted). Last is the
			// audit revert, left at 1, with both repository migrations.
			assertEquals(expected, await(expected, "SELECT concat((SELECT array_agg(ARRAY[STATUS, STATUS_ID] ORDER BY OPERATION_ID) FROM RMPOperationInfo), (SELECT array_agg(TASK_STEP_STATUS) FROM RMPADTaskSteps),"
					+ " (SELECT array_agg(STATUS ORDER BY TRACK_ID) FROM RMPMETrackData), (SELECT (o.BACKUP_STATUS, s.LAST_RUN_STATUS, r.RESTORE_STATUS, m.MIGRATION_STATUS) FROM RMPVirtualBackupOperation o,"
					+ " RMPVirtualBackupSchedule s, RMPVMRestore r, RMPVMMigrationDetails m), (SELECT (b.STATUS, s.LAST_RUN_STATUS, r.STATUS, e.STATUS) FROM O365BackupOperation b, O365BackupSchedule s,"
					+ " O365RestoreOperation r, O365ExportOperation e), (SELECT (g.BACKUP_STATUS, w.STATUS) FROM RMPGSuiteBackupOperation g, RMPWDRestoreOperation w),"
					+ " (SELECT array_agg(STATUS ORDER BY ACTIVITY_ID) FROM RMPHDTActivityDetails), (SELECT (a.STATUS, array_agg(m.STATUS ORDER BY MIGRATION_ID)) FROM AuditRevertOperationInfo a, RMPESRepositoryMigration m GROUP BY a.STATUS))"));
			// A cold start also writes conf/secalt.properties under server.home.
			assertTrue(new File(System.getProperty("server.home"), "conf/secalt.properties").exists());
		}
		finally
		{
			webapp.stop();
			domain.close();
			node.close();
		}
	}
}
