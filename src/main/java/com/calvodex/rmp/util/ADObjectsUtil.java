/*
 * Reads one domain's counts per object type from RMPObjectsCount and turns each stored row into a
 * plain JSON object, collected in a JSON array for the caller.
 */
package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADObjectsUtil
{
	/**
	 * The domain's rows of RMPObjectsCount by OBJECT_TYPE, each as an object with DOMAIN_ID,
	 * OBJECT_TYPE, COUNT_INITIAL, COUNT_TRACKED and COUNT_DELETED. Empty when none is stored.
	 */
	public static JSONArray getObjectsCount(long domainId)
	{
		JSONArray objectsCount = new JSONArray();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPObjectsCount"));
			query.addSelectColumn(Column.getColumn("RMPObjectsCount", "*"));
			query.setCriteria(new Criteria(Column.getColumn("RMPObjectsCount", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			// Sorting ascending by OBJECT_TYPE gives the same order on every call.
			query.addSortColumn(new SortColumn("RMPObjectsCount", "OBJECT_TYPE", true));
			Iterator rows = CommonUtil.getPersistence().get(query).getRows("RMPObjectsCount");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				JSONObject objectCount = new JSONObject();
				// Only these five columns are copied. With org.json, putting a null value removes
				// the key, so a column stored as null is absent from that object.
				for (String column : new String[] { "DOMAIN_ID", "OBJECT_TYPE", "COUNT_INITIAL", "COUNT_TRACKED", "COUNT_DELETED" })	// No I18N
				{
					objectCount.put(column, row.get(column));
				}
				objectsCount.put(objectCount);
			}
		}
		catch (Exception e)
		{
			// A failure is logged and not thrown. The caller then gets the objects added before
			// it, which may be none.
			LogWriter.general.severe("ADObjectsUtil.getObjectsCount " + LogWriter.getStackTrace(e));	// No I18N
		}
		return objectsCount;
	}
}
