/*
 * Backs up the tenant's activity-based timeout policies as one plain Graph listing, with no delta
 * query.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;

public class ActivityBasedTimeoutPolicyBackupWorker extends IObjectBackupWorker
{
	public ActivityBasedTimeoutPolicyBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.ACTIVITY_BASED_TIMEOUT_POLICY, operationType);
	}

	public void doWork() throws Exception
	{
		// Each call of the lambda fetches one page, and backupPages follows next-page links until
		// none is left.
		backupWorker.backupPages(this, graphServiceClient.policies().activityBasedTimeoutPolicies(), builder -> builder.buildRequest().get());
	}
}
