/*
 * Backs up the tenant's home realm discovery policies with a plain, paged Graph listing.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;

public class HomeRealmDiscoveryPolicyBackupWorker extends IObjectBackupWorker
{
	public HomeRealmDiscoveryPolicyBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.HOME_REALM_DISCOVERY_POLICY, operationType);
	}

	public void doWork() throws Exception
	{
		// Stale stored policies are marked deleted only after the last page, and only when this
		// worker has no delta link.
		backupWorker.backupPages(this, graphServiceClient.policies().homeRealmDiscoveryPolicies(), builder -> builder.buildRequest().get());
	}
}
