/*
 * Backs up the tenant's administrative units through Graph's delta query, so that later runs can
 * fetch only what changed.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;
import com.microsoft.graph.requests.extensions.AdministrativeUnitDeltaCollectionRequestBuilder;

public class AdministrativeUnitBackupWorker extends IObjectBackupWorker
{
	public AdministrativeUnitBackupWorker(BackupWorker backupWorker, AzureOperationType operationType)
	{
		super(backupWorker, BackupEntity.ADMINISTRATIVE_UNIT, operationType);
	}

	public void doWork() throws Exception
	{
		String deltaLink = getDeltaLink();
		// Without a delta link the query lists every unit, and stored units it leaves out are then
		// marked deleted; with one, Graph resumes there and removed units arrive marked @removed.
		backupWorker.backupPages(this, deltaLink == null ? graphServiceClient.directory().administrativeUnits().delta() : new AdministrativeUnitDeltaCollectionRequestBuilder(deltaLink, graphServiceClient, null), builder -> builder.buildRequest().get());
	}
}
