package com.calvodex.rmp.azure.backup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.azure.AzureConstants.AzureObjectType;
import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;
import com.calvodex.rmp.azure.AzureConstants.ChangeType;
import com.calvodex.rmp.azure.ObjCurrentInfoRecord;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;
import com.calvodex.rmp.tables.AZURE_RELATIONS_CURRENT_DATA;
import com.google.gson.JsonElement;
import com.microsoft.graph.http.IBaseCollectionPage;
import com.microsoft.graph.http.IRequestBuilder;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs up one Azure AD tenant: a worker per object type fetches its objects from Graph, and each
 * object's change against the tenant's stored current data goes to the tenant's current-data tables
 * through a FileToDBImporter.
 */
public class BackupWorker
{
	private final long tenantId;
	private final IGraphServiceClient graphServiceClient;
	private final Map<BackupEntity, String> deltaLinks = new EnumMap<>(BackupEntity.class);
	/** The tenant's objects by GUID, as stored and then as this backup leaves them. */
	private final Map<String, ObjCurrentInfoRecord> records = new HashMap<>();
	/**
	 * GUIDs seen by the current backupPages call. It is cleared at the start of each call, then
	 * read to find objects a full listing no longer returns.
	 */
	private final Set<String> listed = new HashSet<>();
	private FileToDBImporter importer;
	private long backupId;
	/**
	 * The highest object id handed out so far. New objects take the next one.
	 */
	private long lastObjectId;
	/**
	 * Goes false once any worker or commit fails. It is checked before any delta link is written.
	 */
	private boolean committed;

	/** The Graph client signs in with the tenant's access token; its service root is the setting azure.graph.url. */
	public BackupWorker(long tenantId) throws Exception
	{
		this.tenantId = tenantId;
		Row tenant = DataAccess.get("AzureTenantConfiguration", new Criteria(Column.getColumn("AzureTenantConfiguration", "TENANT_ID"), tenantId, QueryConstants.EQUAL)).getFirstRow("AzureTenantConfiguration");	// No I18N
		String token = (String) tenant.get("ACCESS_TOKEN");
		// The header carries the token read at construction, so a later change to ACCESS_TOKEN
		// needs a new BackupWorker.
		graphServiceClient = GraphServiceClient.builder().authenticationProvider(request -> request.addHeader("Authorization", "Bearer " + token)).buildClient();	// No I18N
		graphServiceClient.setServiceRoot(System.getProperty("azure.graph.url", "https://graph.microsoft.com/v1.0"));	// No I18N
	}

	public IGraphServiceClient getGraphServiceClient()
	{
		return graphServiceClient;
	}

	public long getTenantId()
	{
		return tenantId;
	}

	/** Kept only once the backup's rows are stored, so a failed backup fetches the same changes again. */
	public void updateDeltaLinkCache(BackupEntity backupEntity, long tenantId, String deltaLink)
	{
		deltaLinks.put(backupEntity, deltaLink);
	}

	/**
	 * Runs every object type's worker (users before the groups they are members of) into the
	 * tenant's current-data tables, made from the schema's templates on its first backup. True when
	 * every object and membership was stored; only then are the new delta links kept.
	 */
	public boolean backup(long backupId, AzureOperationType operationType) throws Exception
	{
		String table = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement())
		{
			// LIKE ... INCLUDING ALL copies the template's columns, defaults, constraints and
			// indexes. IF NOT EXISTS makes this a no-op after the first backup.
			statement.execute("CREATE TABLE IF NOT EXISTS " + table + " (LIKE AzureObjCurrentData INCLUDING ALL)");	// No I18N
			statement.execute("CREATE TABLE IF NOT EXISTS " + AZURE_RELATIONS_CURRENT_DATA.getTableName(tenantId) + " (LIKE AzureRelationsCurrentData INCLUDING ALL)");	// No I18N
		}
		this.backupId = backupId;
		// State is reset per call, since one BackupWorker may run several backups. Within a call,
		// committed only moves from true to false.
		committed = true;
		deltaLinks.clear();
		records.clear();
		lastObjectId = 0;
		// Every stored object of the tenant is loaded, so changes are decided in memory against
		// the whole table.
		Iterator rows = DataAccess.get(table, null).getRows(table);
		while (rows.hasNext())
		{
			ObjCurrentInfoRecord record = new ObjCurrentInfoRecord((Row) rows.next());
			records.put(record.getObjectGuid(), record);
			// Continuing from the stored maximum keeps new ids unique: with stored ids 1 to 40,
			// the next new object gets 41.
			lastObjectId = Math.max(lastObjectId, record.getObjectId());
		}
		importer = new FileToDBImporter(tenantId);
		IObjectBackupWorker[] workers = { new UserBackupWorker(this, operationType), new GroupBackupWorker(this, operationType), new DeviceBackupWorker(this, operationType),
				new DirectoryRoleBackupWorker(this, operationType), new ApplicationBackupWorker(this, operationType), new DomainBackupWorker(this, operationType),
				new SubscribedSKUBackupWorker(this, operationType), new ServicePrincipalBackupWorker(this, operationType), new AdministrativeUnitBackupWorker(this, operationType),
				new GroupLifecyclePolicyBackupWorker(this, operationType), new ConditionalAccessPolicyBackupWorker(this, operationType), new ClaimsMappingPolicyBackupWorker(this, operationType),
				new HomeRealmDiscoveryPolicyBackupWorker(this, operationType), new ActivityBasedTimeoutPolicyBackupWorker(this, operationType), new TokenLifetimePolicyBackupWorker(this, operationType) };
		for (IObjectBackupWorker worker : workers)
		{
			try
			{
				// A failing worker is logged and the rest still run, but the backup then returns
				// false and keeps no delta links.
				worker.doWork();
			}
			catch (Exception e)
			{
				LogWriter.azure.severe("BackupWorker.backup " + worker.backupEntity + " " + LogWriter.getStackTrace(e));	// No I18N
				committed = false;
			}
		}
		// Import runs even after a failure, so the rows already handed over are stored. Only the
		// delta links are withheld.
		importer.importBackupDataToDB();
		if (!committed || !importer.isDBDumpSuccess())
		{
			return false;
		}
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement("INSERT INTO AzureDeltaLinks (TENANT_ID, BACKUP_ENTITY, DELTA_LINK) VALUES (?, ?, ?) ON CONFLICT (TENANT_ID, BACKUP_ENTITY) DO UPDATE SET DELTA_LINK = EXCLUDED.DELTA_LINK"))	// No I18N
		{
			// The upsert keeps one link per tenant and entity. Entities that returned no link this
			// time keep their old one.
			for (Map.Entry<BackupEntity, String> link : deltaLinks.entrySet())
			{
				statement.setLong(1, tenantId);
				statement.setString(2, link.getKey().name());
				statement.setString(3, link.getValue());
				statement.executeUpdate();
			}
		}
		return true;
	}

	/**
	 * The paging step of every worker: each page's objects go to the worker, the delta link of the
	 * last page is kept, and after a full listing (no delta link to resume from) the stored objects
	 * of the worker's type that it no longer lists are deleted.
	 */
	<B extends IRequestBuilder> void backupPages(IObjectBackupWorker worker, B builder, Function<B, ? extends IBaseCollectionPage<?, B>> request) throws Exception
	{
		// The link is read before paging, ahead of any updateDeltaLink call below.
		boolean fullListing = worker.getDeltaLink() == null;
		listed.clear();
		while (builder != null)
		{
			IBaseCollectionPage<?, B> page = request.apply(builder);
			worker.processObjectsBackupData(page.getCurrentPage());
			// Only the last page of a delta round carries @odata.deltaLink; earlier pages carry a
			// next link instead.
			JsonElement deltaLink = page.getRawObject().get("@odata.deltaLink");
			if (deltaLink != null)
			{
				worker.updateDeltaLink(deltaLink.getAsString());
			}
			// getNextPage gives null after the last page, which ends the loop.
			builder = page.getNextPage();
		}
		if (fullListing)
		{
			JSONArray gone = new JSONArray();
			for (ObjCurrentInfoRecord record : records.values())
			{
				// Records already DELETED are skipped, so a full listing doesn't delete them
				// again.
				if (record.getObjectType() == worker.azureObjectType && record.getChangeType() != ChangeType.DELETED && !listed.contains(record.getObjectGuid()))
				{
					gone.put(new JSONObject().put("id", record.getObjectGuid()));
				}
			}
			// The entries are passed as not current so each becomes DELETED. They count as
			// prepared because they are bare id objects with no annotations.
			processObjectsBackupData(gone, worker.azureObjectType, false, true);
		}
	}

	/**
	 * Decides each object's change against the stored current data and hands it to the importer
	 * (unchanged objects keep their row). Objects not current (isCurrent false, or removed in a
	 * delta) are deleted. JSON not prepared by the caller loses Graph's @odata annotations first. A
	 * group's members@delta become its membership relations.
	 */
	public void processObjectsBackupData(JSONArray objects, AzureObjectType objectType, boolean isCurrent, boolean isPrepared)
	{
		for (int i = 0; i < objects.length(); i++)
		{
			JSONObject data = objects.getJSONObject(i);
			if (!isPrepared)
			{
				// Dropping @odata.* keys keeps annotations such as @odata.type from counting as
				// changed attributes.
				data.keySet().removeIf(key -> key.startsWith("@odata."));	// No I18N
			}
			// This is taken out before the record is built, so membership deltas become relations
			// rather than a group attribute.
			JSONArray members = (JSONArray) data.remove("members@delta");	// No I18N
			ObjCurrentInfoRecord record = new ObjCurrentInfoRecord(data, objectType);
			ObjCurrentInfoRecord stored = records.get(record.getObjectGuid());
			listed.add(record.getObjectGuid());
			if (stored == null)
			{
				// A new GUID gets the next id. A known one keeps its id and aggregated data, so
				// changes are measured against what was stored.
				record.setObjectId(++lastObjectId);
			}
			else
			{
				record.objectId(stored.getObjectId()).setAggregatedChangeData(stored.getAggregatedChangeData());
			}
			// @removed marks a delta entry for an object deleted since the link was issued.
			if (!isCurrent || data.has("@removed"))	// No I18N
			{
				if (stored == null)
				{
					// An object never stored has no deletion to record.
					continue;
				}
				// The stored display name is kept, since a removed entry may carry little more
				// than its id.
				record.changeType(ChangeType.DELETED).setObjectDisplayName(stored.getObjectDisplayName());
			}
			else
			{
				JSONObject aggregated = record.getAggregatedChangeData();
				for (String key : data.keySet())
				{
					// Wrapping both values in one-element arrays lets similar() compare any JSON
					// value, primitives included. For example, 5 against 5 is no change, but 5
					// against "5" is.
					if (!aggregated.has(key) || !new JSONArray().put(data.get(key)).similar(new JSONArray().put(aggregated.get(key))))
					{
						record.addChangedAttribute(key, data.get(key));
					}
				}
				// An object seen for the first time, or coming back after a deletion, counts as
				// ADDED even with no changed attributes.
				record.setChangeType(stored == null || stored.getChangeType() == ChangeType.DELETED ? ChangeType.ADDED : record.getChangeData().isEmpty() ? ChangeType.NO_CHANGE : ChangeType.MODIFIED);
			}
			records.put(record.getObjectGuid(), record);
			// NO_CHANGE records stay only in memory, and their stored row is left as it is.
			if (record.getChangeType() != ChangeType.NO_CHANGE)
			{
				// optBoolean gives false for objects without accountEnabled. The &= keeps
				// committed false once any commit fails.
				committed &= importer.commitObjectCurrentInfo(String.valueOf(record.getObjectId()), objectType.getId(), record, backupId, record.getAggregatedChangeData().optBoolean("accountEnabled"), tenantId);	// No I18N
			}
			for (int j = 0; members != null && j < members.length(); j++)
			{
				JSONObject member = members.getJSONObject(j);
				ObjCurrentInfoRecord child = records.get(member.optString("id"));	// No I18N
				// A member whose object isn't in records yet is skipped; devices, for one, are
				// backed up after groups.
				if (child != null)
				{
					// A membership's key joins the group's and the member's object ids.
					committed &= importer.commitRelationCurrentInfo(record.getObjectId() << 32 | child.getObjectId(), objectType.getId(), (member.has("@removed") ? ChangeType.DELETED : ChangeType.ADDED).getId(), backupId,	// No I18N
							record.getObjectId(), record.getObjectDisplayName(), child.getObjectId(), child.getObjectDisplayName(), tenantId);
				}
			}
		}
	}
}
