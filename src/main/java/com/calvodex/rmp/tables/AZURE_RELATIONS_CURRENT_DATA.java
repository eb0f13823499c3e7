package com.calvodex.rmp.tables;

/**
 * A tenant's group memberships as of its last backup, made from the schema's template AzureRelationsCurrentData.
 */
public class AZURE_RELATIONS_CURRENT_DATA
{
	public static String getTableName(long tenantId)
	{
		// One table per tenant: tenant 12 gives AzureRelationsCurrentData_12.
		return "AzureRelationsCurrentData_" + tenantId;	// No I18N
	}
}
