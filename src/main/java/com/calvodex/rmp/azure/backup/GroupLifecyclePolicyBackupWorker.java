/*
 * Backs up the tenant's group lifecycle policies with a plain, paged Graph listing.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;

public class GroupLifecyclePolicyBackupWorker extends IObjectBackupWorker
{
	public GroupLifecyclePolicyBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.GROUP_LIFECYCLE_POLICY, operationType);
	}

	public void doWork() throws Exception
	{
		// The lambda fetches one page per call, and backupPages stops when getNextPage returns
		// null.
		backupWorker.backupPages(this, graphServiceClient.groupLifecyclePolicies(), builder -> builder.buildRequest().get());
	}
}
