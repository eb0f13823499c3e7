package com.calvodex.rmp.tables;

/**
 * A tenant's Azure AD objects as of its last backup, made from the schema's template AzureObjCurrentData.
 */
public class AZURE_OBJ_CURRENT_DATA
{
	public static String getTableName(long tenantId)
	{
		// One table per tenant: tenant 12 gives AzureObjCurrentData_12.
		return "AzureObjCurrentData_" + tenantId;	// No I18N
	}
}
