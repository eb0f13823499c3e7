package com.calvodex.rmp.bmr.configure;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.db.dbutil.DBUtil;

public class BMRDatabase
{
	/** Marks the bare-metal operations the restart left Initiated or Processing as Interrupted. */
	public static void checkStatusAtStart()
	{
		// STATUS holds OperationStatus ordinals, so reordering that enum changes which stored rows
		// match.
		LogWriter.bmr.info("Interrupted bare-metal operations: " + DBUtil.executeUpdate("UPDATE RMPBMROperation SET STATUS = ? WHERE STATUS IN (?, ?)",	// No I18N
				OperationStatus.Interrupted.ordinal(), OperationStatus.Initiated.ordinal(), OperationStatus.Processing.ordinal()));
	}
}
