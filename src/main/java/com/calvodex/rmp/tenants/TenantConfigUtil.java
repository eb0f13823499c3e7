package com.calvodex.rmp.tenants;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

public class TenantConfigUtil
{
	/** Adds the directory-management host's tenants (ADMPTenantDetails) that are not yet in AzureTenantConfiguration. */
	public static void addTenantToRMP()
	{
		// Names are matched ignoring case, so a host tenant that differs only in case from a
		// stored one is not added again.
		int added = DBUtil.executeUpdate("INSERT INTO AzureTenantConfiguration (TENANT_NAME) SELECT TENANT_NAME FROM ADMPTenantDetails h WHERE NOT EXISTS (SELECT 1 FROM AzureTenantConfiguration t WHERE LOWER(t.TENANT_NAME) = LOWER(h.TENANT_NAME))");	// No I18N
		LogWriter.azure.info("Tenants added from the host: " + added);	// No I18N
	}
}
