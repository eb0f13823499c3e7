// Replaces the maker's layout framework: a dashboard container (tile) and its details from LayoutContainer.
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

public class Container
{
	/** The container's row (CONTAINER_ID, TAB_ID, CONTAINER_NAME), empty for an unknown id. */
	public JSONObject getDataModel(long containerId) throws Exception
	{
		JSONObject details = new JSONObject();
		DataObject dataObject = CommonUtil.getPersistence().get("LayoutContainer", new Criteria(Column.getColumn("LayoutContainer", "CONTAINER_ID"), containerId, QueryConstants.EQUAL));
		if (!dataObject.isEmpty())
		{
			Row row = dataObject.getFirstRow("LayoutContainer");
			for (String column : new String[] { "CONTAINER_ID", "TAB_ID", "CONTAINER_NAME" })
			{
				details.put(column, row.get(column));
			}
		}
		return details;
	}
}
