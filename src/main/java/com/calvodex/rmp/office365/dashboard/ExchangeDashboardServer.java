/*
 * Builds dashboard mailbox totals by running one join-and-sum helper twice, once against cloud
 * tenants and once against on-premises Exchange organizations, and nests each result under its own
 * key.
 */
package com.calvodex.rmp.office365.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;

import org.json.JSONObject;

public class ExchangeDashboardServer
{
	/**
	 * The mailbox figures of the name's Microsoft 365 tenants (TENANTS) and on-premises Exchange
	 * organizations (ORGANIZATIONS), names compared ignoring case: MAILBOXES_COUNT,
	 * LICENSED_MAILBOXES_COUNT, SUCCESSFULLY_BACKEDUP_MAILBOXES_COUNT and BACKUP_SIZE in bytes.
	 */
	public static JSONObject getOrganizationsData(String domainName)
	{
		JSONObject organizationsData = new JSONObject();
		// Each call catches its own errors, so a failed tenant query still leaves ORGANIZATIONS
		// computed.
		organizationsData.put("TENANTS", getMailboxFigures("AzureTenantConfiguration", "TENANT_ID", "TENANT_NAME", domainName));
		organizationsData.put("ORGANIZATIONS", getMailboxFigures("ExchangeOrganizations", "ORGANIZATION_ID", "ORGANIZATION_NAME", domainName));
		return organizationsData;
	}

	/** The figures of the ExchangeMailboxes that belong to the rows of ownerTable with the name. */
	private static JSONObject getMailboxFigures(String ownerTable, String keyColumn, String nameColumn, String name)
	{
		int mailboxes = 0;
		int licensed = 0;
		int backedUp = 0;
		long backupSize = 0;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ExchangeMailboxes"));
			// Joins on keyColumn, which must have the same name in ExchangeMailboxes and the owner
			// table.
			query.addJoin(new Join("ExchangeMailboxes", ownerTable, new String[] { keyColumn }, new String[] { keyColumn }, 2));
			query.addSelectColumn(Column.getColumn("ExchangeMailboxes", "*"));
			query.setCriteria(new Criteria(Column.getColumn(ownerTable, nameColumn), name, 22));
			Iterator rows = CommonUtil.getPersistence().get(query).getRows("ExchangeMailboxes");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				mailboxes++;
				// Boolean.TRUE.equals treats a null flag as false, so such rows count toward
				// MAILBOXES_COUNT only.
				licensed += Boolean.TRUE.equals(row.get("IS_LICENSED")) ? 1 : 0;
				backedUp += Boolean.TRUE.equals(row.get("IS_BACKED_UP")) ? 1 : 0;
				// A null size adds nothing: sizes 100, null and 250 give a BACKUP_SIZE of 350.
				backupSize += row.get("BACKUP_SIZE") == null ? 0 : (Long) row.get("BACKUP_SIZE");
			}
		}
		catch (Exception e)
		{
			// The counters are not reset here, so a failure partway through returns the figures
			// gathered before it.
			LogWriter.office365.severe("ExchangeDashboardServer.getMailboxFigures " + LogWriter.getStackTrace(e));	// No I18N
		}
		return new JSONObject().put("MAILBOXES_COUNT", mailboxes).put("LICENSED_MAILBOXES_COUNT", licensed).put("SUCCESSFULLY_BACKEDUP_MAILBOXES_COUNT", backedUp).put("BACKUP_SIZE", backupSize);
	}
}
