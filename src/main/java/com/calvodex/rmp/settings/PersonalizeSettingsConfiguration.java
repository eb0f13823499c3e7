package com.calvodex.rmp.settings;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

public class PersonalizeSettingsConfiguration
{
	/** Adds the user's row of RMPPersonalizeSettings, with the default settings, unless it has one. */
	public static void addUserInPersonalizeDetails(Long userId)
	{
		try
		{
			DBUtil.executeUpdate("INSERT INTO RMPPersonalizeSettings (USER_ID) VALUES (?) ON CONFLICT DO NOTHING", userId);	// No I18N
		}
		catch (Exception e)
		{
			LogWriter.general.severe("PersonalizeSettingsConfiguration.addUserInPersonalizeDetails " + LogWriter.getStackTrace(e));	// No I18N
		}
	}
}
