/*
 * Posts backup requests to the /BackupNowServ servlet of a test webapp. It checks the JSON reply
 * together with the operation, object-count and statistics rows that the backup leaves.
 * backupNow() sends the domain id, a fixed tempId of 7 and the backup type, and waitForBackup()
 * returns the row of the operation once it ends. The domain and the webapp are shared by all
 * tests, so clean() removes stored backups after each test. Tests that change the directory, the
 * admin status or the edition undo the change in finally.
 */
package com.calvodex.rmp.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.ADTestDomain;
import com.calvodex.rmp.TestRows;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;
import com.calvodex.standin.DirectoryStandIn;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackupNowServTest
{
	static ADTestDomain domain;

	@BeforeAll
	static void start() throws Exception
	{
		domain = new ADTestDomain("backupnow.local");
		domain.startWebapp();
	}

	@AfterAll
	static void stop() throws Exception
	{
		domain.close();
	}

	@AfterEach
	void clean() throws Exception
	{
		domain.waitForBackup();
		domain.cleanBackups();
	}

	static JSONObject backupNow(long domainId, int backupType) throws Exception
	{
		// tempId only travels through the request; the full-backup test expects the same 7 back in
		// the reply.
		return new JSONObject(domain.post("/BackupNowServ", "{\"domainId\":" + domainId + ",\"tempId\":7,\"backupType\":" + backupType + "}"));
	}

	static int count(String column, ObjectType type) throws Exception
	{
		// The cast expects the column to come back as an Integer, which the int comparisons in the
		// tests rely on.
		return (Integer) ADTestDomain.value("SELECT " + column + " FROM RMPObjectsCount WHERE DOMAIN_ID = ? AND OBJECT_TYPE = ?", domain.domainId, type.id);
	}

	@Test
	void fullBackupStoresTheDomainsObjects() throws Exception
	{
		JSONObject reply = backupNow(domain.domainId, 1);
		assertEquals(7, reply.getInt("tempId"));
		Row operation = domain.waitForBackup();
		assertEquals(reply.getLong("operationId"), operation.get("OPERATION_ID"));
		assertEquals(OperationStatus.Completed.ordinal(), operation.get("STATUS"));
		assertEquals("admin", operation.get("INITIATOR"));
		// 9 users, 3 computers, 4 groups, 2 contacts and 4 OUs; the deleted objects are left out.
		assertEquals(22, operation.get("COUNTS"));
		assertEquals(9, count("COUNT_TRACKED", ObjectType.User));
		assertEquals(3, count("COUNT_TRACKED", ObjectType.Computer));
		assertEquals(2, count("COUNT_TRACKED", ObjectType.Contact));
		assertEquals(4, count("COUNT_TRACKED", ObjectType.OU));
		// This user is stored as disabled, so the backup keeps the account state as well as the
		// object.
		assertEquals(false, ADTestDomain.value("SELECT IS_ENABLED FROM RMPObjCurrentInfo_" + domain.domainId + " WHERE OBJECT_NAME = ?", "Carol Clark"));
		assertEquals(1, ADTestDomain.value("SELECT TOTAL_BACKUP FROM RMPBackupStat WHERE DOMAIN_ID = ?", domain.domainId));
		// The canonical name joins the domain name with the OU path from the top down: first
		// Engineering, then Interns.
		assertEquals("backupnow.local/Engineering/Interns", ADTestDomain.value("SELECT CANONICAL_NAME FROM RMPOUInfo WHERE DOMAIN_ID = ? AND OBJECT_NAME = ?", domain.domainId, "Interns"));
	}

	@Test
	void incrementalBackupReadsWhatChangedSinceTheLastOne() throws Exception
	{
		backupNow(domain.domainId, 1);
		domain.waitForBackup();
		domain.directory.add("dn: CN=Nina New,OU=Sales," + DirectoryStandIn.BASE_DN, "objectClass: user", "objectGUID:: 3q2+7wAAAAAAAAAAAAAAAQ==", "cn: Nina New", "userAccountControl: 512");
		try
		{
			// Type 0 asks for an incremental backup after the type 1 full backup above. Only the
			// new user is read, so COUNTS is 1 while the tracked users go from 9 to 10.
			backupNow(domain.domainId, 0);
			Row operation = domain.waitForBackup();
			assertEquals(OperationStatus.Completed.ordinal(), operation.get("STATUS"));
			assertEquals(1, operation.get("COUNTS"));
			assertEquals(10, count("COUNT_TRACKED", ObjectType.User));
			// Each finished backup raises TOTAL_BACKUP, so the full backup and the incremental
			// backup give 2.
			assertEquals(2, ADTestDomain.value("SELECT TOTAL_BACKUP FROM RMPBackupStat WHERE DOMAIN_ID = ?", domain.domainId));
		}
		finally
		{
			domain.directory.delete("CN=Nina New,OU=Sales," + DirectoryStandIn.BASE_DN);
		}
	}

	@Test
	void secondRequestWhileABackupRunsNamesItsInitiator() throws Exception
	{
		JSONObject second;
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement())
		{
			// The running backup waits for this lock before it writes the OU tree.
			connection.setAutoCommit(false);
			statement.execute("LOCK TABLE RMPOUInfo IN EXCLUSIVE MODE");
			// While the lock is held, the first backup cannot finish, so the second request
			// arrives during a running backup.
			JSONObject first = backupNow(domain.domainId, 1);
			second = backupNow(domain.domainId, 1);
			// Exactly one operation is unfinished, and it is the first request's, so the refused
			// second request created no row.
			assertEquals(first.getLong("operationId"), ADTestDomain.value("SELECT OPERATION_ID FROM RMPOperationInfo WHERE DOMAIN_ID = ? AND STATUS <> ?", domain.domainId, OperationStatus.Completed.ordinal()));
			// Rolling back releases the lock and lets the first backup complete, which the last
			// assertion waits for.
			connection.rollback();
		}
		// The second reply gets -1 instead of a new id, and it names the running backup's
		// initiator.
		assertEquals(-1, second.getLong("operationId"));
		assertEquals("admin", second.getString("initiator"));
		assertEquals(OperationStatus.Completed.ordinal(), domain.waitForBackup().get("STATUS"));
	}

	@Test
	void nothingStartsForAnUnknownDomain() throws Exception
	{
		// -5 matches no configured domain, and the servlet answers -2 without starting a backup.
		assertEquals(-2, backupNow(-5, 1).getLong("operationId"));
	}

	@Test
	void disabledDomainIsNotBackedUp() throws Exception
	{
		// ADMIN_STATUS 0 turns the domain off. The reply then carries status 0 and echoes the
		// domainId, but has no operationId.
		TestRows.sql("UPDATE RMPDomainConfiguration SET ADMIN_STATUS = ? WHERE DOMAIN_ID = ?", 0, domain.domainId);
		try
		{
			JSONObject reply = backupNow(domain.domainId, 1);
			assertEquals(0, reply.getInt("status"));
			assertEquals(domain.domainId, reply.getLong("domainId"));
			assertFalse(reply.has("operationId"));
		}
		finally
		{
			TestRows.sql("UPDATE RMPDomainConfiguration SET ADMIN_STATUS = ? WHERE DOMAIN_ID = ?", 1, domain.domainId);
		}
	}

	@Test
	void editionWithoutInstantBackupIsRefused() throws Exception
	{
		// subscriptionType is a static field, so the finally block sets it back before any later
		// test runs.
		ProductSubscriptionInfo.subscriptionType = EditionType.Expired.ordinal();
		try
		{
			assertEquals("{\"status\":-1}", domain.post("/BackupNowServ", "{\"domainId\":" + domain.domainId + "}"));
		}
		finally
		{
			ProductSubscriptionInfo.subscriptionType = EditionType.Free.ordinal();
		}
		// This check runs after the reset: the refused request must not have started a backup.
		assertEquals(null, domain.waitForBackup());
	}
}
