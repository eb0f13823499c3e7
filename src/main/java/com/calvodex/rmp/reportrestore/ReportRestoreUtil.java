/*
 * Static helpers for restore operations. One resets stale revert-operation rows in the database.
 * The others reshape domain details: they convert a JSONObject into Properties and reorder its
 * domain controller list so the object's source controller comes first.
 */
package com.calvodex.rmp.reportrestore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.constants.OperationStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ReportRestoreUtil
{

    /**
     * mark revert operations that are still initiated or processing as interrupted
     */
    public static void updateInterruptedrevertOperation()
    {
        // Rows still Initiated or Processing are set to Interrupted with the matching message key;
        // errors are printed and swallowed, so the caller is never told whether the update ran.
        try
        {
            UpdateQuery query = new UpdateQueryImpl("AuditRevertOperationInfo");
            int statusId = OperationStatus.Interrupted.ordinal();
            query.setUpdateColumn("STATUS", statusId);
            query.setUpdateColumn("STATUS_MSG", getStatusMsgFromId(statusId));
            Criteria criteria = new Criteria(Column.getColumn("AuditRevertOperationInfo", "STATUS"), OperationStatus.Initiated.ordinal(), QueryConstants.EQUAL);
            criteria = criteria.or(new Criteria(Column.getColumn("AuditRevertOperationInfo", "STATUS"), OperationStatus.Processing.ordinal(), QueryConstants.EQUAL));
            query.setCriteria(criteria);
            CommonUtil.getPersistence().update(query);
        }
        catch (Exception excep)
        {
            excep.printStackTrace();
        }
    }

    /**
     * convert json to properties
     */
    public static Properties jsonToProperties(JSONObject domainDetails){
        // Values are copied with their JSON types rather than as strings, so getProperty returns
        // null for any non-String value and callers must use get.
        Iterator<String> domainkeys = domainDetails.keys();
        Properties prop = new Properties(null);
        while (domainkeys.hasNext()){
            String key = domainkeys.next();
            prop.put(key, domainDetails.get(key));
        }
        return prop;
    }

    /**
     * get the current status message from the operation status id
     */
    private static String getStatusMsgFromId(int statusId)
    {
        // Maps a status ordinal to a message key; any status without its own branch, including
        // Initiated and Processing, yields the failed key.
        if (statusId == OperationStatus.Completed.ordinal())
        {
            return "rmp.common.success";
        }
        else if (statusId == OperationStatus.PartiallyCompleted.ordinal())
        {
            return "rmp.common.partially_completed";
        }
        else if (statusId == OperationStatus.UnStarted.ordinal())
        {
            return "rmp.dashboard.unselected";
        }
        else if (statusId == OperationStatus.Interrupted.ordinal())
        {
            return "rmp.dashboard.interrupted";
        }
        else
        {
            return "rmp.common.failed";
        }
    }
    
    public static void updateDcListwithsource(Properties domainDetails, JSONObject restoreObjectInfo) {
        String dcName = null;
        // A non-empty SOURCE wins; otherwise the part of REMARKS after the first ";source:"
        // marker, up to any next one, is used, so "x;source:dc2" gives dc2.
        if (!StringUtils.isEmpty(restoreObjectInfo.optString("SOURCE"))) {
            dcName = restoreObjectInfo.optString("SOURCE");
        } else if (!StringUtils.isEmpty(restoreObjectInfo.optString("REMARKS"))) {
            String[] values = restoreObjectInfo.optString("REMARKS").split(";source:");
            if (values.length > 1) {
                dcName = values[1];
            }
        }
        if (!StringUtils.isEmpty(dcName)) {
            // Expects DOMAIN_CONTROLLER_LIST to hold an ArrayList of names. The source name is
            // moved to the front only when it is present but not already first; index 0 or -1
            // leaves the list as it is.
            ArrayList dclist = (ArrayList) domainDetails.get("DOMAIN_CONTROLLER_LIST");
            int index = dclist.indexOf(dcName);
            if (index > 0) {
                dclist.remove(index);
                dclist.add(0, dcName);
                domainDetails.put("DOMAIN_CONTROLLER_LIST", dclist);
            }
        }
    }

}
