/*
 * Runs SharePoint restores and downloads end to end: a local search node holds backup 7's list
 * items, a local HTTP server answers the site's REST paths, and the webapp's /sharepoint/restore
 * handlers are called over HTTP. start points the program at the local node by replacing
 * RMPESNodeDetails, writes two files into a temporary repository, registers one tenant whose site
 * is on the local server and one on a closed port, and indexes seven items. stop deletes both
 * tenants' restore and download rows and puts the saved node rows back. restore starts a restore
 * of the tasks and docs lists, waits until no restore of the tenant is active and returns its
 * steps.
 */
package com.calvodex.rmp.sharepoint.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ADTestDomain;
import com.calvodex.rmp.TestRows;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.standin.CloudStandIn;
import com.calvodex.standin.SearchEngineStandIn;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SPRestoreClientTest
{
	static SearchEngineStandIn node;
	static CloudStandIn cloud;
	static Server webapp;
	/**
	 * Records the rows it inserts so deleteAll in stop removes them.
	 */
	static TestRows rows = new TestRows();
	/**
	 * tenant's site is on the local server and owns the repository; unreachableTenant points at
	 * port 1, where the restore test expects every item to fail.
	 */
	static long tenant, unreachableTenant;
	/**
	 * The node rows present before the class ran, as a JSON array, put back in stop.
	 */
	static String otherNodes;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets each server take a free port, read later through httpPort and baseUrl.
		node = SearchEngineStandIn.start(0);
		cloud = CloudStandIn.start(0);
		webapp = ADTestDomain.webapp();
		// The program reaches the first node of RMPESNodeDetails (the start's default one): the stand-in's while this class runs
		otherNodes = (String) ADTestDomain.value("SELECT json_agg(n)::text FROM RMPESNodeDetails n");
		// Deleting every node row leaves the local node as the only one.
		TestRows.sql("DELETE FROM RMPESNodeDetails");
		rows.add("RMPESNodeDetails", "NODE_NAME", "test", "HOST_NAME", "127.0.0.1", "HTTP_PORT", node.httpPort());
		Path repository = Files.createTempDirectory("repository");
		// Backed-up file content lives under PATH_ID/COUNTER, e.g. the docs item with PATH_ID 9
		// and COUNTER 2 reads the file 9/2, which holds budget.
		Files.createDirectories(repository.resolve("9"));
		Files.writeString(repository.resolve("9/1"), "minutes");
		Files.writeString(repository.resolve("9/2"), "budget");
		long repositoryId = rows.id("RMPStorageRepository", "REPOSITORY_ID", "REPOSITORY_PATH", repository.toString());
		tenant = rows.id("SPTenantConfiguration", "TENANT_ID", "SITE_URL", cloud.baseUrl() + "/sites/hr", "REPOSITORY_ID", repositoryId);
		unreachableTenant = rows.id("SPTenantConfiguration", "TENANT_ID", "SITE_URL", "http://127.0.0.1:1/sites/hr");
		// The index maps every string field as keyword, so list ids and file refs are matched as
		// whole values.
		ESUtil.performRequest("PUT", "/backup", new JSONObject("{mappings:{dynamic_templates:[{strings:{match_mapping_type:'string',mapping:{type:'keyword'}}}]}}"));
		// Three tasks, one of them in backup 6, then a folder and three files in docs, the last
		// under Reports2 rather than Reports.
		String[] items = { "{LIST_ID:'tasks',Id:1,Title:'Call the bank'}", "{LIST_ID:'tasks',Id:2,Title:'Pay rent',HasUniqueRoleAssignments:true}",
				"{LIST_ID:'tasks',Id:3,Title:'Of another backup',BACKUP_OPERATION_ID:6}", "{LIST_ID:'docs',Id:1,FileRef:'/hr/Docs/Reports',FileSystemObjectType:1}",
				"{LIST_ID:'docs',Id:2,FileRef:'/hr/Docs/Reports/minutes.txt',FileSystemObjectType:0,PATH_ID:9,COUNTER:1}",
				"{LIST_ID:'docs',Id:3,FileRef:'/hr/Docs/Reports/2026/budget.txt',FileSystemObjectType:0,PATH_ID:9,COUNTER:2}",
				"{LIST_ID:'docs',Id:4,FileRef:'/hr/Docs/Reports2/other.txt',FileSystemObjectType:0,PATH_ID:9,COUNTER:3}" };
		for (String item : items)
		{
			JSONObject doc = new JSONObject("{ITEM_TYPE:'LIST_ITEM',BACKUP_OPERATION_ID:7,WEB_ID:1}"), own = new JSONObject(item);
			// The item's own keys are copied over the defaults, so its BACKUP_OPERATION_ID of 6
			// replaces 7.
			own.keySet().forEach(key -> doc.put(key, own.get(key)));
			// refresh=true makes each document searchable before the tests run.
			ESUtil.performRequest("POST", "/backup/_doc?refresh=true", doc);
		}
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Restore ids of both tenants, used as a subquery in the deletes below.
		String restores = "(SELECT RESTORE_ID FROM SPRestoreOperation WHERE TENANT_ID IN (?, ?))";
		// Children go before parents: warnings through their steps, then restored items and steps,
		// then operations and downloads; each statement takes the two tenant ids.
		for (String sql : new String[] { "DELETE FROM SPRestoreWarnings WHERE STEP_ID IN (SELECT STEP_ID FROM SPRestoreSteps WHERE RESTORE_ID IN " + restores + ")",
				"DELETE FROM SPRestoredItems WHERE RESTORE_ID IN " + restores, "DELETE FROM SPRestoreSteps WHERE RESTORE_ID IN " + restores,
				"DELETE FROM SPRestoreOperation WHERE TENANT_ID IN (?, ?)", "DELETE FROM SPDownloadOperation WHERE TENANT_ID IN (?, ?)" })
		{
			TestRows.sql(sql, tenant, unreachableTenant);
		}
		rows.deleteAll();
		// Reinserts the saved node rows; json_populate_recordset maps each JSON object's keys onto
		// the table's columns.
		TestRows.sql("INSERT INTO RMPESNodeDetails SELECT * FROM json_populate_recordset(NULL::RMPESNodeDetails, ?::json)", otherNodes);
		webapp.stop();
		cloud.stop();
		node.close();
	}

	/** The handler's reply to a request whose "req" is the given JSON. */
	static String call(String handler, String req) throws Exception
	{
		// Sends to the port the webapp's first connector is bound to.
		URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) webapp.getConnectors()[0]).getLocalPort() + "/sharepoint/restore/" + handler);
		// The handler reads its JSON from the form parameter req, hence the URL encoding.
		HttpRequest request = HttpRequest.newBuilder(uri).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("req=" + URLEncoder.encode(req, StandardCharsets.UTF_8))).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	static JSONObject restore(long tenantId) throws Exception
	{
		// Each list gives its TITLE, which names the target list on the site, e.g. My Tasks for
		// tasks.
		long restoreId = new JSONObject(call("startRestore", "{TENANT_ID:" + tenantId + ",BACKUP_ID:7,INDEX_NAME:'backup',LISTS:[{WEB_ID:1,LIST_ID:'tasks',TITLE:'My Tasks',BASE_TYPE:0},"
				+ "{WEB_ID:1,LIST_ID:'docs',TITLE:'Docs',BASE_TYPE:1}]}")).getLong("RESTORE_ID");
		// Waits up to about ten seconds for the tenant's active restore count to reach zero.
		for (int i = 0; i < 100 && new JSONObject(call("getActiveRestoreCount", "{TENANT_ID:" + tenantId + "}")).getInt("COUNT") > 0; i++)
		{
			Thread.sleep(100);
		}
		// isRunning false asks for the finished restore's summary and steps.
		return new JSONObject(call("getRestoreSteps", "{isRunning:false,restoreId:" + restoreId + "}"));
	}

	@Test
	void restoreWritesTheListsItemsToTheSiteAndReportsThem() throws Exception
	{
		JSONObject steps = restore(tenant);
		List<String> titles = new ArrayList<>();
		cloud.collection("/sites/hr/_api/web/lists/getbytitle('My Tasks')/items").forEach(item -> titles.add(item.getString("Title")));
		// Only backup 7's two tasks are written; the item from backup 6 is left out.
		assertEquals(List.of("Call the bank", "Pay rent"), titles);
		// All four docs items, the folder and its three files, reach the site.
		assertEquals(4, cloud.collection("/sites/hr/_api/web/lists/getbytitle('Docs')/items").size());
		JSONObject summary = steps.getJSONObject("summary");
		assertEquals("Completed", summary.getString("STATUS"));
		// Six successes are the two tasks plus the four docs items; the single warning belongs to
		// the first step and names Pay rent.
		assertEquals(6, summary.getInt("SUCCESS_COUNT"));
		assertEquals(1, summary.getInt("WARNING_COUNT"));
		long stepId = steps.getJSONObject("steps").getJSONArray("restoresteps").getJSONObject(0).getLong("STEP_ID");
		assertEquals("Pay rent", new JSONObject(call("getWarnings", "{STEP_ID:" + stepId + "}")).getJSONArray("Warnings").getJSONObject(0).getString("ITEM_REF"));
		long restoreId = summary.getLong("RESTORE_ID");
		// searchQuery arrives encoded twice: my%2520t becomes my%20t and then my t, which matches
		// only My Tasks.
		JSONObject filtered = new JSONObject(call("getRestoreStepsWithFilter", "{restoreId:'" + restoreId + "',searchQuery:'my%2520t',pageNo:'1',stepsLimit:'5'}"));
		assertEquals(1, filtered.getInt("STEPS_COUNT"));
		assertEquals("tasks", filtered.getJSONArray("steps").getJSONObject(0).getString("LIST_ID"));
		assertEquals(2, new JSONObject(call("getLists", "{RESTORE_IDENTIFIER:" + restoreId + ",WEB_ID:1}")).getJSONArray("Lists").length());
		// Page 2 with limit 3 starts at the fourth and last docs item, other.txt, while count
		// gives all four.
		JSONObject history = new JSONObject(call("getListItemRH", "{RESTORE_IDENTIFIER:" + restoreId + ",LIST_ID:'docs',isCountNeeded:true,pageNo:2,limit:3}"));
		assertEquals(4, history.getInt("count"));
		assertEquals("other.txt", history.getJSONArray("Items").getJSONObject(0).getString("TITLE"));
		// Base type 1 has these three history columns; base type 2 has none and answers an empty
		// body below.
		assertEquals("[\"TITLE\",\"FILE_REF\",\"STATUS\"]", new JSONObject(call("getListItemFieldsRH", "{BaseType:1}")).getJSONArray("Fields").toString());
	}

	@Test
	void restoreToAnUnreachableSiteFailsEachItem() throws Exception
	{
		// All six items fail and each failure also records a warning.
		JSONObject summary = restore(unreachableTenant).getJSONObject("summary");
		assertEquals("Failed", summary.getString("STATUS"));
		assertEquals(6, summary.getInt("FAILED_COUNT"));
		assertEquals(6, summary.getInt("WARNING_COUNT"));
	}

	@Test
	void downloadZipsTheFolderFromTheRepository() throws Exception
	{
		// Downloads the Reports folder; other.txt under Reports2 shares the prefix but is not
		// inside it.
		call("startDownload", "{TENANT_ID:" + tenant + ",BACKUP_ID:7,INDEX_NAME:'backup',WEB_ID:1,LIST_ID:'docs',FOLDER:'/hr/Docs/Reports'}");
		JSONObject download = null;
		// Polls the first listed download until it leaves Initiated, up to 100 times; the sleep
		// sits in the update part so it follows each poll.
		for (int i = 0; i < 100 && (download == null || download.getString("STATUS").equals("Initiated")); i++, Thread.sleep(100))
		{
			download = new JSONObject(call("getDownloadStatus", "{TENANT_ID:" + tenant + ",isCountNeeded:false}")).getJSONArray("DownloadOperations").getJSONObject(0);
		}
		// Two files: minutes.txt and budget.txt from the nested 2026 folder, not other.txt.
		assertEquals(2, download.getInt("FILES_COUNT"));
		try (ZipFile zip = new ZipFile(download.getString("ZIP_PATH")))
		{
			List<String> names = zip.stream().map(ZipEntry::getName).toList();
			// Entry names start at the folder's own name and keep its subfolders.
			assertEquals(List.of("Reports/minutes.txt", "Reports/2026/budget.txt"), names);
			// The content is read from repository file 9/2.
			assertEquals("budget", new String(zip.getInputStream(zip.getEntry(names.get(1))).readAllBytes(), StandardCharsets.UTF_8));
		}
		// Deletes the zip the download wrote.
		Files.delete(Path.of(download.getString("ZIP_PATH")));
	}

	@Test
	void countsOnlyWhenAskedAndNothingWithoutARequiredKey() throws Exception
	{
		String tenantReq = "{TENANT_ID:" + tenant + "}";
		// OPERATIONS_COUNT is added only when isCountNeeded is true.
		assertFalse(new JSONObject(call("getRestoreOperations", tenantReq)).has("OPERATIONS_COUNT"));
		assertTrue(new JSONObject(call("getRestoreOperations", "{isCountNeeded:true,TENANT_ID:" + tenant + "}")).has("OPERATIONS_COUNT"));
		// getDownloadStatus without isCountNeeded answers an empty body, which is why the poll
		// above sends it.
		assertEquals("", call("getDownloadStatus", tenantReq));
		assertEquals("", call("getListItemFieldsRH", "{BaseType:2}"));
		// A restore without LISTS, or with a list that lacks TITLE, answers an empty body and
		// starts nothing, as the zero count below shows.
		assertEquals("", call("startRestore", "{TENANT_ID:" + tenant + ",BACKUP_ID:7,INDEX_NAME:'backup'}"));
		assertEquals("", call("startRestore", "{TENANT_ID:" + tenant + ",BACKUP_ID:7,INDEX_NAME:'backup',LISTS:[{WEB_ID:1,LIST_ID:'tasks',BASE_TYPE:0}]}"));
		assertEquals(0, new JSONObject(call("getActiveRestoreCount", tenantReq)).getInt("COUNT"));
	}
}
