/*
 * Holds a single shared manager of scheduled virtual backups; registerAll only logs the size of
 * the map it is given.
 */
package com.calvodex.rmp.virtual.flowhandler.schedule;

import com.calvodex.rmp.common.LogWriter;

import java.util.HashMap;

/** The virtual-machine backups the scheduler runs. */
public class BackupCollectionManager
{
	/**
	 * Created once, when the class loads.
	 */
	private static final BackupCollectionManager MANAGER = new BackupCollectionManager();

	public static BackupCollectionManager getCollectionManager()
	{
		return MANAGER;
	}

	public void registerAll(HashMap registeredHash)
	{
		LogWriter.general.info("Virtual backups registered: " + registeredHash.size());	// No I18N
	}
}
