package com.calvodex.rmp.constants;

/**
 * Kinds of Active Directory backup. The ordinal is what callers send and store as the backup type
 * (0 an incremental sync, 1 a full backup), so the order stays as it is.
 */
public enum BackupType
{
	/**
	 * Appending a kind keeps the stored values; inserting one before Fullbackup shifts them.
	 */
	Sync, Fullbackup
}
