package com.calvodex.rmp.virtual.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class VMRepositoryServer
{
	/**
	 * 1073741824 bytes.
	 */
	private static final long GB = 1024L * 1024 * 1024;

	/** repositoryList: count repositories (0 all) from the from-th (from 1), the default first if asked. */
	public static JSONObject getAllBackupRepository(int from, int count, boolean defaultFirst) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPVMRepository"));	// No I18N
		query.addSelectColumn(Column.getColumn("RMPVMRepository", "*"));	// No I18N
		if (defaultFirst)
		{
			// Descending IS_DEFAULT so that the default repository comes before the others.
			query.addSortColumn(new SortColumn("RMPVMRepository", "IS_DEFAULT", false));	// No I18N
		}
		query.addSortColumn(new SortColumn("RMPVMRepository", "REPOSITORY_ID", true));	// No I18N
		query.setRange(new Range(from, count));
		JSONArray repositories = new JSONArray();
		for (Iterator rows = CommonUtil.getPersistence().get(query).getRows("RMPVMRepository"); rows.hasNext();)	// No I18N
		{
			Row row = (Row) rows.next();
			JSONObject repository = new JSONObject();
			for (String column : new String[] {"REPOSITORY_ID", "REPOSITORY_NAME", "REPOSITORY_PATH", "FREE_SPACE", "CAPACITY", "BACKUP_SIZE", "IS_DEFAULT"})	// No I18N
			{
				// A null column value leaves its key out, as put with null removes it.
				repository.put(column, row.get(column));
			}
			repositories.put(repository);
		}
		return new JSONObject().put("repositoryList", repositories);	// No I18N
	}

	/**
	 * Success with the folder's free space and capacity (GB) and the bytes in it, or Failed. A share is
	 * read once mounted (no credentials needed here); backslashes separate, as on Windows.
	 */
	public static JSONObject validateBackupRepository(String path, String userName, String password, boolean isLocal)
	{
		// Backslashes become this system's separator, so "\\host\share" reads as "//host/share" on
		// Linux and is unchanged on Windows.
		File folder = new File(path.replace('\\', File.separatorChar));
		// A missing folder and a read-only one both fail before any walk.
		if (!folder.isDirectory() || !folder.canWrite())
		{
			return new JSONObject().put("retVal", "Failed").put("message", folder + " is not a writable folder");	// No I18N
		}
		try (Stream<Path> files = Files.walk(folder.toPath()))
		{
			// The whole tree is walked; an unreadable subfolder throws during the walk and the
			// result is Failed.
			long backupSize = files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
			// GB figures are truncated: 1.9 GB free reports 1.
			return new JSONObject().put("retVal", "Success").put("freespace", (int) (folder.getUsableSpace() / GB)).put("capacity", (int) (folder.getTotalSpace() / GB)).put("backupSize", backupSize);	// No I18N
		}
		catch (Exception e)
		{
			return new JSONObject().put("retVal", "Failed").put("message", e.toString());	// No I18N
		}
	}

	/** Adds the repository; retVal Success with its REPOSITORY_ID, or Failed. */
	public static JSONObject createBackupRepository(String name, String path, String userName, String password, String freeSpace, String capacity, Long backupSize, boolean isDefault)
	{
		// RETURNING gives the new REPOSITORY_ID from the same statement.
		JSONObject row = DBUtil.getFirstRow("INSERT INTO RMPVMRepository (REPOSITORY_NAME, REPOSITORY_PATH, USER_NAME, PASSWORD, FREE_SPACE, CAPACITY, BACKUP_SIZE, IS_DEFAULT) VALUES (?, ?, ?, ?, ?, ?, ?, ?) RETURNING REPOSITORY_ID", name, path, userName, password, freeSpace, capacity, backupSize, isDefault);	// No I18N
		// No row returned is reported as Failed.
		return row == null ? new JSONObject().put("retVal", "Failed") : new JSONObject().put("retVal", "Success").put("REPOSITORY_ID", row.getLong("REPOSITORY_ID"));	// No I18N
	}
}
