// Replaces the integrated ADManager host's OU delegation: the OUs delegated to a technician, from ADMPTechOUDelegation.
package com.calvodex.admp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class OUDelegation
{
	/** The DNs of the OUs of the domain delegated to the technician. */
	public static ArrayList getOUList(String domainName, Long loginId) throws DataAccessException
	{
		ArrayList ouList = new ArrayList();
		for (Row row : rows(domainName, loginId))
		{
			ouList.add(row.get("OU_DN"));
		}
		return ouList;
	}

	/**
	 * The OUs of the domain delegated to the session's technician, each with the DNs it excludes.
	 * Every delegated OU allows every action here.
	 */
	public static HashMap getDelegatedOUAndExcludeMapForAction(String domainName, Long actionId, AuthObject authObject) throws DataAccessException
	{
		HashMap ouAndExcludeMap = new HashMap();
		for (Row row : rows(domainName, authObject.getLoginId()))
		{
			String excluded = (String) row.get("EXCLUDED_OUS");
			ouAndExcludeMap.put(row.get("OU_DN"), excluded == null ? new ArrayList() : new ArrayList(new JSONArray(excluded).toList()));
		}
		return ouAndExcludeMap;
	}

	private static List<Row> rows(String domainName, Long loginId) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("ADMPTechOUDelegation", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ADMPTechOUDelegation", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
		Iterator iterator = CommonUtil.getPersistence().get("ADMPTechOUDelegation", criteria).getRows("ADMPTechOUDelegation");
		List<Row> rows = new ArrayList<>();
		while (iterator.hasNext())
		{
			rows.add((Row) iterator.next());
		}
		return rows;
	}
}
