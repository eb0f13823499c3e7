package com.calvodex.rmp.sharepoint.restore;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.explorer.FieldValuesHandler;
import com.calvodex.rmp.sharepoint.explorer.SearchFilter;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SharePoint restores and downloads of a tenant's backup. A restore writes the items of the chosen
 * lists, read from the backup's index, to the tenant's site (SPTenantConfiguration.SITE_URL) through
 * the SharePoint REST API, one step per list; a download packs a folder's files from the backup
 * repository (<REPOSITORY_PATH>/<PATH_ID>/<COUNTER>) into a zip. Both run in a thread of their own.
 */
public class SPRestoreServer
{
	/** The index's own fields and the item's id, which the site gives anew; the rest is written. */
	private static final Set<String> NOT_WRITTEN = Set.of("BACKUP_OPERATION_ID", "ITEM_TYPE", "COUNTER", "PATH_ID", "Id");	// No I18N
	/**
	 * One client is shared by every restore thread; java.net.http.HttpClient is safe to share.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	/** {"COUNT": n}: the tenant's restores, only those not yet ended when activeOnly. */
	public static JSONObject getRestoreOperationsCount(JSONObject params, boolean activeOnly) throws Exception
	{
		return new JSONObject().put("COUNT", SPRestoreUtil.rows("SPRestoreOperation", operations(params, activeOnly), "RESTORE_ID").size());	// No I18N
	}

	/** The tenant's restores, newest first, page pageNo of limit. */
	public static JSONArray getRestoreOperations(JSONObject params) throws Exception
	{
		List<Row> operations = SPRestoreUtil.rows("SPRestoreOperation", operations(params, false), "-RESTORE_ID");	// No I18N
		// pageNo counts from 1, and a missing or 0 limit returns every operation.
		return SPRestoreUtil.json(SPRestoreUtil.page(operations, params.optInt("pageNo", 1), params.optInt("limit")), "RESTORE_ID", "BACKUP_ID", "INDEX_NAME", "INITIATOR", "STATUS", "START_TIME", "END_TIME");	// No I18N
	}

	/**
	 * Starts restoring LISTS ([{"WEB_ID", "LIST_ID", "TITLE", "BASE_TYPE"}]) of backup BACKUP_ID from
	 * index INDEX_NAME to tenant TENANT_ID's site; answers {"RESTORE_ID": id}.
	 */
	public static JSONObject startRestore(JSONObject params, String initiator) throws Exception
	{
		// The tenant is read first, so an unknown TENANT_ID throws before anything is stored.
		String siteUrl = (String) tenant(params).get("SITE_URL");	// No I18N
		JSONArray lists = params.getJSONArray("LISTS");	// No I18N
		long backupId = params.getLong("BACKUP_ID");	// No I18N
		String index = params.getString("INDEX_NAME");	// No I18N
		// The lists' fields are read before any row is added: a bad request stores nothing
		List<Object[]> stepValues = new ArrayList<>();
		for (int i = 0; i < lists.length(); i++)
		{
			JSONObject list = lists.getJSONObject(i);
			// Index 1 is the value slot of the RESTORE_ID pair. It is filled once the operation
			// row has its key.
			stepValues.add(new Object[] { "RESTORE_ID", null, "WEB_ID", list.getLong("WEB_ID"), "LIST_ID", list.getString("LIST_ID"), "LIST_TITLE", list.getString("TITLE"),	// No I18N
					"BASE_TYPE", list.getInt("BASE_TYPE"), "STATUS", OperationStatus.Initiated.ordinal() });	// No I18N
		}
		// The operation is added before its steps so that its generated RESTORE_ID can be set on
		// them.
		long restoreId = (Long) SPRestoreUtil.add("SPRestoreOperation", "TENANT_ID", params.getLong("TENANT_ID"), "BACKUP_ID", backupId, "INDEX_NAME", index, "INITIATOR", initiator,	// No I18N
				"STATUS", OperationStatus.Initiated.ordinal(), "START_TIME", System.currentTimeMillis()).get("RESTORE_ID");	// No I18N
		List<Row> steps = new ArrayList<>();
		for (Object[] values : stepValues)
		{
			values[1] = restoreId;
			steps.add(SPRestoreUtil.add("SPRestoreSteps", values));	// No I18N
		}
		// The thread gets the step rows as added, with their STEP_IDs. The request returns without
		// waiting for the restore.
		new Thread(() -> restore(restoreId, index, backupId, siteUrl, steps), "SPRestore-" + restoreId).start();	// No I18N
		return new JSONObject().put("RESTORE_ID", restoreId);	// No I18N
	}

	/**
	 * Starts downloading the files under FOLDER (a server-relative URL) of list LIST_ID of web WEB_ID
	 * in backup BACKUP_ID (index INDEX_NAME) of tenant TENANT_ID; answers {"DOWNLOAD_ID": id}.
	 */
	public static JSONObject startDownload(JSONObject params, String initiator) throws Exception
	{
		Row tenant = tenant(params);
		// The repository path is read before the thread starts, so a tenant with no repository row
		// fails the request itself.
		String repository = (String) SPRestoreUtil.rows("RMPStorageRepository", SPRestoreUtil.eq("RMPStorageRepository", "REPOSITORY_ID", tenant.get("REPOSITORY_ID")), "REPOSITORY_ID").get(0).get("REPOSITORY_PATH");	// No I18N
		String folder = params.getString("FOLDER");	// No I18N
		SearchFilter filter = new SearchFilter(params.getString("INDEX_NAME"), params.getLong("WEB_ID"), params.getString("LIST_ID"), params.getLong("BACKUP_ID"), null,	// No I18N
				SPConstants.DataRetrievalType.DOWNLOAD, SPConstants.ESItemType.LIST_ITEM, false);
		// The trailing slash keeps a sibling folder such as /Docs2 out of /Docs and leaves out the
		// folder's own item.
		filter.additionalQuery = QueryBuilders.prefixQuery("FileRef", folder + "/");	// No I18N
		long downloadId = (Long) SPRestoreUtil.add("SPDownloadOperation", "TENANT_ID", tenant.get("TENANT_ID"), "BACKUP_ID", filter.backupOperationId, "WEB_ID", params.getLong("WEB_ID"),	// No I18N
				"LIST_ID", params.getString("LIST_ID"), "FOLDER", folder, "INITIATOR", initiator, "STATUS", OperationStatus.Initiated.ordinal(), "START_TIME", System.currentTimeMillis()).get("DOWNLOAD_ID");	// No I18N
		// Runs apart from the request; the outcome is read later from SPDownloadOperation.
		new Thread(() -> download(downloadId, filter, repository, folder), "SPDownload-" + downloadId).start();	// No I18N
		return new JSONObject().put("DOWNLOAD_ID", downloadId);	// No I18N
	}

	/** {"Lists": [...]}: the lists a restore wrote to a web, with their counts. */
	public static JSONObject getLists(Long restoreIdentifier, Long webId) throws Exception
	{
		// STEP_ID order is the order in which the lists were given.
		List<Row> steps = SPRestoreUtil.rows("SPRestoreSteps", SPRestoreUtil.eq("SPRestoreSteps", "RESTORE_ID", restoreIdentifier).and(SPRestoreUtil.eq("SPRestoreSteps", "WEB_ID", webId)), "STEP_ID");	// No I18N
		return new JSONObject().put("Lists", SPRestoreUtil.json(steps, SPRestoreUtil.STEP_COLUMNS));	// No I18N
	}

	/** {"Items": [...]}: what restore RESTORE_IDENTIFIER wrote to list LIST_ID, page pageNo of limit. */
	public static JSONObject getListItemRH(JSONObject params) throws Exception
	{
		List<Row> items = SPRestoreUtil.rows("SPRestoredItems", restoredItems(params), "RESTORED_ITEM_ID");	// No I18N
		return new JSONObject().put("Items", SPRestoreUtil.json(SPRestoreUtil.page(items, params.optInt("pageNo", 1), params.optInt("limit")), "ITEM_ID", "TITLE", "FILE_REF", "STATUS"));	// No I18N
	}

	public static int getListItemsCount(JSONObject params) throws Exception
	{
		return SPRestoreUtil.rows("SPRestoredItems", restoredItems(params), "RESTORED_ITEM_ID").size();	// No I18N
	}

	private static Criteria restoredItems(JSONObject params)
	{
		return SPRestoreUtil.eq("SPRestoredItems", "RESTORE_ID", params.getLong("RESTORE_IDENTIFIER")).and(SPRestoreUtil.eq("SPRestoredItems", "LIST_ID", params.getString("LIST_ID")));	// No I18N
	}

	private static Criteria operations(JSONObject params, boolean activeOnly)
	{
		Criteria criteria = SPRestoreUtil.eq("SPRestoreOperation", "TENANT_ID", params.getLong("TENANT_ID"));	// No I18N
		return activeOnly ? criteria.and(SPRestoreUtil.notEnded("SPRestoreOperation")) : criteria;	// No I18N
	}

	private static Row tenant(JSONObject params) throws Exception
	{
		return SPRestoreUtil.rows("SPTenantConfiguration", SPRestoreUtil.eq("SPTenantConfiguration", "TENANT_ID", params.getLong("TENANT_ID")), "TENANT_ID").get(0);	// No I18N
	}

	/**
	 * Steps run one after another on this thread. A step that fails does not stop the rest.
	 */
	private static void restore(long restoreId, String index, long backupId, String siteUrl, List<Row> steps)
	{
		int completedSteps = 0, failedSteps = 0;
		try
		{
			// The operation goes to Processing before any of its steps does.
			SPRestoreUtil.update("SPRestoreOperation", "RESTORE_ID", restoreId, "STATUS", OperationStatus.Processing.ordinal());	// No I18N
			for (Row step : steps)
			{
				long stepId = (Long) step.get("STEP_ID");	// No I18N
				SPRestoreUtil.update("SPRestoreSteps", "STEP_ID", stepId, "STATUS", OperationStatus.Processing.ordinal());	// No I18N
				// The list is addressed by title, so the site needs a list with that title.
				// URLEncoder writes spaces as +, which a path would keep literally: 'Shared
				// Documents' becomes Shared%20Documents.
				String url = siteUrl + "/_api/web/lists/getbytitle('" + URLEncoder.encode((String) step.get("LIST_TITLE"), StandardCharsets.UTF_8).replace("+", "%20") + "')/items";	// No I18N
				int total = 0, failed = 0, warnings = 0;
				OperationStatus status;
				try
				{
					for (JSONObject item : FieldValuesHandler.getItems(new SearchFilter(index, (Long) step.get("WEB_ID"), (String) step.get("LIST_ID"), backupId, null, SPConstants.DataRetrievalType.RESTORE, SPConstants.ESItemType.LIST_ITEM)))	// No I18N
					{
						total++;
						// Documents are referred to by FileRef, other items by Title, and by an
						// empty string when there is neither.
						String reference = item.optString("FileRef", item.optString("Title"));	// No I18N
						String warning = null;
						boolean written = false;
						try
						{
							written = write(url, item);
							// An item that was written but has unique permissions still counts as
							// restored, with a warning.
							warning = !written ? "Not restored: the site refused the item" : item.optBoolean("HasUniqueRoleAssignments") ? "The item's unique permissions are not restored" : null;	// No I18N
						}
						catch (Exception e)
						{
							warning = "Not restored: " + e;	// No I18N
						}
						// An item whose write threw counts as failed as well.
						failed += written ? 0 : 1;
						if (warning != null)
						{
							warnings++;
							SPRestoreUtil.add("SPRestoreWarnings", "STEP_ID", stepId, "ITEM_REF", reference, "MESSAGE", warning);	// No I18N
						}
						// ITEM_ID is the backup's id, not the one the site gives. The title falls
						// back to the last path segment: /sites/a/Docs/x.docx gives x.docx.
						SPRestoreUtil.add("SPRestoredItems", "RESTORE_ID", restoreId, "STEP_ID", stepId, "LIST_ID", step.get("LIST_ID"), "ITEM_ID", item.optLong("Id"), "TITLE", item.optString("Title", reference.substring(reference.lastIndexOf('/') + 1)),	// No I18N
								"FILE_REF", item.optString("FileRef", null), "STATUS", (written ? OperationStatus.Completed : OperationStatus.Failed).ordinal());	// No I18N
					}
					// Example: 10 items with 3 failed give PartiallyCompleted; 10 with 10 failed
					// give Failed; a list with no items gives Completed.
					status = failed == 0 ? OperationStatus.Completed : failed < total ? OperationStatus.PartiallyCompleted : OperationStatus.Failed;
				}
				catch (Exception e)
				{
					// The list's items could not be read: the step fails as a whole
					LogWriter.sharepoint.severe("Restore " + restoreId + " of list " + step.get("LIST_TITLE") + ": " + LogWriter.getStackTrace(e));	// No I18N
					SPRestoreUtil.add("SPRestoreWarnings", "STEP_ID", stepId, "ITEM_REF", step.get("LIST_TITLE"), "MESSAGE", "Not restored: " + e);	// No I18N
					warnings++;
					status = OperationStatus.Failed;
				}
				completedSteps += status == OperationStatus.Completed ? 1 : 0;
				failedSteps += status == OperationStatus.Failed ? 1 : 0;
				// SUCCESS_COUNT is derived as total minus failed. The counts cover only the items
				// reached before any error.
				SPRestoreUtil.update("SPRestoreSteps", "STEP_ID", stepId, "STATUS", status.ordinal(), "TOTAL_COUNT", total, "SUCCESS_COUNT", total - failed, "FAILED_COUNT", failed, "WARNING_COUNT", warnings);	// No I18N
			}
			// Example: 3 steps with 1 completed and 1 failed give PartiallyCompleted; a restore
			// with no steps gives Completed.
			OperationStatus status = completedSteps == steps.size() ? OperationStatus.Completed : failedSteps == steps.size() ? OperationStatus.Failed : OperationStatus.PartiallyCompleted;
			SPRestoreUtil.update("SPRestoreOperation", "RESTORE_ID", restoreId, "STATUS", status.ordinal(), "END_TIME", System.currentTimeMillis());	// No I18N
		}
		catch (Exception e)
		{
			LogWriter.sharepoint.severe("Restore " + restoreId + ": " + LogWriter.getStackTrace(e));	// No I18N
		}
	}

	/** POSTs the item's writable fields to the list's items; true when the site took it. */
	private static boolean write(String url, JSONObject item) throws Exception
	{
		JSONObject fields = new JSONObject();
		// With odata=nometadata the body is plain field/value pairs. Every field of the backup
		// document not in NOT_WRITTEN is sent as it is.
		item.keySet().stream().filter(key -> !NOT_WRITTEN.contains(key)).forEach(key -> fields.put(key, item.get(key)));
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json;odata=nometadata").header("Accept", "application/json;odata=nometadata")	// No I18N
				.POST(HttpRequest.BodyPublishers.ofString(fields.toString())).build();
		// Only a 2xx status counts as written. Errors in sending throw to the caller, which
		// records them as a warning.
		return HTTP.send(request, HttpResponse.BodyHandlers.ofString()).statusCode() < 300;
	}

	private static void download(long downloadId, SearchFilter filter, String repository, String folder)
	{
		// One zip per download, named by its id, so downloads running at once never share a file.
		// Its path is stored even on failure.
		File zip = Paths.get(RmpPaths.RMP_ROOT_DIR, RmpPaths.SP_DATA_FOLDER, "downloads", downloadId + ".zip").toFile();	// No I18N
		int files = 0;
		OperationStatus status = OperationStatus.Completed;
		try
		{
			// Creates the downloads folder on first use.
			zip.getParentFile().mkdirs();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
			{
				for (JSONObject item : FieldValuesHandler.getItems(filter))
				{
					// Entries keep the folder's own name: FOLDER/sub/file
					out.putNextEntry(new ZipEntry(item.getString("FileRef").substring(folder.lastIndexOf('/') + 1)));	// No I18N
					// The repository stores content under <PATH_ID>/<COUNTER>, not under the
					// file's name.
					Files.copy(Paths.get(repository, item.get("PATH_ID").toString(), item.get("COUNTER").toString()), out);	// No I18N
					files++;
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.sharepoint.severe("Download " + downloadId + ": " + LogWriter.getStackTrace(e));	// No I18N
			// A failure keeps the number of files already zipped and the path of the partial zip.
			status = OperationStatus.Failed;
		}
		// The outcome is recorded in its own try, so a failed update is logged on this thread and
		// not thrown.
		try
		{
			SPRestoreUtil.update("SPDownloadOperation", "DOWNLOAD_ID", downloadId, "STATUS", status.ordinal(), "FILES_COUNT", files, "ZIP_PATH", zip.getPath(), "END_TIME", System.currentTimeMillis());	// No I18N
		}
		catch (Exception e)
		{
			LogWriter.sharepoint.severe("Download " + downloadId + ": " + LogWriter.getStackTrace(e));	// No I18N
		}
	}
}
