package com.calvodex.rmp.azure.restore;

import com.calvodex.rmp.azure.AzureConstants.AzureObjectType;
import com.calvodex.rmp.azure.AzureConstants.ChangeType;
import com.calvodex.rmp.db.dbutil.DBUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureRestoreUtil
{
	/**
	 * The tenant's objects in AzureObjCurrentData_<tenantId>, deleted ones left out, as JSON text:
	 * TOTAL_OBJECTS_COUNT, USER_OBJECT_DETAILS (TOTAL_USERS and the enabled ACTIVE_USERS),
	 * TOTAL_OTHER_OBJECTS_COUNT and OTHER_OBJECT_DETAILS (OBJECT_NAME and TOTAL_OBJECTS of each
	 * other type). All counts stay 0 when the tenant has no such table yet.
	 */
	public static String getTotalObjectDetails(long tenantId)
	{
		JSONObject userDetails = new JSONObject().put("TOTAL_USERS", 0).put("ACTIVE_USERS", 0);
		JSONArray otherDetails = new JSONArray();
		long total = 0;
		long otherTotal = 0;
		// A COUNT over a CASE with no ELSE counts only enabled rows, since the NULLs it yields
		// otherwise aren't counted.
		JSONArray rows = DBUtil.getRows("SELECT OBJECT_TYPE, COUNT(*) AS TOTAL, COUNT(CASE WHEN IS_ENABLED THEN 1 END) AS ENABLED FROM AzureObjCurrentData_" + tenantId	// No I18N
				+ " WHERE CHANGE_TYPE <> ? GROUP BY OBJECT_TYPE ORDER BY OBJECT_TYPE", ChangeType.DELETED.getId());	// No I18N
		for (int i = 0; i < rows.length(); i++)
		{
			JSONObject row = rows.getJSONObject(i);
			// An unknown OBJECT_TYPE parses to OTHER, so it is listed under OTHER and added to the
			// other total.
			AzureObjectType type = AzureObjectType.parse(row.optInt("OBJECT_TYPE"));
			// Users count toward TOTAL_OBJECTS_COUNT but not TOTAL_OTHER_OBJECTS_COUNT: for
			// example, 10 users and 4 groups give 14 and 4.
			total += row.getLong("TOTAL");
			if (type == AzureObjectType.USER)
			{
				userDetails.put("TOTAL_USERS", row.getLong("TOTAL")).put("ACTIVE_USERS", row.getLong("ENABLED"));
			}
			else
			{
				otherTotal += row.getLong("TOTAL");
				otherDetails.put(new JSONObject().put("OBJECT_NAME", type.name()).put("TOTAL_OBJECTS", row.getLong("TOTAL")));
			}
		}
		JSONObject details = new JSONObject();
		details.put("TOTAL_OBJECTS_COUNT", total);
		details.put("USER_OBJECT_DETAILS", userDetails);
		details.put("TOTAL_OTHER_OBJECTS_COUNT", otherTotal);
		details.put("OTHER_OBJECT_DETAILS", otherDetails);
		return details.toString();
	}
}
