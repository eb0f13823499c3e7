package com.calvodex.rmp.client;

import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.util.ADObjectsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryHandler
{
	/**
	 * The domain's object counts: "objectInfo" with every object type 1 to 8 in order (zero counts
	 * when none is stored), and "objInfo" with the tracked count of each object type by name and
	 * their sum as trackingCount.
	 */
	public static JSONObject getADObjectInfo(long domainId)
	{
		JSONArray stored = ADObjectsUtil.getObjectsCount(domainId);
		JSONArray objectInfo = new JSONArray();
		JSONObject objInfo = new JSONObject();
		// Placeholders are added in declaration order, so entry k is meant for the type with id k
		// + 1.
		for (ObjectType type : ObjectType.values())
		{
			objInfo.put(type.name(), 0);
			objectInfo.put(new JSONObject().put("DOMAIN_ID", domainId).put("OBJECT_TYPE", type.id).put("COUNT_INITIAL", 0).put("COUNT_TRACKED", 0).put("COUNT_DELETED", 0));
		}
		int trackingCount = 0;
		for (int i = 0; i < stored.length(); i++)
		{
			JSONObject objectCount = stored.getJSONObject(i);
			// This replaces the placeholder at index OBJECT_TYPE - 1; for example, type 3
			// overwrites entry 2.
			objectInfo.put(objectCount.getInt("OBJECT_TYPE") - 1, objectCount);
			// Types with no stored row keep 0 in objInfo and add nothing to trackingCount.
			objInfo.put(ObjectType.getObjectName(objectCount.getInt("OBJECT_TYPE")), objectCount.getInt("COUNT_TRACKED"));
			trackingCount += objectCount.getInt("COUNT_TRACKED");
		}
		objInfo.put("trackingCount", trackingCount);

		JSONObject adObjectInfo = new JSONObject();
		adObjectInfo.put("objInfo", objInfo);
		adObjectInfo.put("objectInfo", objectInfo);
		return adObjectInfo;
	}
}
