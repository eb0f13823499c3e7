package com.calvodex.rmp.technician;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

import org.json.JSONObject;

public class RMPTechnicianHandler
{
	/** The USER_ID of the admin's AAALogin row, null when there is none. */
	public static Long getAdminUserId()
	{
		try
		{
			JSONObject row = DBUtil.getFirstRow("SELECT USER_ID FROM AAALogin WHERE NAME = 'admin'");	// No I18N
			return row == null ? null : row.getLong("USER_ID");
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
