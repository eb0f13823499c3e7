package com.calvodex.rmp.settings;

import com.calvodex.rmp.db.dbutil.DBUtil;

public class PersonalizeSettingsConfiguration
{
	/** Adds the user's row of RMPPersonalizeSettings unless it has one. */
	public static void addUserInPersonalizeDetails(Long userId)
	{
		// ON CONFLICT DO NOTHING keeps an existing row, so repeated calls for one user are
		// harmless.
		DBUtil.executeUpdate("INSERT INTO RMPPersonalizeSettings (USER_ID) VALUES (?) ON CONFLICT DO NOTHING", userId);	// No I18N
	}
}
