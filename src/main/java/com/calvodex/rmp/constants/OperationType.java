package com.calvodex.rmp.constants;

/**
 * Active Directory operation types; the ordinal is what the OPERATION_TYPE columns store, so the
 * order stays as it is.
 */
public enum OperationType
{
	/**
	 * DashboardUtil queries OPERATION_TYPE by Backup's ordinal, 0; new types go last.
	 */
	Backup, FullBackup, Restore, Revert, Recycle, Rollback, DCFullBackup, BackupArchive, DeindexArchive, IndexArchive
}
