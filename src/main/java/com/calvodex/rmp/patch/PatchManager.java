package com.calvodex.rmp.patch;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;

public class PatchManager
{
	/**
	 * The data migration's status, the SystemParams value named MigrationConstants.DataMigration:
	 * Start's or Finish's id, NotInserted's before the first migration.
	 */
	public static int getDataMigrationStatus()
	{
		String value = GeneralUtil.getSystemParamsValue(MigrationConstants.DataMigration.name());
		// A missing row reads as NotInserted. A stored value that is not a whole number throws
		// NumberFormatException here.
		int status = value == null ? MigrationConstants.NotInserted.id : MigrationConstants.getIntValue(Long.valueOf(value));
		LogWriter.general.info("Data migration status: " + status);	// No I18N
		return status;
	}

	/** Records the data migration's status for the usage tracker (SystemParams METRACK_DATA_MIGRATION). */
	public static void updateMeTrackerDataMigration()
	{
		GeneralUtil.setSystemParamsValue("METRACK_DATA_MIGRATION", getDataMigrationStatus());	// No I18N
	}
}
