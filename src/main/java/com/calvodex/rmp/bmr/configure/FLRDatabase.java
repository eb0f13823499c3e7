package com.calvodex.rmp.bmr.configure;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

public class FLRDatabase
{
	/** Marks the mounted archive (RMPFLRMountInfo MOUNT_ID), or every one for -1, as unmounted. */
	public static void unmountDrives(Long mountId)
	{
		// The same id binds both placeholders. -1 matches every mounted row, and any other id
		// matches only its own.
		LogWriter.bmr.info("Unmounted archives: " + DBUtil.executeUpdate("UPDATE RMPFLRMountInfo SET IS_MOUNTED = FALSE WHERE IS_MOUNTED AND (? = -1 OR MOUNT_ID = ?)", mountId, mountId));	// No I18N
	}
}
