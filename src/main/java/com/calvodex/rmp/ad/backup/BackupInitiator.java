/*
 * Records a backup operation in RMPOperationInfo, then on a thread of its own reads the domain's
 * containers and OUs and its users, groups, contacts and OUs over LDAP and upserts them into
 * RMPOUInfo and the domain's current-info table. backupStatus holds one entry per running domain
 * backup. doBackup adds that entry under a lock, and backup removes it in its finally block, so a
 * second request for the same domain gets null until the first ends. The stored status moves from
 * Initiated to Processing, then to Completed or Failed. An incremental run asks only for entries
 * modified since the start time that updateBackupStat stored for the last successful run.
 */
package com.calvodex.rmp.ad.backup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.json.JSONObject;

/**
 * Backs up a domain's objects and OU tree from its domain controller into the database.
 */
public class BackupInitiator
{
	/** The running backup of each domain, by domain id, from its start to its end. */
	public static final Map<Long, OperationInfo> backupStatus = new ConcurrentHashMap<>();

	/**
	 * Records a backup of the domain (Initiated) and runs it on its own thread. Null when a backup
	 * of the domain is already running, or when none can be started (an unknown domain).
	 */
	public static OperationInfo doBackup(Long domainId, String initiator, boolean isFull)
	{
		// An empty result means the domain is unknown, and the call then returns null without
		// recording anything.
		Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
		OperationInfo operationInfo;
		// The check and the put share this lock, so two callers for the same domain cannot both
		// pass containsKey; a concurrent map alone would not make the check-then-put atomic.
		synchronized (backupStatus)
		{
			if (backupStatus.containsKey(domainId) || domainDetails.isEmpty())
			{
				return null;
			}
			try
			{
				// statusId starts as Success; the worker changes it only when a NamingException
				// ends the run.
				operationInfo = new OperationInfo(domainId, OperationType.Backup, initiator, StatusId.Success.value, null);
				operationInfo.startTime = new Date();
				operationInfo.status = OperationStatus.Initiated;
				operationInfo.backupType = isFull ? "FB" : "IB";	// No I18N
				Row row = new Row("RMPOperationInfo");	// No I18N
				row.set("DOMAIN_ID", domainId);
				row.set("OPERATION_TYPE", OperationType.Backup.ordinal());
				row.set("INITIATOR", initiator);
				row.set("START_TIME", operationInfo.startTime.getTime());
				row.set("STATUS", OperationStatus.Initiated.ordinal());
				row.set("STATUS_ID", StatusId.Success.value);
				WritableDataObject dataObject = new WritableDataObject();
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
				// The id is read from the row only after add has stored it; it keys every later
				// updateOperation and is stamped as BACKUP_ID on each object written.
				operationInfo.operationId = (Long) row.get("OPERATION_ID");
			}
			catch (Exception e)
			{
				// When the row cannot be stored, nothing enters backupStatus, so the same domain
				// can be requested again at once.
				LogWriter.backup.severe(LogWriter.getStackTrace(e));
				return null;
			}
			// The entry goes in only after the row exists, so a listed backup always has an
			// operationId.
			backupStatus.put(domainId, operationInfo);
		}
		LogWriter.backup.info("Backup " + operationInfo.operationId + " of domain " + domainId + " initiated by " + initiator + (isFull ? " (full)" : " (incremental)"));	// No I18N
		// doBackup returns right after start, while the worker is still Initiated; callers holding
		// the returned object or reading backupStatus see the fields the worker changes later.
		new Thread("ADBackup-" + domainId)	// No I18N
		{
			public void run()
			{
				backup(operationInfo, domainDetails, isFull);
			}
		}.start();
		return operationInfo;
	}

	private static void backup(OperationInfo operationInfo, Properties domainDetails, boolean isFull)
	{
		long domainId = operationInfo.domainId;
		try
		{
			// Processing is written before any LDAP work, so the stored row shows the run began
			// even if the connection then fails.
			operationInfo.status = OperationStatus.Processing;
			updateOperation(operationInfo);
			// A null value here, whether from a full run or from a domain with no RMPBackupStat
			// row yet, leaves the filter unrestricted; a first incremental therefore reads
			// everything but marks nothing deleted.
			Long lastSyncTime = isFull ? null : getLastSyncTime(domainId);
			String namingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
			DirContext context = RMPDomainHandler.getLdapContext(domainDetails);
			JSONObject typeCounts = new JSONObject();
			try
			{
				// The OU tree is written first, over the same connection, before the object
				// search.
				backupOUTree(context, domainId, namingContext, domainDetails.getProperty("DOMAIN_NAME"));
				String filter = BackupUtil.OBJECTS_FILTER;
				if (lastSyncTime != null)
				{
					// Example: a lastSyncTime of 0 formats as 19700101000000.000Z; UTC is set
					// because the trailing Z declares it.
					SimpleDateFormat generalizedTime = new SimpleDateFormat("yyyyMMddHHmmss.SSS'Z'");	// No I18N
					generalizedTime.setTimeZone(TimeZone.getTimeZone("UTC"));	// No I18N
					// lastSyncTime is the previous run's start time, not its end time, so changes
					// made while that run was working are read again.
					filter = "(&" + filter + "(modifyTimestamp>=" + generalizedTime.format(new Date(lastSyncTime)) + "))";	// No I18N
				}
				List<SearchResult> entries = BackupUtil.search(context, namingContext, filter, new String[] { "objectGUID", "objectClass", "userAccountControl" }, false);	// No I18N
				backupObjects(domainId, entries, operationInfo.operationId, isFull, typeCounts);
				operationInfo.count = entries.size();
			}
			finally
			{
				// The context is closed on success and on failure; the count writes that follow
				// use only the database.
				context.close();
			}
			// A negative result from either DBUtil write counts as failure. Because of the
			// short-circuit, a failed objects count skips updateBackupStat, so LAST_SYNC_TIME does
			// not advance and the next incremental run rereads from the older time.
			if (BackupUtil.updateObjectsCount(domainId) < 0 || updateBackupStat(domainId, operationInfo) < 0)
			{
				throw new IllegalStateException("RMPObjectsCount or RMPBackupStat not written");	// No I18N
			}
			// data is set only on success, for example {"User":3,"Group":1}-style counts by type
			// name.
			operationInfo.data = typeCounts.toString();
			operationInfo.status = OperationStatus.Completed;
		}
		catch (NamingException e)
		{
			LogWriter.backup.severe("Backup of domain " + domainId + " cannot reach its domain controller: " + LogWriter.getStackTrace(e));	// No I18N
			operationInfo.status = OperationStatus.Failed;
			operationInfo.statusId = StatusId.DomainNotReachable.value;
		}
		catch (Exception e)
		{
			LogWriter.backup.severe("Backup of domain " + domainId + " failed: " + LogWriter.getStackTrace(e));	// No I18N
			operationInfo.status = OperationStatus.Failed;
		}
		finally
		{
			// Measured from the startTime set in doBackup, so it includes the time before the
			// thread began.
			operationInfo.timeTaken = System.currentTimeMillis() - operationInfo.startTime.getTime();
			// The final update has its own try, so a database error here still lets the domain
			// leave backupStatus.
			try
			{
				updateOperation(operationInfo);
			}
			catch (Exception e)
			{
				LogWriter.backup.severe(LogWriter.getStackTrace(e));
			}
			// This removal is what lets the next doBackup for the domain pass, and it runs on
			// every path.
			backupStatus.remove(domainId);
			LogWriter.backup.info("Backup " + operationInfo.operationId + " of domain " + domainId + ": " + operationInfo.status + ", " + operationInfo.count + " objects");	// No I18N
		}
	}

	/**
	 * Each call rewrites every mutable field; a null timeTaken or count is stored as 0, so the
	 * Processing update writes 0 for both.
	 */
	private static void updateOperation(OperationInfo operationInfo) throws Exception
	{
		UpdateQuery query = new UpdateQueryImpl("RMPOperationInfo");	// No I18N
		query.setUpdateColumn("STATUS", operationInfo.status.ordinal());
		query.setUpdateColumn("STATUS_ID", operationInfo.statusId);
		query.setUpdateColumn("TIME_TAKEN", operationInfo.timeTaken == null ? 0L : operationInfo.timeTaken);
		query.setUpdateColumn("COUNTS", operationInfo.count == null ? 0 : operationInfo.count);
		query.setUpdateColumn("DATA", operationInfo.data);
		query.setCriteria(new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationInfo.operationId, QueryConstants.EQUAL));	// No I18N
		CommonUtil.getPersistence().update(query);
	}

	/** The start time of the domain's latest backup, null before its first. */
	private static Long getLastSyncTime(long domainId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("RMPBackupStat", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);	// No I18N
		// LAST_SYNC_TIME comes from updateBackupStat, which only a successful run reaches.
		Row row = CommonUtil.getPersistence().get("RMPBackupStat", criteria).getRow("RMPBackupStat");	// No I18N
		return row == null ? null : (Long) row.get("LAST_SYNC_TIME");
	}

	private static int updateBackupStat(long domainId, OperationInfo operationInfo)
	{
		// On the first success this inserts OLDEST and LATEST as this id with TOTAL_BACKUP 1.
		// Later successes keep OLDEST_BACKUP_ID, replace the latest id and sync time, and add one,
		// so the third success leaves TOTAL_BACKUP 3.
		return DBUtil.executeUpdate("INSERT INTO RMPBackupStat (DOMAIN_ID, OLDEST_BACKUP_ID, LATEST_BACKUP_ID, LAST_SYNC_TIME, TOTAL_BACKUP) VALUES (?, ?, ?, ?, ?)"	// No I18N
				+ " ON CONFLICT (DOMAIN_ID) DO UPDATE SET LATEST_BACKUP_ID = EXCLUDED.LATEST_BACKUP_ID, LAST_SYNC_TIME = EXCLUDED.LAST_SYNC_TIME, TOTAL_BACKUP = RMPBackupStat.TOTAL_BACKUP + 1", domainId, operationInfo.operationId, operationInfo.operationId, operationInfo.startTime.getTime(), 1);	// No I18N
	}

	/**
	 * Writes the entries to the domain's current-info table, counting them per type name. A full
	 * backup marks the stored objects it did not read as deleted.
	 */
	private static void backupObjects(long domainId, List<SearchResult> entries, long operationId, boolean isFull, JSONObject typeCounts) throws Exception
	{
		String table = BackupUtil.getCurrentInfoTable(domainId);
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			try (Statement statement = connection.createStatement())
			{
				// The table has one per domain and is created by that domain's first backup.
				statement.execute("CREATE TABLE IF NOT EXISTS " + table + " (OBJECT_GUID VARCHAR(64) PRIMARY KEY, OBJECT_TYPE INTEGER NOT NULL, OBJECT_NAME VARCHAR(255),"	// No I18N
						+ " DISTINGUISHED_NAME VARCHAR(1024), BACKUP_ID BIGINT, IS_ENABLED BOOLEAN DEFAULT TRUE, IS_DELETED BOOLEAN DEFAULT FALSE)");	// No I18N
			}
			// The upsert is keyed by GUID and clears IS_DELETED, so an object that reappears is
			// restored. An incremental run updates only the objects it read; the others keep the
			// BACKUP_ID of an older run.
			String sql = "INSERT INTO " + table + " (OBJECT_GUID, OBJECT_TYPE, OBJECT_NAME, DISTINGUISHED_NAME, BACKUP_ID, IS_ENABLED, IS_DELETED) VALUES (?, ?, ?, ?, ?, ?, FALSE)"	// No I18N
					+ " ON CONFLICT (OBJECT_GUID) DO UPDATE SET OBJECT_TYPE = EXCLUDED.OBJECT_TYPE, OBJECT_NAME = EXCLUDED.OBJECT_NAME, DISTINGUISHED_NAME = EXCLUDED.DISTINGUISHED_NAME,"	// No I18N
					+ " BACKUP_ID = EXCLUDED.BACKUP_ID, IS_ENABLED = EXCLUDED.IS_ENABLED, IS_DELETED = FALSE";	// No I18N
			try (PreparedStatement statement = connection.prepareStatement(sql))
			{
				for (SearchResult entry : entries)
				{
					Attributes attributes = entry.getAttributes();
					int objectType = BackupUtil.getObjectType(attributes.get("objectClass"));
					Attribute userAccountControl = attributes.get("userAccountControl");
					LdapName dn = new LdapName(entry.getNameInNamespace());
					statement.setString(1, BackupUtil.getGuid((byte[]) attributes.get("objectGUID").get()));
					statement.setInt(2, objectType);
					// LdapName indexes RDNs from the right, so size()-1 is the leftmost;
					// CN=Ann,OU=Sales,DC=ex,DC=com gives Ann.
					statement.setString(3, dn.getRdn(dn.size() - 1).getValue().toString());
					statement.setString(4, entry.getNameInNamespace());
					statement.setLong(5, operationId);
					// Bit 2 of userAccountControl marks a disabled account.
					statement.setBoolean(6, userAccountControl == null || (Long.parseLong(userAccountControl.get().toString()) & 2) == 0);
					statement.addBatch();
					String typeName = ObjectType.getObjectName(objectType);
					// optInt gives 0 for a missing key, so the first object of a type stores 1.
					typeCounts.put(typeName, typeCounts.optInt(typeName) + 1);
				}
				// All rows go in one batch, built from entries already held in memory.
				statement.executeBatch();
			}
			// Only a full run has read every object, so any row whose BACKUP_ID is not this run's
			// was not seen and is marked deleted; an incremental run cannot tell.
			if (isFull)
			{
				try (PreparedStatement statement = connection.prepareStatement("UPDATE " + table + " SET IS_DELETED = TRUE WHERE BACKUP_ID <> ?"))	// No I18N
				{
					statement.setLong(1, operationId);
					statement.executeUpdate();
				}
			}
		}
	}

	/**
	 * Stores the domain's OU tree in RMPOUInfo: the domain root (its parent the empty GUID), the
	 * containers and OUs, and the deleted ones under their last known parent. Stored nodes that
	 * are no longer there are marked deleted. The backup selection of a stored node is kept.
	 */
	public static void backupOUTree(DirContext context, long domainId, String namingContext, String domainName) throws Exception
	{
		// Deleted objects are included so that their isDeleted and lastKnownParent flags can be
		// read.
		List<SearchResult> entries = BackupUtil.search(context, namingContext, "(|(objectClass=domainDNS)(objectClass=organizationalUnit)(objectClass=container))", new String[] { "objectGUID", "isDeleted", "lastKnownParent" }, true);	// No I18N
		Map<String, String> guidByDN = new HashMap<>();
		for (SearchResult entry : entries)
		{
			// Keys are lowercased DN strings, so DNs that differ only in case match, for example a
			// lastKnownParent or the naming context.
			guidByDN.put(new LdapName(entry.getNameInNamespace()).toString().toLowerCase(), BackupUtil.getGuid((byte[]) entry.getAttributes().get("objectGUID").get()));
		}
		String rootGuid = guidByDN.get(new LdapName(namingContext).toString().toLowerCase());
		List<Object[]> nodes = new ArrayList<>();
		Map<String, String> canonicalByGuid = new HashMap<>();
		for (SearchResult entry : entries)
		{
			Attributes attributes = entry.getAttributes();
			LdapName dn = new LdapName(entry.getNameInNamespace());
			String guid = guidByDN.get(dn.toString().toLowerCase());
			boolean isDeleted = attributes.get("isDeleted") != null && "TRUE".equalsIgnoreCase(attributes.get("isDeleted").get().toString());	// No I18N
			// A live node's parent is its DN without the leftmost RDN. A deleted node uses
			// lastKnownParent because its current DN no longer lies under its old parent; without
			// that value it has no parent.
			LdapName parentDN = isDeleted ? (attributes.get("lastKnownParent") == null ? null : new LdapName(attributes.get("lastKnownParent").get().toString())) : (LdapName) dn.getPrefix(dn.size() - 1);
			// A deleted object's name is its former name followed by a line feed and "DEL:<guid>".
			String name = dn.getRdn(dn.size() - 1).getValue().toString().split("\n")[0];
			if (guid.equals(rootGuid))
			{
				// Node layout: GUID, parent GUID, name, DN, deleted flag. The root takes the
				// domain name rather than its RDN, and the all-zero GUID as parent.
				nodes.add(new Object[] { guid, BackupUtil.emptyGuid.toString(), domainName, dn.toString(), false });
			}
			else if (parentDN != null && guidByDN.containsKey(parentDN.toString().toLowerCase()))
			{
				// Nodes whose parent was not read, or that have no parent at all, are dropped and
				// not written.
				nodes.add(new Object[] { guid, guidByDN.get(parentDN.toString().toLowerCase()), name, dn.toString(), isDeleted });
			}
		}
		// Canonical names are built from the root down, so each parent's is known before its children's.
		canonicalByGuid.put(rootGuid, domainName + "/");
		// Passes repeat until one adds nothing. With domain ex.com, OU Sales under the root gets
		// ex.com/Sales, and Team under Sales gets ex.com/Sales/Team. The endsWith check avoids a
		// double slash after the root's ex.com/. A node whose chain never reaches the root keeps a
		// null name.
		for (boolean added = true; added;)
		{
			added = false;
			for (Object[] node : nodes)
			{
				if (!canonicalByGuid.containsKey(node[0]) && canonicalByGuid.containsKey(node[1]))
				{
					String parentCanonical = canonicalByGuid.get(node[1]);
					canonicalByGuid.put((String) node[0], parentCanonical + (parentCanonical.endsWith("/") ? "" : "/") + node[2]);
					added = true;
				}
			}
		}
		List<String> parentGuids = new ArrayList<>();
		for (Object[] node : nodes)
		{
			parentGuids.add((String) node[1]);
		}
		// IS_DELETED is taken from this read, so a node that reappears is restored.
		String sql = "INSERT INTO RMPOUInfo (DOMAIN_ID, OBJECT_GUID, PARENT_GUID, OBJECT_NAME, DISTINGUISHED_NAME, CANONICAL_NAME, HAS_CHILDREN, IS_DELETED) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"	// No I18N
				+ " ON CONFLICT (DOMAIN_ID, OBJECT_GUID) DO UPDATE SET PARENT_GUID = EXCLUDED.PARENT_GUID, OBJECT_NAME = EXCLUDED.OBJECT_NAME, DISTINGUISHED_NAME = EXCLUDED.DISTINGUISHED_NAME,"	// No I18N
				+ " CANONICAL_NAME = EXCLUDED.CANONICAL_NAME, HAS_CHILDREN = EXCLUDED.HAS_CHILDREN, IS_DELETED = EXCLUDED.IS_DELETED";	// No I18N
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			try (PreparedStatement statement = connection.prepareStatement(sql))
			{
				for (Object[] node : nodes)
				{
					statement.setLong(1, domainId);
					statement.setString(2, (String) node[0]);
					statement.setString(3, (String) node[1]);
					statement.setString(4, (String) node[2]);
					statement.setString(5, (String) node[3]);
					statement.setString(6, canonicalByGuid.get(node[0]));
					// A node has children when any written node, deleted ones included, names it
					// as parent.
					statement.setBoolean(7, parentGuids.contains(node[0]));
					statement.setBoolean(8, (Boolean) node[4]);
					statement.addBatch();
				}
				statement.executeBatch();
			}
			// Every stored node of the domain left out of this write is marked deleted, including
			// nodes dropped above for lacking a known parent.
			try (PreparedStatement statement = connection.prepareStatement("UPDATE RMPOUInfo SET IS_DELETED = TRUE WHERE DOMAIN_ID = ? AND NOT (OBJECT_GUID = ANY (?))"))	// No I18N
			{
				List<String> guids = new ArrayList<>();
				for (Object[] node : nodes)
				{
					guids.add((String) node[0]);
				}
				statement.setLong(1, domainId);
				statement.setArray(2, connection.createArrayOf("varchar", guids.toArray()));	// No I18N
				statement.executeUpdate();
			}
		}
	}
}
