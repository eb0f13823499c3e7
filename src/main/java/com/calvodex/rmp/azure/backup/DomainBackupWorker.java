/*
 * Backs up the tenant's domains with a plain, paged Graph listing.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;

public class DomainBackupWorker extends IObjectBackupWorker
{
	public DomainBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.DOMAIN, operationType);
	}

	public void doWork() throws Exception
	{
		// Stored domains missing from the listing are marked deleted when this worker has no delta
		// link.
		backupWorker.backupPages(this, graphServiceClient.domains(), builder -> builder.buildRequest().get());
	}
}
