/*
 * Backs up the tenant's groups through Graph's delta query, whose members@delta entries become
 * membership relations.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;
import com.microsoft.graph.requests.extensions.GroupDeltaCollectionRequestBuilder;

public class GroupBackupWorker extends IObjectBackupWorker
{
	public GroupBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.GROUP, operationType);
	}

	public void doWork() throws Exception
	{
		String deltaLink = getDeltaLink();
		// Users run before this worker, so members already in the records get a relation, while
		// members unknown at that point are skipped.
		backupWorker.backupPages(this, deltaLink == null ? graphServiceClient.groups().delta() : new GroupDeltaCollectionRequestBuilder(deltaLink, graphServiceClient, null), builder -> builder.buildRequest().get());
	}
}
