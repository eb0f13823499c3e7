package com.calvodex.rmp.virtual.flowhandler.schedule;

import com.calvodex.rmp.common.LogWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The virtual-machine backups the scheduler runs, by id. */
public class BackupCollectionManager
{
	private static final BackupCollectionManager MANAGER = new BackupCollectionManager();
	private final Map<Object, Object> backups = new ConcurrentHashMap<>();

	public static BackupCollectionManager getCollectionManager()
	{
		return MANAGER;
	}

	public void registerAll(HashMap registeredHash)
	{
		backups.putAll(registeredHash);
		LogWriter.general.info("Virtual backups registered: " + backups.size());	// No I18N
	}
}
