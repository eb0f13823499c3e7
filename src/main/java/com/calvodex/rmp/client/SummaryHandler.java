package com.calvodex.rmp.client;

import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.util.ADObjectsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryHandler
{
	/**
	 * The domain's object counts: "objectInfo" as ADObjectsUtil gives them, and "objInfo" with the
	 * tracked count of each object type by name (0 when none is stored) and their sum as
	 * trackingCount.
	 */
	public static JSONObject getADObjectInfo(long domainId)
	{
		JSONArray objectInfo = ADObjectsUtil.getObjectsCount(domainId);
		JSONObject objInfo = new JSONObject();
		for (ObjectType type : ObjectType.values())
		{
			objInfo.put(type.name(), 0);
		}
		int trackingCount = 0;
		for (int i = 0; i < objectInfo.length(); i++)
		{
			JSONObject objectCount = objectInfo.getJSONObject(i);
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
