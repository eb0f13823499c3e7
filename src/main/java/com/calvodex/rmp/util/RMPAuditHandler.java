package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

/**
 * The technicians' activities of the audit-product mode, in RMPHDTActivityDetails: module,
 * category and activity type ids, the object acted on and the activity's STATUS.
 */
public class RMPAuditHandler
{
	public static final int ACTIVE_DIRECTORY = 1;
	public static final int RMP_RECOVERY = 2;
	public static final int RMP_AD_AUDIT_RESTORE = 1;

	/**
	 * Adds the activity of the audit object's keys (the column names; TEHNICIAN_NAME is the
	 * technician's name). With isUpdate it sets the STATUS of the Initiated activities of its
	 * REQUEST_NAME instead.
	 */
	public static void fillAuditDetails(JSONObject auditObject, boolean isUpdate) throws Exception
	{
		if (isUpdate)
		{
			UpdateQuery query = new UpdateQueryImpl("RMPHDTActivityDetails");	// No I18N
			query.setUpdateColumn("STATUS", auditObject.getString("STATUS"));
			// Only rows still Initiated change, so a finished activity keeps its status; every
			// Initiated row of that REQUEST_NAME gets the new one.
			query.setCriteria(new Criteria(Column.getColumn("RMPHDTActivityDetails", "REQUEST_NAME"), auditObject.getString("REQUEST_NAME"), QueryConstants.EQUAL)
					.and(Column.getColumn("RMPHDTActivityDetails", "STATUS"), "Initiated", QueryConstants.EQUAL));	// No I18N
			CommonUtil.getPersistence().update(query);
			return;
		}
		Row row = new Row("RMPHDTActivityDetails");	// No I18N
		for (String key : auditObject.keySet())
		{
			// Every key becomes a column of that name; only TEHNICIAN_NAME is renamed.
			row.set("TEHNICIAN_NAME".equals(key) ? "TECHNICIAN_NAME" : key, auditObject.get(key));	// No I18N
		}
		// Set after the loop, so it overrides any ACTIVITY_TIME in the audit object.
		row.set("ACTIVITY_TIME", System.currentTimeMillis());
		WritableDataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
	}
}
