package com.calvodex.rmp.office365.configuration;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TenantConfigurationServer
{
	/** The Microsoft 365 tenants (AzureTenantConfiguration) by id. */
	public static final Map<Long, String> ACCOUNTS = new ConcurrentHashMap<>();

	public static void registerAllO365AccountObjects()
	{
		try
		{
			for (Iterator rows = CommonUtil.getPersistence().get("AzureTenantConfiguration", (Criteria) null).getRows("AzureTenantConfiguration"); rows.hasNext();)	// No I18N
			{
				Row row = (Row) rows.next();
				ACCOUNTS.put((Long) row.get("TENANT_ID"), (String) row.get("TENANT_NAME"));	// No I18N
			}
		}
		catch (Exception e)
		{
			LogWriter.office365.severe("TenantConfigurationServer.registerAllO365AccountObjects " + LogWriter.getStackTrace(e));	// No I18N
		}
	}
}
