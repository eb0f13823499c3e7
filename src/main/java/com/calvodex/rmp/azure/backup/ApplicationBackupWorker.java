/*
 * Backs up the tenant's applications through Graph's delta query, resuming from a delta link when
 * one exists.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;
import com.microsoft.graph.requests.extensions.ApplicationDeltaCollectionRequestBuilder;

public class ApplicationBackupWorker extends IObjectBackupWorker
{
	public ApplicationBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.APPLICATION, operationType);
	}

	public void doWork() throws Exception
	{
		String deltaLink = getDeltaLink();
		// A null link means a full listing, after which backupPages marks deleted the stored
		// applications that are no longer listed; the last page's delta link goes back through
		// updateDeltaLink.
		backupWorker.backupPages(this, deltaLink == null ? graphServiceClient.applications().delta() : new ApplicationDeltaCollectionRequestBuilder(deltaLink, graphServiceClient, null), builder -> builder.buildRequest().get());
	}
}
