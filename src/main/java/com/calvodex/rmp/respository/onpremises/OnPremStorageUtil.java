package com.calvodex.rmp.respository.onpremises;

import com.calvodex.rmp.db.dbutil.DBUtil;

import org.json.JSONObject;

public class OnPremStorageUtil
{
	/** Under storages, the repositories not deleted from the start-th (0 the first), count of them (-1 all). */
	public static JSONObject getAllStorages(int start, int count)
	{
		// A negative count binds a null LIMIT, which is how -1 asks for all rows. REPOSITORY_ID
		// order keeps pages from overlapping.
		return new JSONObject().put("storages", DBUtil.getRows("SELECT REPOSITORY_ID, REPOSITORY_NAME, REPOSITORY_TYPE, HOST_NAME, REPOSITORY_PATH AS RELATIVE_REPOSITORY_PATH"	// No I18N
				+ " FROM RMPStorageRepository WHERE IS_DELETED = FALSE ORDER BY REPOSITORY_ID LIMIT ? OFFSET ?", count < 0 ? null : count, start));	// No I18N
	}
}
