package com.calvodex.rmp.ad.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * Directory search, GUID and count helpers shared by backups and syncs.
 */
public class BackupUtil
{
	/** The parent GUID of a domain's root in RMPOUInfo. */
	public static final UUID emptyGuid = new UUID(0L, 0L);

	/** The object types a backup reads, as an LDAP filter. */
	public static final String OBJECTS_FILTER = "(&(|(objectClass=user)(objectClass=group)(objectClass=contact)(objectClass=organizationalUnit))(!(isDeleted=TRUE)))";	// No I18N

	/** The control that makes a domain controller return deleted objects too. */
	public static final String SHOW_DELETED_CONTROL = "1.2.840.113556.1.4.417";	// No I18N

	/**
	 * Entries per page. For example, 1,200 entries take 3 requests.
	 */
	private static final int PAGE_SIZE = 500;

	/** The domain's current-info table: the latest backed-up state of each of its objects. */
	public static String getCurrentInfoTable(long domainId)
	{
		return "RMPObjCurrentInfo_" + domainId;	// No I18N
	}

	/** An objectGUID value as text, for example "77fe6ffe-d012-724a-9839-7d405a340f52". */
	public static String getGuid(byte[] objectGuid)
	{
		ByteBuffer buffer = ByteBuffer.wrap(objectGuid);
		// The first three fields are stored little-endian.
		long high = (buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xFFFFFFFFL) << 32 | (buffer.getShort(4) & 0xFFFFL) << 16 | buffer.getShort(6) & 0xFFFFL;
		// order() changes the buffer itself, so it is set back to big-endian for the last 8 bytes.
		return new UUID(high, buffer.order(ByteOrder.BIG_ENDIAN).getLong(8)).toString();
	}

	/** The ObjectType id of an entry by its objectClass values, 0 for another class. */
	public static int getObjectType(Attribute objectClass) throws NamingException
	{
		// computer is tried before user, so an entry whose objectClass lists both is a Computer.
		String[] classes = { "computer", "user", "group", "contact", "organizationalUnit" };	// No I18N
		ObjectType[] types = { ObjectType.Computer, ObjectType.User, ObjectType.Group, ObjectType.Contact, ObjectType.OU };
		for (int i = 0; i < classes.length; i++)
		{
			for (NamingEnumeration<?> values = objectClass.getAll(); values.hasMore();)
			{
				if (classes[i].equalsIgnoreCase(values.next().toString()))
				{
					return types[i].id;
				}
			}
		}
		return 0;
	}

	/**
	 * All entries under the base that match the filter, read a page at a time, with objectGUID as
	 * bytes. With showDeleted the deleted objects are returned too.
	 */
	public static List<SearchResult> search(DirContext dirContext, String base, String filter, String[] attributes, boolean showDeleted) throws Exception
	{
		// The LDAP provider answers the empty name with a context of its own on the same connection,
		// an LdapContext, which takes the paging and show-deleted controls.
		LdapContext context = (LdapContext) dirContext.lookup("");
		List<SearchResult> results = new ArrayList<>();
		try
		{
			// Callers cast objectGUID to byte[], which only works because the provider returns it
			// as binary.
			context.addToEnvironment("java.naming.ldap.attributes.binary", "objectGUID");	// No I18N
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(attributes);
			byte[] cookie = null;
			do
			{
				List<Control> requestControls = new ArrayList<>();
				// A critical control makes a server that cannot page fail the search instead of
				// returning unpaged results. The cookie is null on the first page.
				requestControls.add(new PagedResultsControl(PAGE_SIZE, cookie, Control.CRITICAL));
				if (showDeleted)
				{
					requestControls.add(new BasicControl(SHOW_DELETED_CONTROL));
				}
				// Controls are set again on each page because each request carries the latest
				// cookie.
				context.setRequestControls(requestControls.toArray(new Control[0]));
				NamingEnumeration<SearchResult> page = context.search(base, filter, controls);
				while (page.hasMore())
				{
					results.add(page.next());
				}
				// The loop ends when a response has no cookie or an empty one.
				cookie = null;
				for (Control control : context.getResponseControls() == null ? new Control[0] : context.getResponseControls())
				{
					if (control instanceof PagedResultsResponseControl)
					{
						cookie = ((PagedResultsResponseControl) control).getCookie();
					}
				}
			}
			while (cookie != null && cookie.length > 0);
		}
		finally
		{
			// This closes only the context looked up above. The caller still closes its own.
			context.close();
		}
		return results;
	}

	/**
	 * Sets the domain's COUNT_TRACKED (objects not deleted) and COUNT_DELETED per object type in
	 * RMPObjectsCount from its current-info table. A new row takes the tracked count as its
	 * COUNT_INITIAL too. The rows written, -1 when it fails.
	 */
	public static int updateObjectsCount(long domainId)
	{
		// COUNT_INITIAL is written only when the row is inserted. Later runs keep it. For example,
		// 10 rows of a type with 2 deleted give tracked 8 and deleted 2.
		return DBUtil.executeUpdate("INSERT INTO RMPObjectsCount (DOMAIN_ID, OBJECT_TYPE, COUNT_INITIAL, COUNT_TRACKED, COUNT_DELETED)"	// No I18N
				+ " SELECT ?, OBJECT_TYPE, COUNT(*) FILTER (WHERE NOT IS_DELETED), COUNT(*) FILTER (WHERE NOT IS_DELETED), COUNT(*) FILTER (WHERE IS_DELETED)"	// No I18N
				+ " FROM " + getCurrentInfoTable(domainId) + " GROUP BY OBJECT_TYPE"	// No I18N
				+ " ON CONFLICT (DOMAIN_ID, OBJECT_TYPE) DO UPDATE SET COUNT_TRACKED = EXCLUDED.COUNT_TRACKED, COUNT_DELETED = EXCLUDED.COUNT_DELETED", domainId);	// No I18N
	}

	/** The domain's RMPBackupStat row, null before its first backup. */
	public static Row getBackupStat(Long domainId) throws Exception
	{
		return CommonUtil.getPersistence().get("RMPBackupStat", new Criteria(Column.getColumn("RMPBackupStat", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)).getRow("RMPBackupStat");	// No I18N
	}

	/** The operation id of the domain's first backup, 0 before it. */
	public static long getInitBackupId(Long domainId) throws Exception
	{
		Row row = getBackupStat(domainId);
		return row == null ? 0 : (Long) row.get("OLDEST_BACKUP_ID");
	}
}
