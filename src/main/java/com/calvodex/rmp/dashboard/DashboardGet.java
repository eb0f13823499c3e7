/*
 * Dashboard data endpoint; POST is handled exactly like GET. It reads the domain id "d" from
 * URL-decoded "req" JSON. Once a backup has been started for that domain it prints the latest
 * backup info. Otherwise it prints a three-element array with the domain id, per-object-type
 * counts and the domain's authentication flag. checkForObjectCountStatus swaps the counts for a
 * rebuilt table while the initial object count flag is not 0.
 */
package com.calvodex.rmp.dashboard;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.util.ADObjectsUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardGet extends HttpServlet
{
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		resp.setContentType("application/json;charset=utf-8");
		// Used when "req" is missing or unparsable; the error is logged and the request still goes
		// ahead for domain 1.
		long domainId = 1;
		try
		{
			JSONObject reqData = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
			domainId = reqData.getLong("d");
		}
		catch (Exception e) {
			LogWriter.general.log(Level.SEVERE, "dashboard.Dashboardget {0}", e);
		}

		// Once a backup has been started, the latest backup's info is sent instead of object counts.
		boolean isBackupInitiated = DashboardUtil.isADBackupInitiated(domainId);
		if (isBackupInitiated) {
			resp.getWriter().print(DashboardUtil.getBackupInfo(domainId));
		}
		else {
			JSONArray objectInfo = ADObjectsUtil.getObjectsCount(domainId);

			objectInfo = checkForObjectCountStatus(objectInfo, domainId);
			Properties domainProp = RMPDomainHandler.getDomainDetailsById(domainId);

			// A missing property parses as false.
			boolean isAuthRequired = Boolean.parseBoolean(domainProp.getProperty("IS_AUTHENTICATION_REQUIRED"));
			// Built by hand, e.g. domain 3 gives
			// [{"d":3},{"objectInfo":[...]},{"isAuthRequired":false}].
			resp.getWriter().print("[{\"d\":" + domainId + "},{\"objectInfo\":" + objectInfo + "},{\"isAuthRequired\":" + isAuthRequired + "}]");
		}

	}

	public static JSONArray checkForObjectCountStatus(JSONArray objectInfo, Long domainId)
	{
		try
		{
			// A status of 0 keeps the counts as given. Any other value rebuilds the array.
			if (RMPCommonUtil.getCommonOperationsStatus(domainId, RMPCommonFlags.InitialObjectCount.value) != 0)
			{

				List columns = new ArrayList(Arrays.asList(new String[] { "DOMAIN_ID", "OBJECT_TYPE", "COUNT_INITIAL", "COUNT_TRACKED", "COUNT_DELETED" }));

				// Every slot from 0 to highValue starts at the NoObjectCountinDB marker, so types
				// without a row keep the marker.
				ArrayList objects = new ArrayList(ObjectType.highValue + 1);

				for (int i = 0; i <= ObjectType.highValue; i++) {
					objects.add(i, RMPCommonFlags.NoObjectCountinDB.value);
				}

				for (int i = 0; i < objectInfo.length(); i++) {
					JSONObject objectDetail = objectInfo.getJSONObject(i);
					objects.add(objectDetail.getInt((String)columns.get(1)), objectDetail.getInt((String)columns.get(2)));
				}
				objectInfo = new JSONArray();
				// Only types 1..highValue are emitted, at array index type-1 (e.g. type 2 goes to
				// index 1). Tracked and deleted counts are always 0.
				for (int i = 1; i <= ObjectType.highValue; i++) {
					JSONObject objectDetail = new JSONObject();
					objectDetail.put((String)columns.get(0), domainId);
					objectDetail.put((String)columns.get(1), i);
					objectDetail.put((String)columns.get(2), objects.get(i));
					objectDetail.put((String)columns.get(3), 0);
					objectDetail.put((String)columns.get(4), 0);
					objectInfo.put(i - 1, objectDetail);
				}

				objects.clear();
				columns.clear();
			}

		}
		catch (Exception e)
		{
			// objectInfo was already reassigned above, so a failure partway through returns the
			// partly filled new array.
			LogWriter.general.log(Level.SEVERE, "dashboard.checkForIntialObjectSyncStatus {0}", e);
		}
		return objectInfo;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException
	{
		doGet(req, resp);
	}
}
