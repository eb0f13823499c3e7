/*
 * Base for workers that each back up one kind of directory object through a Graph service client.
 * Each subclass implements doWork. The shared helpers read or store the delta link for incremental
 * runs and turn lists of Graph SDK model objects into org.json arrays. They then pass those
 * arrays, tagged with the object type, to the owning BackupWorker. The object type is worked out
 * once, from the runtime subclass, when the instance is created.
 */
package com.calvodex.rmp.azure.backup;

import com.google.gson.JsonObject;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureConstants.AzureObjectType;
import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;
import com.microsoft.graph.models.extensions.Application;
import com.microsoft.graph.models.extensions.DirectoryObject;
import com.microsoft.graph.models.extensions.Entity;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.ServicePrincipal;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IObjectBackupWorker {

	IGraphServiceClient graphServiceClient;

	BackupEntity backupEntity;

	AzureOperationType azureOperationType;

	BackupWorker backupWorker;

	/**
	 * Runs as a field initializer, before the constructor body; instanceof still sees the concrete
	 * subclass, so each subclass listed in findObjectType gets its own type and any other class
	 * gets OTHER.
	 */
	AzureObjectType azureObjectType = findObjectType();

	public IObjectBackupWorker(BackupWorker backupWorker, BackupEntity backupEntity, AzureOperationType azureOperationType) {
		this.backupEntity = backupEntity;
		this.backupWorker = backupWorker;
		// The client is read once here, so the BackupWorker must already hold it when this worker
		// is constructed.
		this.graphServiceClient = backupWorker.getGraphServiceClient();
		this.azureOperationType = azureOperationType;
	}

	public abstract void doWork() throws Exception;

	/**
	 * Tests the runtime class against each known worker subclass in turn and returns the type of
	 * the first match. A new subclass without a branch here is typed OTHER and gets the plain JSON
	 * conversion.
	 */
	public AzureConstants.AzureObjectType findObjectType() {
		if (this instanceof UserBackupWorker) {
			return AzureConstants.AzureObjectType.USER;
		}
		else if (this instanceof GroupBackupWorker) {
			return AzureConstants.AzureObjectType.GROUP;
		}
		else if (this instanceof DeviceBackupWorker) {
			return AzureConstants.AzureObjectType.DEVICE;
		}
		else if (this instanceof DirectoryRoleBackupWorker) {
			return AzureConstants.AzureObjectType.DIRECTORY_ROLE;
		}
		else if (this instanceof ApplicationBackupWorker) {
			return AzureConstants.AzureObjectType.APPLICATION;
		}
		else if (this instanceof DomainBackupWorker) {
			return AzureConstants.AzureObjectType.DOMAIN;
		}
		else if (this instanceof SubscribedSKUBackupWorker) {
			return AzureConstants.AzureObjectType.SUBSCRIBED_SKU;
		}
		else if (this instanceof ServicePrincipalBackupWorker) {
			return AzureConstants.AzureObjectType.SERVICE_PRINCIPAL;
		}
		else if (this instanceof AdministrativeUnitBackupWorker) {
			return AzureObjectType.ADMINISTRATIVE_UNIT;
		}
		else if (this instanceof GroupLifecyclePolicyBackupWorker) {
			return AzureObjectType.GROUP_LIFECYCLE_POLICY;
		}
		else if (this instanceof ConditionalAccessPolicyBackupWorker) {
			return AzureObjectType.CONDITIONAL_ACCESS_POLICY;
		}
		else if (this instanceof ClaimsMappingPolicyBackupWorker){
			return AzureObjectType.CLAIMS_MAPPING_POLICY;
		}
		else if(this instanceof HomeRealmDiscoveryPolicyBackupWorker){
			return AzureObjectType.HOME_REALM_DISCOVERY_POLICY;
		}
		else if (this instanceof ActivityBasedTimeoutPolicyBackupWorker)
		{
			return AzureObjectType.ACTIVITY_BASED_TIMEOUT_POLICY;
		}
		else if (this instanceof TokenLifetimePolicyBackupWorker)
		{
			return AzureObjectType.TOKEN_LIFETIME_POLICY;
		}
		else {
			return AzureConstants.AzureObjectType.OTHER;
		}
	}

	public String getDeltaLink() throws Exception {
		// Non-incremental runs get null and so start without a stored delta link; incremental runs
		// read the one saved for this entity and tenant.
		if (azureOperationType != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP) {
			return null;
		}
		return AzureBackupUtil.getDeltaLink(this.backupEntity, backupWorker.getTenantId());
	}

	public void updateDeltaLink(String deltaLink) throws Exception {
		// Writes through the BackupWorker's cache, keyed by this worker's entity and the tenant.
		backupWorker.updateDeltaLinkCache(this.backupEntity, backupWorker.getTenantId(), deltaLink);
	}


	/**
	 * Each element must be a DirectoryObject or an Entity, or the cast throws ClassCastException.
	 * The SDK's Gson raw object is converted to org.json by serializing it to text and parsing
	 * that text again.
	 */
	public JSONArray directoryObjectsToJSON(List directoryObjects)  throws JSONException {
		JSONArray objectsData = new JSONArray();
		JsonObject jsonObject;
		for (Object object : directoryObjects) {
			jsonObject = (object instanceof DirectoryObject) ? ((DirectoryObject) object).getRawObject()
					:  ((Entity) object).getRawObject();
			objectsData.put(new JSONObject(jsonObject.toString()));
		}
		return objectsData;
	}

	public JSONArray applicationToJSON(List directoryObjects)  throws JSONException {
		JSONArray objectsData = new JSONArray();
		JsonObject jsonObject;
		Application application;
		for (Object object : directoryObjects) {
			jsonObject = (object instanceof DirectoryObject) ? ((DirectoryObject) object).getRawObject()
					:  ((Entity) object).getRawObject();

			// Every element must be an Application; the raw JSON has already been read before this
			// cast.
			application = (Application) object;

			// A null info or tags field is recorded as the string null, not a JSON null, on the
			// raw JSON before conversion.
			if(application.info == null){
				jsonObject.addProperty("info", "null");
			}

			if(application.tags == null){
				jsonObject.addProperty("tags", "null");
			}
			objectsData.put(new JSONObject(jsonObject.toString()));
		}
		return objectsData;
	}

	public JSONArray servicePrincipalToJSON(List directoryObjects)  throws JSONException {
		JSONArray objectsData = new JSONArray();
		JsonObject jsonObject;
		ServicePrincipal servicePrincipal;
		for (Object object : directoryObjects) {
			jsonObject = (object instanceof DirectoryObject) ? ((DirectoryObject) object).getRawObject()
					:  ((Entity) object).getRawObject();

			servicePrincipal = (ServicePrincipal) object;

			// A null appRoleAssignmentRequired becomes the string false, and a null thumbprint or
			// tags become the string null. Each is set on the raw JSON before conversion.
			if(servicePrincipal.appRoleAssignmentRequired == null){
				jsonObject.addProperty("appRoleAssignmentRequired", "false");
			}

			if(servicePrincipal.preferredTokenSigningKeyThumbprint == null){
				jsonObject.addProperty("preferredTokenSigningKeyThumbprint", "null");
			}

			if(servicePrincipal.tags == null){
				jsonObject.addProperty("tags", "null");
			}
			objectsData.put(new JSONObject(jsonObject.toString()));
		}
		return objectsData;
	}

	/**
	 * Data that is already converted is passed with the last flag true; the List overload below
	 * passes false.
	 */
	public void processObjectsBackupData(JSONArray directoryObjects) throws Exception {
		this.backupWorker.processObjectsBackupData(directoryObjects, azureObjectType, true, true);
	}

	public void processObjectsBackupData(List directoryObjects) throws Exception {
		// Service principals and applications get their null fields filled before conversion;
		// every other type, OTHER included, uses the plain conversion.
		if (azureObjectType == AzureConstants.AzureObjectType.SERVICE_PRINCIPAL) {
			this.backupWorker.processObjectsBackupData(servicePrincipalToJSON(directoryObjects), azureObjectType, true, false);
		} 
		else if (azureObjectType == AzureConstants.AzureObjectType.APPLICATION) {
			this.backupWorker.processObjectsBackupData(applicationToJSON(directoryObjects), azureObjectType, true, false);
		}
		else {
			this.backupWorker.processObjectsBackupData(directoryObjectsToJSON(directoryObjects), azureObjectType, true, false);
		}
	}


}
