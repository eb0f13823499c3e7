package com.calvodex.rmp.oumanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Lookups in a domain's OU tree as the last backup stored it in RMPOUInfo.
 */
public class OUManager
{
	/**
	 * The GUIDs of the delegated OUs (the map's keys, DNs) and of all OUs under them, less the
	 * OUs each one excludes (the map's values, lists of DNs) and the OUs under those.
	 */
	public ArrayList getChildrenFromParent(long domainId, HashMap ouAndExcludeMap)
	{
		ArrayList guids = new ArrayList();
		List<Row> rows = getOURows(domainId);
		for (Object ouDN : ouAndExcludeMap.keySet())
		{
			// A null list means the OU excludes nothing.
			List excludedDNs = ouAndExcludeMap.get(ouDN) == null ? new ArrayList() : (List) ouAndExcludeMap.get(ouDN);
			for (Row row : rows)
			{
				String dn = (String) row.get("DISTINGUISHED_NAME");
				boolean excluded = false;
				// An excluded DN is dropped with everything under it, since isUnder also matches
				// the DN itself.
				for (Object excludedDN : excludedDNs)
				{
					excluded |= isUnder(dn, excludedDN.toString());
				}
				// The delegated OU itself passes, as isUnder matches it.
				if (isUnder(dn, ouDN.toString()) && !excluded)
				{
					guids.add(row.get("OBJECT_GUID"));
				}
			}
		}
		return guids;
	}

	/** The GUIDs of all OUs under the listed OUs (DNs), and of the listed OUs themselves when includeParents. */
	public ArrayList getChildrenFromParent(long domainId, ArrayList ouList, boolean includeParents)
	{
		ArrayList guids = new ArrayList();
		for (Row row : getOURows(domainId))
		{
			String dn = (String) row.get("DISTINGUISHED_NAME");
			for (Object ouDN : ouList)
			{
				// The listed OU matches itself; when includeParents is false, only that row is
				// dropped.
				if (isUnder(dn, ouDN.toString()) && (includeParents || !dn.equalsIgnoreCase(ouDN.toString())))
				{
					guids.add(row.get("OBJECT_GUID"));
					// A row under several listed OUs is added once.
					break;
				}
			}
		}
		return guids;
	}

	/** The parent's GUID of the OU with this DN, or "" when the OU is unknown. */
	public String getParentGUID(long domainId, String ouDN)
	{
		Row row = getOURow(domainId, "DISTINGUISHED_NAME", ouDN);	// No I18N
		// Both a missing row and a failed query give "".
		return row == null ? "" : (String) row.get("PARENT_GUID");
	}

	/** The GUID of the OU with this DN, or "" when the OU is unknown. */
	public String getGUIDFromDN(long domainId, String ouDN)
	{
		Row row = getOURow(domainId, "DISTINGUISHED_NAME", ouDN);	// No I18N
		return row == null ? "" : (String) row.get("OBJECT_GUID");
	}

	/** The GUIDs of the listed OUs (GUIDs) and of all OUs above them, the root included. */
	public ArrayList getParentGuidFromChild(long domainId, ArrayList ouGuids)
	{
		List<Row> rows = getOURows(domainId);
		ArrayList guids = new ArrayList();
		for (Row child : rows)
		{
			// Only the listed OUs are walked, and each adds itself and every ancestor the table
			// holds.
			if (!ouGuids.contains(child.get("OBJECT_GUID")))
			{
				continue;
			}
			for (Row row : rows)
			{
				// The contains check keeps a shared ancestor to one entry. For example, two OUs
				// under DC=corp,DC=com add that root row once.
				if (isUnder((String) child.get("DISTINGUISHED_NAME"), (String) row.get("DISTINGUISHED_NAME")) && !guids.contains(row.get("OBJECT_GUID")))
				{
					guids.add(row.get("OBJECT_GUID"));
				}
			}
		}
		return guids;
	}

	/** The parent's GUID of the OU with this GUID, or "" when the OU is unknown. */
	public String getParentGuidFromChild(long domainId, String ouGuid)
	{
		Row row = getOURow(domainId, "OBJECT_GUID", ouGuid);	// No I18N
		return row == null ? "" : (String) row.get("PARENT_GUID");
	}

	/** The DN of the OU with this GUID, or "" when the OU is unknown. */
	public static String getDNFromGuid(String domainId, String ouGuid)
	{
		Row row = getOURow(Long.parseLong(domainId), "OBJECT_GUID", ouGuid);	// No I18N
		return row == null ? "" : (String) row.get("DISTINGUISHED_NAME");
	}

	/** Whether the DN is the ancestor's DN or lies under it. */
	private static boolean isUnder(String dn, String ancestorDN)
	{
		// Both sides are lower-cased, so case never matters. The ',' makes the match start at a
		// whole RDN. For example, OU=East,OU=Sales,DC=corp lies under OU=Sales,DC=corp and under
		// DC=corp.
		return dn.equalsIgnoreCase(ancestorDN) || dn.toLowerCase().endsWith("," + ancestorDN.toLowerCase());
	}

	private static Row getOURow(long domainId, String columnName, String value)
	{
		Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);	// No I18N
		criteria = criteria.and(new Criteria(Column.getColumn("RMPOUInfo", columnName), value, QueryConstants.EQUAL, false));	// No I18N
		try
		{
			return CommonUtil.getPersistence().get("RMPOUInfo", criteria).getRow("RMPOUInfo");	// No I18N
		}
		catch (Exception e)
		{
			// A failed query is logged and reads as an unknown OU.
			LogWriter.backup.severe(LogWriter.getStackTrace(e));
			return null;
		}
	}

	private static List<Row> getOURows(long domainId)
	{
		List<Row> rows = new ArrayList<>();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);	// No I18N
			Iterator iterator = CommonUtil.getPersistence().get("RMPOUInfo", criteria).getRows("RMPOUInfo");	// No I18N
			while (iterator.hasNext())
			{
				rows.add((Row) iterator.next());
			}
		}
		catch (Exception e)
		{
			// A failed query gives an empty list, so the lookups find no OU.
			LogWriter.backup.severe(LogWriter.getStackTrace(e));
		}
		return rows;
	}
}
