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
		assumeTrue(mode.equals(System.getProperty("start.mode")));
		System.setProperty("db.url", System.getProperty("db.url") + "_start");
		Properties settings = PersistenceInitializer.getDatabaseSettings();
		try (Connection connection = DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("username"), settings.getProperty("password")))
		{
			connection.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
	}

	/** Waits, at most 30 s, for the value of the SQL to be the expected one, and returns it. */
	static Object await(Object expected, String sql) throws Exception
	{
		Object value = null;
		for (int i = 0; i < 300 && !expected.equals(value = ADTestDomain.value(sql)); i++)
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
		long id = domain.domainId;
		TestRows.sql("INSERT INTO RMPADBackupSettings (DOMAIN_ID, INIT_INTERRUPT_BACKUP) VALUES (?, TRUE)", id);
		// A backup (Processing), a restore (Initiated), a rollback not started; a step and a tracker row of them
		TestRows.sql("INSERT INTO RMPOperationInfo (DOMAIN_ID, OPERATION_TYPE, START_TIME, STATUS) VALUES (?, 0, 1, 1), (?, 2, 2, 0), (?, 5, 3, 6)", id, id, id);
		TestRows.sql("UPDATE RMPOperationInfo SET STATUS_ID = 256 WHERE OPERATION_TYPE = 5");
		TestRows.sql("INSERT INTO RMPADTaskSteps (OPERATION_ID, TASK_STEP_STATUS) VALUES (1, -1); INSERT INTO RMPMETrackData (MODULE_ID, OPERATION_TYPE, STATUS) VALUES (0, 0, 1), (0, 7, 1);"
				+ "INSERT INTO RMPVirtualBackupSchedule (VIRTUAL_ENVIRONMENT, LAST_RUN_STATUS) VALUES (1, 1); INSERT INTO RMPVirtualBackupOperation (BACKUP_ID, BACKUP_STATUS) VALUES (1, 'Started');"
				+ "INSERT INTO RMPVMRestore (BACKUP_ID, RESTORE_STATUS) VALUES (1, 'Running'); INSERT INTO RMPVMMigrationDetails (MIGRATION_STATUS) VALUES (-1);"
				+ "INSERT INTO O365BackupSchedule (LAST_RUN_STATUS) VALUES (1); INSERT INTO O365BackupOperation (BACKUP_ID, STATUS) VALUES (1, 1); INSERT INTO O365RestoreOperation (STATUS) VALUES (0);"
				+ "INSERT INTO O365ExportOperation (STATUS) VALUES (1); INSERT INTO RMPGSuiteBackupOperation (BACKUP_ID, BACKUP_STATUS) VALUES (1, 0); INSERT INTO RMPWDRestoreOperation (STATUS) VALUES (0);"
				+ "INSERT INTO RMPHDTActivityDetails (STATUS) VALUES ('Running'), ('Completed'); INSERT INTO AuditRevertOperationInfo (STATUS) VALUES (1);"
				+ "INSERT INTO RMPESRepositoryMigration (OPERATION_ID, MODULE_ID, SOURCE_REPOSITORY_ID, TARGET_REPOSITORY_ID, STATUS) VALUES (1, 9, 1, 1, 'Running')");
		Server webapp = ADTestDomain.webapp();
		try
		{
			assertEquals(3L, ADTestDomain.value("SELECT COUNT(*) FROM ADSSecretKeys"));
			assertEquals("false", ADTestDomain.value("SELECT PARAM_VALUE FROM SystemParams WHERE PARAM_NAME = 'LDAP_SSL'"));
			assertEquals(1L, ADTestDomain.value("SELECT COUNT(*) FROM RMPPersonalizeSettings p JOIN AAALogin a ON a.USER_ID = p.USER_ID WHERE a.NAME = 'admin'"));
			assertEquals(node.httpPort(), ADTestDomain.value("SELECT HTTP_PORT FROM RMPESNodeDetails WHERE NODE_NAME = 'RMP-NODE1'"));
			assertEquals("Default Storage", ADTestDomain.value("SELECT REPOSITORY_NAME FROM RMPStorageRepository"));
			assertEquals("Default", ADTestDomain.value("SELECT REPOSITORY_NAME FROM RMPVMRepository WHERE IS_DEFAULT"));
			assertEquals("http://localhost:8080", AppData.appUrl);
			// Each module's operation left running: interrupted (5, -1, Interrupted), failed or reset (0) as its code says
			String expected = "5,5,5|3|5,1|Interrupted,2,Failed,0|5,5,5,5|-1,-1|Interrupted,Completed|1|Success";
			assertEquals(expected, await(expected,
					"SELECT (SELECT string_agg(STATUS || '', ',' ORDER BY OPERATION_ID) FROM RMPOperationInfo WHERE OPERATION_ID <= 3 AND STATUS_ID = 2) || '|' || (SELECT TASK_STEP_STATUS FROM RMPADTaskSteps)"
					+ " || '|' || (SELECT string_agg(STATUS || '', ',' ORDER BY TRACK_ID) FROM RMPMETrackData) || '|' || (SELECT BACKUP_STATUS FROM RMPVirtualBackupOperation) || ',' || (SELECT LAST_RUN_STATUS FROM RMPVirtualBackupSchedule)"
					+ " || ',' || (SELECT RESTORE_STATUS FROM RMPVMRestore) || ',' || (SELECT MIGRATION_STATUS FROM RMPVMMigrationDetails) || '|' || (SELECT STATUS FROM O365BackupOperation) || ',' || (SELECT LAST_RUN_STATUS FROM O365BackupSchedule)"
					+ " || ',' || (SELECT STATUS FROM O365RestoreOperation) || ',' || (SELECT STATUS FROM O365ExportOperation) || '|' || (SELECT BACKUP_STATUS FROM RMPGSuiteBackupOperation) || ',' || (SELECT STATUS FROM RMPWDRestoreOperation)"
					+ " || '|' || (SELECT string_agg(STATUS, ',' ORDER BY ACTIVITY_ID) FROM RMPHDTActivityDetails) || '|' || (SELECT STATUS FROM AuditRevertOperationInfo) || '|' || (SELECT STATUS FROM RMPESRepositoryMigration)"));
			// The domain asks for the interrupted backup to run again: it does, against the directory
			assertEquals(2, await(2, "SELECT STATUS FROM RMPOperationInfo WHERE OPERATION_ID = 4 AND INITIATOR = 'Scheduler'"));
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
