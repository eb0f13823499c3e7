/*
 * Backs up the tenant's subscribed SKUs with a plain, paged Graph listing.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;

public class SubscribedSKUBackupWorker extends IObjectBackupWorker
{
	public SubscribedSKUBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.SUBSCRIBED_SKU, operationType);
	}

	public void doWork() throws Exception
	{
		// Stored SKUs absent from the listing are marked deleted when this worker has no delta
		// link.
		backupWorker.backupPages(this, graphServiceClient.subscribedSkus(), builder -> builder.buildRequest().get());
	}
}
