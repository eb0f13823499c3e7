/*
 * Backs up the tenant's devices with a plain, paged Graph listing.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;

public class DeviceBackupWorker extends IObjectBackupWorker
{
	public DeviceBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.DEVICE, operationType);
	}

	public void doWork() throws Exception
	{
		// A page request that throws ends this type's backup, but the other types still run.
		backupWorker.backupPages(this, graphServiceClient.devices(), builder -> builder.buildRequest().get());
	}
}
