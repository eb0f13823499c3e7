/*
 * Backs up the tenant's directory roles through Graph's delta query, resuming from a delta link
 * when one exists.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;
import com.microsoft.graph.requests.extensions.DirectoryRoleDeltaCollectionRequestBuilder;

public class DirectoryRoleBackupWorker extends IObjectBackupWorker
{
	public DirectoryRoleBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.DIRECTORY_ROLE, operationType);
	}

	public void doWork() throws Exception
	{
		String deltaLink = getDeltaLink();
		// With no link the query lists every role, and stored roles it leaves out are then marked
		// deleted; an unchanged role keeps its stored row.
		backupWorker.backupPages(this, deltaLink == null ? graphServiceClient.directoryRoles().delta() : new DirectoryRoleDeltaCollectionRequestBuilder(deltaLink, graphServiceClient, null), builder -> builder.buildRequest().get());
	}
}
