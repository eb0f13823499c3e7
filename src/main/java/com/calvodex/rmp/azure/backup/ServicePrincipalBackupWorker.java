/*
 * Backs up the tenant's service principals through Graph's delta query, resuming from a delta link
 * when one exists.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;
import com.microsoft.graph.requests.extensions.ServicePrincipalDeltaCollectionRequestBuilder;

public class ServicePrincipalBackupWorker extends IObjectBackupWorker
{
	public ServicePrincipalBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.SERVICE_PRINCIPAL, operationType);
	}

	public void doWork() throws Exception
	{
		String deltaLink = getDeltaLink();
		// BackupWorker keeps the new delta link only if every type and the import succeed, so a
		// failed run fetches the same changes again.
		backupWorker.backupPages(this, deltaLink == null ? graphServiceClient.servicePrincipals().delta() : new ServicePrincipalDeltaCollectionRequestBuilder(deltaLink, graphServiceClient, null), builder -> builder.buildRequest().get());
	}
}
