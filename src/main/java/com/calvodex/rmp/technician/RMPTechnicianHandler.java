package com.calvodex.rmp.technician;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

public class RMPTechnicianHandler
{
	/** The USER_ID of the admin's AAALogin row, null when there is none. */
	public static Long getAdminUserId()
	{
		try
		{
			Row row = CommonUtil.getPersistence().get("AAALogin", new Criteria(Column.getColumn("AAALogin", "NAME"), "admin", QueryConstants.EQUAL)).getRow("AAALogin");	// No I18N
			return row == null ? null : (Long) row.get("USER_ID");
		}
		catch (Exception e)
		{
			LogWriter.general.severe("RMPTechnicianHandler.getAdminUserId " + LogWriter.getStackTrace(e));	// No I18N
			return null;
		}
	}

	/** Gives the user every tab of the dashboard's layout (LAYOUT_ID 1) in RMPUserDashboardTabs. */
	public static void delegateDashboardTabsForUser(Long userId)
	{
		try
		{
			DBUtil.executeUpdate("INSERT INTO RMPUserDashboardTabs (USER_ID, TAB_ID) SELECT ?, TAB_ID FROM LayoutTab WHERE LAYOUT_ID = 1 ON CONFLICT DO NOTHING", userId);	// No I18N
		}
		catch (Exception e)
		{
			LogWriter.general.severe("RMPTechnicianHandler.delegateDashboardTabsForUser " + LogWriter.getStackTrace(e));	// No I18N
		}
	}
}
