/*
 * Backs up the tenant's conditional access policies, read from Graph's identity conditional-access
 * endpoint without a delta query.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;

public class ConditionalAccessPolicyBackupWorker extends IObjectBackupWorker
{
	public ConditionalAccessPolicyBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.CONDITIONAL_ACCESS_POLICY, operationType);
	}

	public void doWork() throws Exception
	{
		// A page request that fails throws out of doWork, and that marks the whole backup as not
		// committed.
		backupWorker.backupPages(this, graphServiceClient.identity().conditionalAccess().policies(), builder -> builder.buildRequest().get());
	}
}
