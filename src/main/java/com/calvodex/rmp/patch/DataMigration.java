package com.calvodex.rmp.patch;

import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The data migrations the start runs.
 */
public class DataMigration
{
	/** A BitLocker recovery object's name ends with its recovery password's id in braces. */
	private static final String BITLOCKER_NAME = "\\{[0-9A-Fa-f-]{36}\\}$";	// No I18N

	/** Resets every domain's backup schedule in RMPADBackupSettings to the default: daily, not paused. */
	public static void resetDefaultADBackupSchedules()
	{
		// There is no WHERE, so every row returns to the column defaults, IS_PAUSED included.
		// pauseBackupSchedulesForDisabledDomains must therefore run after this, not before.
		DBUtil.executeUpdate("UPDATE RMPADBackupSettings SET START_TIME = DEFAULT, INTERVAL_MINUTES = DEFAULT, IS_PAUSED = DEFAULT");	// No I18N
	}

	/** Pauses the backup schedules of the disabled domains (ADMIN_STATUS 0). */
	public static void pauseBackupSchedulesForDisabledDomains()
	{
		// ON CONFLICT (DOMAIN_ID) needs DOMAIN_ID to be unique in RMPADBackupSettings. A disabled
		// domain without a settings row gets one, with the other columns at their defaults.
		DBUtil.executeUpdate("INSERT INTO RMPADBackupSettings (DOMAIN_ID, IS_PAUSED) SELECT DOMAIN_ID, TRUE FROM RMPDomainConfiguration WHERE ADMIN_STATUS = ?"	// No I18N
				+ " ON CONFLICT (DOMAIN_ID) DO UPDATE SET IS_PAUSED = TRUE", 0);	// No I18N
	}

	/** Moves the archives the standalone product kept beside its folder into the integrated product's archive folder. */
	public static void checkADMPArchiveMigration()
	{
		// This path is relative to the working folder: the es_backup_archive folder one level
		// above it.
		moveArchives(new File("." + File.separator + ".." + File.separator + "es_backup_archive"));	// No I18N
	}

	/** Moves the archives kept in the search engine's folder into the archive folder. */
	public static void checkArchiveDataMigration()
	{
		moveArchives(new File(RmpPaths.ES_PATH, "es_backup_archive"));	// No I18N
	}

	/** Copies each domain's BitLocker recovery objects from its current-info table into RMPBitlockerInfo. */
	public static void createBitlockerEntry() throws Exception
	{
		// ON CONFLICT DO NOTHING lets a rerun skip the objects already copied.
		forEachCurrentInfo("INSERT INTO RMPBitlockerInfo (DOMAIN_ID, OBJECT_GUID, OBJECT_NAME, DISTINGUISHED_NAME, BACKUP_ID) SELECT ?, OBJECT_GUID, OBJECT_NAME, DISTINGUISHED_NAME, BACKUP_ID FROM %s WHERE OBJECT_NAME ~ ? ON CONFLICT DO NOTHING");	// No I18N
	}

	/** Deletes from each domain's current-info table the BitLocker recovery objects RMPBitlockerInfo holds. */
	public static void deleteBitlockerFromCurrentInfo() throws Exception
	{
		// Only objects RMPBitlockerInfo holds are deleted, so createBitlockerEntry must run first;
		// objects not yet copied are kept.
		forEachCurrentInfo("DELETE FROM %s WHERE OBJECT_GUID IN (SELECT OBJECT_GUID FROM RMPBitlockerInfo WHERE DOMAIN_ID = ?) AND OBJECT_NAME ~ ?");	// No I18N
	}

	/** Runs the statement on each domain's current-info table (%s), with the domain id and BITLOCKER_NAME. */
	private static void forEachCurrentInfo(String sql) throws Exception
	{
		for (Properties domain : RMPDomainHandler.getRMPDomainDetails())
		{
			long domainId = Long.parseLong(domain.getProperty("DOMAIN_ID"));
			// Domains without a current-info table are skipped.
			if (DBUtil.isTableExists(BackupUtil.getCurrentInfoTable(domainId)))
			{
				// A table name cannot be a bound parameter, hence String.format. In both
				// statements the two ? take the domain id first, then the pattern.
				DBUtil.executeUpdate(String.format(sql, BackupUtil.getCurrentInfoTable(domainId)), domainId, BITLOCKER_NAME);
			}
		}
	}

	/** Moves the folder to RmpPaths.ES_ARCHIVE_DIR unless it is missing or an archive folder is there already. */
	private static void moveArchives(File from)
	{
		File to = new File(RmpPaths.ES_ARCHIVE_DIR);
		try
		{
			// Once the archive folder exists nothing moves, so of the two migrations only the
			// first to find a folder moves it.
			boolean move = from.isDirectory() && !to.exists();
			if (move)
			{
				// Across file stores a folder with content cannot be moved this way; the error is
				// only logged and the folder stays.
				Files.move(from.toPath(), to.toPath());
			}
			LogWriter.general.info((move ? "Archives moved from " : "No archives to move from ") + from + " to " + to);	// No I18N
		}
		catch (Exception e)
		{
			LogWriter.general.severe("DataMigration.moveArchives " + LogWriter.getStackTrace(e));	// No I18N
		}
	}
}
