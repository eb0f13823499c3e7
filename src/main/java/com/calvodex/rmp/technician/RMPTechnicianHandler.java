package com.calvodex.rmp.technician;

import com.calvodex.rmp.db.dbutil.DBUtil;

import org.json.JSONObject;

public class RMPTechnicianHandler
{
	/** The USER_ID of the admin's AAALogin row, null when there is none. */
	public static Long getAdminUserId()
	{
		// Only the first row is read; the name must match 'admin' by the database's own equality.
		JSONObject row = DBUtil.getFirstRow("SELECT USER_ID FROM AAALogin WHERE NAME = ?", "admin");	// No I18N
		return row == null ? null : row.getLong("USER_ID");
	}

	/** Gives the user every tab of the dashboard's layout (LAYOUT_ID 1) in RMPUserDashboardTabs. */
	public static void delegateDashboardTabsForUser(Long userId)
	{
		// ON CONFLICT DO NOTHING drops rows that break a unique constraint instead of failing the
		// insert, so repeat calls keep the existing tabs.
		DBUtil.executeUpdate("INSERT INTO RMPUserDashboardTabs (USER_ID, TAB_ID) SELECT ?, TAB_ID FROM LayoutTab WHERE LAYOUT_ID = ? ON CONFLICT DO NOTHING", userId, 1);	// No I18N
	}
}
