package com.calvodex.rmp.office365.flowhandler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExchangeServerManager
{
	/** The on-premises Exchange organizations by id. */
	public static final Map<Long, String> SERVERS = new ConcurrentHashMap<>();

	/** Registers the organizations of ExchangeOrganizations. */
	public static void registerExchangeServers()
	{
		try
		{
			for (Iterator rows = CommonUtil.getPersistence().get("ExchangeOrganizations", (Criteria) null).getRows("ExchangeOrganizations"); rows.hasNext();)	// No I18N
			{
				Row row = (Row) rows.next();
				SERVERS.put((Long) row.get("ORGANIZATION_ID"), (String) row.get("ORGANIZATION_NAME"));	// No I18N
			}
		}
		catch (Exception e)
		{
			LogWriter.office365.severe("ExchangeServerManager.registerExchangeServers " + LogWriter.getStackTrace(e));	// No I18N
		}
	}
}
