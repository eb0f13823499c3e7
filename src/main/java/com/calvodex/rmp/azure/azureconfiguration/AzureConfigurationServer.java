package com.calvodex.rmp.azure.azureconfiguration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureConfigurationServer
{
	/**
	 * The Azure AD / Microsoft 365 tenants of AzureTenantConfiguration with the name (ignoring
	 * case), each with TENANT_ID, TENANT_NAME and IS_BACKUP_CONFIGURED. Empty when none matches.
	 */
	public static JSONArray getAzureO365AccountsDetailsByName(String tenantName)
	{
		JSONArray accounts = new JSONArray();
		try
		{
			Iterator rows = CommonUtil.getPersistence().get("AzureTenantConfiguration", new Criteria(Column.getColumn("AzureTenantConfiguration", "TENANT_NAME"), tenantName, 22)).getRows("AzureTenantConfiguration");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				JSONObject account = new JSONObject();
				account.put("TENANT_ID", row.get("TENANT_ID"));
				account.put("TENANT_NAME", row.get("TENANT_NAME"));
				account.put("IS_BACKUP_CONFIGURED", row.get("IS_BACKUP_CONFIGURED"));
				accounts.put(account);
			}
		}
		catch (Exception e)
		{
			LogWriter.azure.severe("AzureConfigurationServer.getAzureO365AccountsDetailsByName " + LogWriter.getStackTrace(e));	// No I18N
		}
		return accounts;
	}

	/** Marks the Azure AD backups and restores (AzureOperationInfo) left Initiated or Processing interrupted. */
	public static void handleAzureStartup()
	{
		// At startup nothing can still be running, so anything left Initiated or Processing was
		// cut off by the stop. END_TIME becomes the restart time.
		int count = DBUtil.executeUpdate("UPDATE AzureOperationInfo SET STATUS = ?, END_TIME = ? WHERE STATUS IN (?, ?)", OperationStatus.Interrupted.ordinal(), System.currentTimeMillis(), OperationStatus.Initiated.ordinal(), OperationStatus.Processing.ordinal());	// No I18N
		LogWriter.azure.info("Interrupted Azure AD operations: " + count);	// No I18N
	}
}
