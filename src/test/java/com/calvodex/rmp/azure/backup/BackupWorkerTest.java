package com.calvodex.rmp.azure.backup;

import static com.calvodex.rmp.ADTestDomain.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.TestRows;
import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;
import com.calvodex.standin.CloudStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BackupWorkerTest
{
	private CloudStandIn graph;

	@Test
	void fullThenIncrementalBackup() throws Exception
	{
		graph = CloudStandIn.start(0);
		graph.pageSize = 2;
		System.setProperty("azure.graph.url", graph.baseUrl() + "/v1.0");
		TestRows rows = new TestRows();
		// The tenant's generated key also names its per-tenant tables.
		long tenant = rows.id("AzureTenantConfiguration", "TENANT_ID", "TENANT_NAME", "graph.test", "ACCESS_TOKEN", "token");
		try
		{
			for (String user : new String[] { "u1", "u2", "u3" })
			{
				graph.add("/v1.0/users", new JSONObject().put("id", user).put("displayName", "User " + user).put("accountEnabled", false));
			}
			graph.add("/v1.0/groups", new JSONObject().put("id", "g1").put("displayName", "Sales").put("members@delta", new JSONArray().put(new JSONObject().put("@odata.type", "#microsoft.graph.user").put("id", "u1"))));
			graph.add("/v1.0/applications", new JSONObject().put("id", "a1").put("displayName", "Payroll"));
			graph.add("/v1.0/servicePrincipals", new JSONObject().put("id", "s1").put("displayName", "Payroll"));
			graph.add("/v1.0/domains", new JSONObject().put("id", "graph.test"));
			assertTrue(new BackupWorker(tenant).backup(1, AzureOperationType.FULL_BACKUP));
			// Seven objects are stored: three users, one group, one application, one service
			// principal and one domain, each with change type 1 in backup 1.
			assertEquals(7L, value("SELECT COUNT(*) FROM AzureObjCurrentData_" + tenant + " WHERE CHANGE_TYPE = ? AND BACKUP_ID = ?", 1, 1));
			JSONObject application = data(tenant, "a1");
			assertEquals("null null", application.get("info") + " " + application.get("tags"));
			JSONObject principal = data(tenant, "s1");
			assertEquals("false null null", principal.get("appRoleAssignmentRequired") + " " + principal.get("preferredTokenSigningKeyThumbprint") + " " + principal.get("tags"));
			// The relation is stored under display names, with the group first and the member
			// second.
			assertEquals(1, value("SELECT RELATION_CHANGE_TYPE FROM AzureRelationsCurrentData_" + tenant + " WHERE FORWARD_OBJECT_NAME = ? AND BACKWARD_OBJECT_NAME = ?", "Sales", "User u1"));

			// What the incremental backup fetches comes from the delta links: u1's stored data is
			// stale but u1 is not fetched again; domains have no delta and are listed again.
			TestRows.sql("UPDATE AzureObjCurrentData_" + tenant + " SET CHANGE_DATA = ? WHERE OBJECT_GUID IN (?, ?)", "{}", "u1", "graph.test");
			send("PATCH", "/v1.0/users/u2", "{\"accountEnabled\":true}");
			send("DELETE", "/v1.0/users/u3", "");
			send("PATCH", "/v1.0/groups/g1", "{\"members@delta\":[{\"id\":\"u1\",\"@removed\":{\"reason\":\"deleted\"}}]}");
			assertTrue(new BackupWorker(tenant).backup(2, AzureOperationType.INCREMENTAL_BACKUP));
			// Each entry reads GUID, change type, backup id, enabled. u2 is modified in backup 2
			// and now enabled, u3 is deleted (3) in backup 2 and graph.test is relisted in backup
			// 2. u1, g1, a1 and s1 keep their backup-1 rows.
			assertEquals("u1 1 1 false,u2 2 2 true,u3 3 2 false,g1 1 1 false,a1 1 1 false,graph.test 2 2 false,s1 1 1 false", value("SELECT STRING_AGG(OBJECT_GUID || ' ' || CHANGE_TYPE || ' ' || BACKUP_ID || ' ' || IS_ENABLED, ',' ORDER BY OBJECT_ID) FROM AzureObjCurrentData_" + tenant));
			// The removed membership changes the relation's change type from 1 to 3.
			assertEquals(3, value("SELECT RELATION_CHANGE_TYPE FROM AzureRelationsCurrentData_" + tenant));
			// The users delta link is saved for the next incremental run.
			assertEquals(graph.baseUrl() + "/v1.0/users/microsoft.graph.delta?$deltatoken=10", AzureBackupUtil.getDeltaLink(BackupEntity.USER, tenant));
		}
		finally
		{
			graph.stop();
			// The backup creates these tables, so the test drops them by name. IF EXISTS keeps
			// cleanup working when a run failed before creating them.
			TestRows.sql("DROP TABLE IF EXISTS AzureObjCurrentData_" + tenant + ", AzureRelationsCurrentData_" + tenant);
			TestRows.sql("DELETE FROM AzureDeltaLinks WHERE TENANT_ID = ?", tenant);
			rows.deleteAll();
		}
	}

	/**
	 * Reads an object's stored CHANGE_DATA and parses it as JSON.
	 */
	private static JSONObject data(long tenant, String guid) throws Exception
	{
		return new JSONObject((String) value("SELECT CHANGE_DATA FROM AzureObjCurrentData_" + tenant + " WHERE OBJECT_GUID = ?", guid));
	}

	private void send(String method, String path, String body) throws Exception
	{
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(graph.baseUrl() + path)).method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding());
	}
}
