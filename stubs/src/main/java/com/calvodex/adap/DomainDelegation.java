// Replaces the integrated ADAudit host's delegation: the domains and OUs delegated to a technician, from its delegation table.
package com.calvodex.adap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class DomainDelegation
{
	private static final String DELEGATION_TABLE = "ADAPTechOUBasedDelegation";

	/** The names of the domains in which OUs are delegated to the technician. */
	public static ArrayList getDelegatedDomain(Long userId) throws DataAccessException
	{
		ArrayList domains = new ArrayList();
		Iterator iterator = rows(userId, DELEGATION_TABLE, "USER_ID");
		while (iterator.hasNext())
		{
			Object domainName = ((Row) iterator.next()).get("DOMAIN_NAME");
			if (!domains.contains(domainName))
			{
				domains.add(domainName);
			}
		}
		return domains;
	}

	/** Per domain name, the delegated OUs as objects whose "ouguid" is the GUID in braces. */
	private static JSONObject getOUDelegationDetails(Long userId, String tableName, String userColumn) throws DataAccessException
	{
		JSONObject details = new JSONObject();
		Iterator iterator = rows(userId, tableName, userColumn);
		while (iterator.hasNext())
		{
			Row row = (Row) iterator.next();
			details.append((String) row.get("DOMAIN_NAME"), new JSONObject().put("ouguid", "{" + row.get("OU_GUID") + "}"));
		}
		return details;
	}

	private static Iterator rows(Long userId, String tableName, String userColumn) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn(tableName, userColumn), userId, QueryConstants.EQUAL);
		return CommonUtil.getPersistence().get(tableName, criteria).getRows(tableName);
	}
}
