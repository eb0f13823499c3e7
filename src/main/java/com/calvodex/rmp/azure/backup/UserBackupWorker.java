/*
 * Backs up the tenant's users through Graph's delta query, resuming from a delta link when one
 * exists.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;
import com.microsoft.graph.requests.extensions.UserDeltaCollectionRequestBuilder;

public class UserBackupWorker extends IObjectBackupWorker
{
	public UserBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.USER, operationType);
	}

	public void doWork() throws Exception
	{
		String deltaLink = getDeltaLink();
		// BackupWorker runs this worker first, so group memberships found later can link to these
		// users' object ids.
		backupWorker.backupPages(this, deltaLink == null ? graphServiceClient.users().delta() : new UserDeltaCollectionRequestBuilder(deltaLink, graphServiceClient, null), builder -> builder.buildRequest().get());
	}
}
