/*
 * Keeps one process-wide map from backup id to its Backup object, so every caller asking for the
 * same id shares one lock.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackupCollectionManager
{
	private static final BackupCollectionManager MANAGER = new BackupCollectionManager();
	private final Map<Long, Backup> backups = new ConcurrentHashMap<>();

	public static BackupCollectionManager getCollectionManager()
	{
		return MANAGER;
	}

	/** The backup's object, registered on first use. */
	public Backup getBackupObject(Long backupId)
	{
		// Atomic, so concurrent first calls for an id get the same Backup.
		return backups.computeIfAbsent(backupId, id -> new Backup());
	}
}
