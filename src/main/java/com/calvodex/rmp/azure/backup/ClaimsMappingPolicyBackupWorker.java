/*
 * Backs up the tenant's claims-mapping policies with a plain, non-delta Graph listing.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;

public class ClaimsMappingPolicyBackupWorker extends IObjectBackupWorker
{
	public ClaimsMappingPolicyBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.CLAIMS_MAPPING_POLICY, operationType);
	}

	public void doWork() throws Exception
	{
		// backupPages pages through the whole listing and hands each page's objects to this
		// worker.
		backupWorker.backupPages(this, graphServiceClient.policies().claimsMappingPolicies(), builder -> builder.buildRequest().get());
	}
}
