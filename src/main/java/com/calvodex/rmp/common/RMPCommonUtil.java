package com.calvodex.rmp.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESUtil;

public class RMPCommonUtil
{
	/**
	 * OPERATION_STATUS of the domain's one-time operation in RMPCommonOperationInfo.
	 * RMPCommonFlags.OperationCompleted when the domain has no such row, as nothing is pending.
	 */
	public static int getCommonOperationsStatus(long domainId, int operationType)
	{
		// A failed lookup is logged and treated like a missing row, so it reads as completed
		// rather than pending.
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("RMPCommonOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPCommonOperationInfo", "OPERATION_TYPE"), operationType, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPCommonOperationInfo", criteria);
			if (!dataObject.isEmpty())
			{
				// The upsert below conflicts on DOMAIN_ID with OPERATION_TYPE, so a unique key
				// holds there and the first row is the only one.
				return (Integer) dataObject.getFirstRow("RMPCommonOperationInfo").get("OPERATION_STATUS");
			}
		}
		catch (Exception e)
		{
			LogWriter.general.severe("RMPCommonUtil.getCommonOperationsStatus " + LogWriter.getStackTrace(e));	// No I18N
		}
		return RMPCommonFlags.OperationCompleted.value;
	}

	/** Sets the OPERATION_STATUS of the domain's one-time operation, adding its row when it has none. */
	public static void updateCommonOperationsInfo(long domainId, int operationType, int status)
	{
		// PostgreSQL needs a unique constraint on (DOMAIN_ID, OPERATION_TYPE) for this ON
		// CONFLICT; a failure is logged by DBUtil, not thrown.
		DBUtil.executeUpdate("INSERT INTO RMPCommonOperationInfo (DOMAIN_ID, OPERATION_TYPE, OPERATION_STATUS) VALUES (?, ?, ?)"	// No I18N
				+ " ON CONFLICT (DOMAIN_ID, OPERATION_TYPE) DO UPDATE SET OPERATION_STATUS = EXCLUDED.OPERATION_STATUS", domainId, operationType, status);	// No I18N
	}

	/** Whether the search-engine node of RMPESNodeDetails answers. */
	public static boolean isElasticSearchAvailable()
	{
		try
		{
			// Any reply from the root endpoint is enough; an error status, or no node to reach,
			// throws and reads as unavailable.
			ESUtil.performRequest("GET", "/", null);	// No I18N
			return true;
		}
		catch (Exception e)
		{
			LogWriter.elasticsearch.info("The search engine is not available: " + e);	// No I18N
			return false;
		}
	}
}
