/*
 * Queries the /DashboardGet servlet over HTTP on a test webapp and checks the JSON it builds from
 * object counts and running operations. Each test inserts RMPObjectsCount, RMPOperationInfo or
 * RMPCommonOperationInfo rows directly. clean() deletes those rows afterwards, including the
 * counts for domain 1, which the test without a req parameter uses. With no backup running, the
 * reply is an array: the domain id, an objectInfo list and the authentication flag. With a backup
 * in progress, the reply is a single object carrying backupInfo.
 */
package com.calvodex.rmp.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ADTestDomain;
import com.calvodex.rmp.TestRows;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.RMPCommonFlags;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DashboardGetTest
{
	static Server server;
	static TestRows rows = new TestRows();
	static long domain;

	@BeforeAll
	static void startWebapp() throws Exception
	{
		server = ADTestDomain.webapp();
		// The domain is created with authentication required, which the first test reads back as
		// isAuthRequired.
		domain = rows.id("RMPDomainConfiguration", "DOMAIN_ID", "DOMAIN_NAME", "dash-test.local", "IS_AUTHENTICATION_REQUIRED", true);
	}

	@AfterAll
	static void stop() throws Exception
	{
		rows.deleteAll();
		server.stop();
	}

	@AfterEach
	void clean() throws Exception
	{
		TestRows.sql("DELETE FROM RMPObjectsCount WHERE DOMAIN_ID IN (?, ?)", 1, domain);
		TestRows.sql("DELETE FROM RMPOperationInfo WHERE DOMAIN_ID = ?", domain);
		TestRows.sql("DELETE FROM RMPCommonOperationInfo WHERE DOMAIN_ID = ?", domain);
	}

	static String get(String query) throws Exception
	{
		// The server's port is read back from its first connector, not fixed in the test.
		URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/DashboardGet" + query);
		try (InputStream in = uri.toURL().openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String forDomain(long domainId)
	{
		// The req value is JSON and must be URL-encoded; {"d":5} becomes %7B%22d%22%3A5%7D.
		return "?req=" + URLEncoder.encode("{\"d\":" + domainId + "}", StandardCharsets.UTF_8);
	}

	static void count(long domainId, int type, int initial, int tracked) throws Exception
	{
		// Every inserted row has COUNT_DELETED 1; the tests here only read the initial and tracked
		// counts.
		TestRows.sql("INSERT INTO RMPObjectsCount (DOMAIN_ID, OBJECT_TYPE, COUNT_INITIAL, COUNT_TRACKED, COUNT_DELETED) VALUES (?, ?, ?, ?, ?)", domainId, type, initial, tracked, 1);
	}

	@Test
	void countsOfTheDomain() throws Exception
	{
		count(domain, 2, 4, 3);
		count(domain, 1, 10, 9);
		// The types are inserted as 2 then 1 but come back in order of type, so index 0 holds type
		// 1.
		JSONArray reply = new JSONArray(get(forDomain(domain)));
		assertEquals(domain, reply.getJSONObject(0).getLong("d"));
		JSONArray objectInfo = reply.getJSONObject(1).getJSONArray("objectInfo");
		assertEquals(2, objectInfo.length());
		assertEquals(1, objectInfo.getJSONObject(0).getInt("OBJECT_TYPE"));
		assertEquals(9, objectInfo.getJSONObject(0).getInt("COUNT_TRACKED"));
		assertEquals(4, objectInfo.getJSONObject(1).getInt("COUNT_INITIAL"));
		assertTrue(reply.getJSONObject(2).getBoolean("isAuthRequired"));
	}

	@Test
	void runningInitialCountFillsEveryType() throws Exception
	{
		// A started initial object count changes how the servlet reports every type, not only the
		// types that have rows.
		TestRows.sql("INSERT INTO RMPCommonOperationInfo (DOMAIN_ID, OPERATION_TYPE, OPERATION_STATUS) VALUES (?, ?, ?)", domain, RMPCommonFlags.InitialObjectCount.value, RMPCommonFlags.OperationStarted.value);
		count(domain, 5, 6, 6);
		count(domain, 3, 2, 2);
		JSONArray objectInfo = new JSONArray(get(forDomain(domain))).getJSONObject(1).getJSONArray("objectInfo");
		// The list holds all 8 types, 1 to 8. Traced: i 2 is type 3 with its stored 2, i 4 is type
		// 5 with 6, and every other type carries the NoObjectCountinDB flag.
		assertEquals(8, objectInfo.length());
		for (int i = 0; i < 8; i++)
		{
			JSONObject type = objectInfo.getJSONObject(i);
			assertEquals(i + 1, type.getInt("OBJECT_TYPE"));
			assertEquals(i == 2 ? 2 : i == 4 ? 6 : RMPCommonFlags.NoObjectCountinDB.value, type.getInt("COUNT_INITIAL"));
			// Tracked counts read 0 while the count runs, even where a row stored 6 or 2.
			assertEquals(0, type.getInt("COUNT_TRACKED"));
		}
	}

	@Test
	void runningBackupSendsItsProgress() throws Exception
	{
		count(domain, 1, 10, 9);
		String operation = "INSERT INTO RMPOperationInfo (DOMAIN_ID, OPERATION_TYPE, INITIATOR, STATUS, COUNTS) VALUES (?, ?, ?, ?, ?)";
		TestRows.sql(operation, domain, OperationType.Backup.ordinal(), "admin", OperationStatus.Completed.ordinal(), 3);
		TestRows.sql(operation, domain, OperationType.Backup.ordinal(), "tech", OperationStatus.Processing.ordinal(), 7);
		// A processing backup turns the reply into one object. The completed backup by admin is
		// passed over, and backupInfo describes the processing one, with its status given as the
		// enum name.
		JSONObject reply = new JSONObject(get(forDomain(domain)));
		assertEquals(domain, reply.getLong("d"));
		JSONObject backupInfo = reply.getJSONObject("backupInfo");
		assertEquals("tech", backupInfo.getString("INITIATOR"));
		assertEquals("Processing", backupInfo.getString("STATUS"));
		assertEquals(7, backupInfo.getInt("COUNTS"));
	}

	@Test
	void missingReqMeansDomainOne() throws Exception
	{
		count(1, 4, 77, 0);
		// Without req the servlet uses domain 1, so the row stored for domain 1 with 77 comes back
		// as the first entry.
		JSONArray reply = new JSONArray(get(""));
		assertEquals(1, reply.getJSONObject(0).getLong("d"));
		assertEquals(77, reply.getJSONObject(1).getJSONArray("objectInfo").getJSONObject(0).getInt("COUNT_INITIAL"));
	}
}
