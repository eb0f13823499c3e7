/*
 * Backs up the tenant's token lifetime policies with a plain, paged Graph listing.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;

public class TokenLifetimePolicyBackupWorker extends IObjectBackupWorker
{
	public TokenLifetimePolicyBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.TOKEN_LIFETIME_POLICY, operationType);
	}

	public void doWork() throws Exception
	{
		// A failure here lets the other types keep running, but backup then returns false and
		// keeps no delta links.
		backupWorker.backupPages(this, graphServiceClient.policies().tokenLifetimePolicies(), builder -> builder.buildRequest().get());
	}
}
