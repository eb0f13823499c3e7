/*
 * Builds the JSON data model for one dashboard tile: it reads the layout, container, tab and
 * domain from the request parameters, looks up the container's name, and uses the tab id to pick a
 * source of counts (the active_directory, azure_ad, exchange or gsuite tab). The container name
 * then selects which single figure goes into the "object" entry, and some tiles also add a
 * breakdown list under "otherObjects". Any exception is logged and turned into a no-data message.
 * Whatever happens, the result is wrapped in the same DATA, NAME and responseType envelope.
 */
package com.calvodex.rmp.dashboard.dataproviders;

import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.Container;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.azure.restore.AzureRestoreUtil;
import com.calvodex.rmp.client.SummaryHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.gsuite.dashboard.GoogleDashboardServer;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.dashboard.ExchangeDashboardServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so each call builds fresh JSON objects and requests share no state.
 */
public class TileChartDataProvider implements ComponentDataProvider
{
	/**
	 * Returns false unconditionally; nothing here inspects the request or any stored data.
	 */
	public boolean isDataAvailable()
    {
	return false;	
    }

	@Override
	   
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params)  
		{
			// dataModel is the outer envelope returned to the caller, while data collects the
			// tile's contents.
			JSONObject dataModel = new JSONObject();
			JSONObject data = new JSONObject();
			Container container = new Container();
			try 
			{
				// getLong and getInt throw a JSONException when a key is missing or not numeric;
				// the catch block below turns that into the internal-error message.
				Long layoutId = params.getLong("LAYOUT_ID");
				// Maps tab keys to their ids for this layout; a tab is matched only when its key
				// exists and its id equals tabId, and if no tab matches, data ends up with just
				// refreshInterval.
				HashMap<String, Integer> tabIds = DashboardUtil.getTabsVsIds(layoutId);
				Long contId = params.getLong("containerId");
				int tabId = params.getInt("tabId");
				
				String domainName = null;
				// An empty domainName is treated the same as an absent one, so both lead to the
				// no-data branch.
				if(params.has("domainName") && !params.getString("domainName").equalsIgnoreCase(""))
				{
					domainName = params.getString("domainName");
				}
				
				// The container is resolved before the domain check, so a failing container lookup
				// reaches the catch block even when no domain was given.
				JSONObject containerDetails = container.getDataModel(contId);
				String containerName = containerDetails.getString("CONTAINER_NAME"); 
				
				// Without a domain, no "object" entry is added; the tile only gets the no-data
				// icon and message key.
				if(domainName == null)
				{
					JSONObject noDataErrorInfo = new JSONObject();
					noDataErrorInfo.put("icon","fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
					noDataErrorInfo.put("message","rmp.dashboard.no_data_available");
					data.put("noDataErrorInfo", noDataErrorInfo);
				}
				else if(tabIds.containsKey("rmp.dashboard.active_directory") && tabId == tabIds.get("rmp.dashboard.active_directory"))
				{
					Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
					
					Boolean isBackupConfigured = domainDetails.getProperty("IS_BACKUP_CONFIGURED").equalsIgnoreCase("true");
					Boolean isInitBackupTriggered = DashboardUtil.isADBackupInitiated(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")));
					// Live tracking counts are used only when backup is configured and the initial
					// backup has been triggered; otherwise the initial per-type counts are read
					// instead.
					Boolean isDataTracked = isInitBackupTriggered && isBackupConfigured;
					
					JSONObject objectDetails = SummaryHandler.getADObjectInfo(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")));
					JSONObject objInfoTracked = objectDetails.getJSONObject("objInfo");
					// The initial-count array is fetched only in the untracked case; it stays null
					// otherwise, and the branches below index it only when isDataTracked is false.
					JSONArray objInfoInitial = !isDataTracked ? objectDetails.getJSONArray("objectInfo") : null;
					
					JSONObject object = new JSONObject();
					
					if(containerName.equalsIgnoreCase("rmp.dashboard.objects_tracked"))
					{
						long totObjCount = 0;
						if(isDataTracked)
						{
							totObjCount =  objInfoTracked.getInt("trackingCount");
						}
						else
						{
							// object types 1 to 8
							for(int i=1; i<=ObjectType.highValue; i++)
							{
								// Object type ids start at 1 but the array is zero-based, so type
								// id 1 is read from index 0.
								totObjCount += objInfoInitial.getJSONObject(i-1).getInt("COUNT_INITIAL");
							}
						}
						// Math.max clamps a negative stored count to 0, so the tile never shows a
						// negative number.
						object.put("value", Math.max(totObjCount, 0));
						object.put("icon","fw-icn-total-obj");
					}
					else if(containerName.equalsIgnoreCase("rmp.dashboard.users"))
					{
						// Uses the same id-minus-one offset as the loop above to find the user
						// entry in the initial array.
						long userCount = isDataTracked ? objInfoTracked.getInt("User") : objInfoInitial.getJSONObject(ObjectType.User.id-1).getInt("COUNT_INITIAL");
						object.put("value",  Math.max(userCount, 0));
						object.put("icon","fw-icn-total-user");
					}
					else if(containerName.equalsIgnoreCase("rmp.dashboard.enabled_users"))
					{
						// The -1 start value is always overwritten by one of the two branches; a
						// negative result from either source is displayed as 0.
						long activeUsers = -1;
						if(isDataTracked)
						{
							 activeUsers = LicenseUtil.getEnabledUsersCount(Long.parseLong(domainDetails.getProperty("DOMAIN_ID"))); 
						}
						else
						{
							// LDAP count of enabled, non-deleted user accounts, excluding computers
							activeUsers = ADSNativeHandler.getObjectCount(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), domainName, "(&(objectClass=user)(!(isDeleted=true))(!(objectClass=computer))(!(sAMAccountType=805306370))(!(userAccountControl:1.2.840.113556.1.4.803:=2)))");
						}
						object.put("value", Math.max(activeUsers, 0));
						object.put("icon","fw-icn-total-act-user");
					}
					else if(containerName.equalsIgnoreCase("rmp.dashboard.other_objects"))
					{
						// Holds the headline figure for this tile: every object except users.
						int remaining = 0;
						
						JSONObject otherObjects = new JSONObject();
						otherObjects.put("title", "All Objects");
						
						JSONArray otherObjectsDetails = new JSONArray();
						if(isDataTracked)
						{
							for(String key : objInfoTracked.keySet())
							{
								// Keys containing "backup" or "count" (case-insensitive) and the
								// User key are skipped, so only per-type counts are listed; e.g.
								// {User:5, Group:3, trackingCount:10} lists only Group.
								if(!key.toLowerCase().contains("backup") && !key.toLowerCase().contains("count") && ! key.equalsIgnoreCase("user") )
								{
									JSONObject obj = new JSONObject();
									obj.put("name", key);
									obj.put("value", Math.max(objInfoTracked.getInt(key), 0));
									otherObjectsDetails.put(obj);
								}
							}
							// In the tracked case the headline is trackingCount minus User, not
							// the sum of the listed entries; with the example above that is 10 - 5
							// = 5, clamped at 0.
							remaining = Math.max(objInfoTracked.getInt("trackingCount") - objInfoTracked.getInt("User"), 0);
						}
						else
						{
							// In the untracked case every non-user type is listed, and the
							// headline is the sum of the already-clamped values, so it always
							// equals the listed total.
							for(int i=1; i<=ObjectType.highValue; i++)
							{
								if(i != ObjectType.User.id)
								{
								JSONObject obj = new JSONObject();
								int val = Math.max(objInfoInitial.getJSONObject(i-1).getInt("COUNT_INITIAL"), 0);
								obj.put("name", ObjectType.getObjectName(i));
								obj.put("value", val);
								otherObjectsDetails.put(obj);
								remaining += val;
								}
							}
						}
						otherObjects.put("details", otherObjectsDetails);
						object.put("value", remaining); 
						object.put("icon", "fw-icn-total-other-objects");
						
						data.put("otherObjects", otherObjects);
						
					}
					
					// Added even when the container name matched no tile, in which case it is an
					// empty object.
					data.put("object", object);
					
				}
				else if(tabIds.containsKey("rmp.dashboard.azure_ad") && tabId == tabIds.get("rmp.dashboard.azure_ad"))
				{
					// Only the first account entry is read; an empty array throws and falls
					// through to the catch block.
					JSONArray azureO365AccountInfo = AzureConfigurationServer.getAzureO365AccountsDetailsByName(domainName);
					boolean isAzureBackupConfigured = azureO365AccountInfo.getJSONObject(0).getBoolean("IS_BACKUP_CONFIGURED");
					
					JSONObject azureADObjInfo = new JSONObject(AzureRestoreUtil.getTotalObjectDetails(azureO365AccountInfo.getJSONObject(0).getLong("TENANT_ID")));
					
					JSONObject object = new JSONObject();
					// Each of the four tiles on this tab shows the no-data message when backup is
					// not configured, yet an empty "object" is still added below.
					if(containerName.equalsIgnoreCase("rmp.dashboard.objects_tracked"))
					{
						if(!isAzureBackupConfigured)
						{
							JSONObject noDataErrorInfo = new JSONObject();
							noDataErrorInfo.put("icon","fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
							noDataErrorInfo.put("message","rmp.dashboard.no_data_available");
							data.put("noDataErrorInfo", noDataErrorInfo);
						}
						else
						{
							object.put("value", azureADObjInfo.getInt("TOTAL_OBJECTS_COUNT"));
							object.put("icon","fw-icn-total-obj");
						}
					}
					else if(containerName.equalsIgnoreCase("rmp.dashboard.users"))
					{
						if(!isAzureBackupConfigured)
						{
							JSONObject noDataErrorInfo = new JSONObject();
							noDataErrorInfo.put("icon","fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
							noDataErrorInfo.put("message","rmp.dashboard.no_data_available");
							data.put("noDataErrorInfo", noDataErrorInfo);
						}
						else
						{
							object.put("value", azureADObjInfo.getJSONObject("USER_OBJECT_DETAILS").getInt("TOTAL_USERS"));
							object.put("icon","fw-icn-total-user");
						}
					}
					else if(containerName.equalsIgnoreCase("rmp.dashboard.enabled_users"))
					{
						if(!isAzureBackupConfigured)
						{
							JSONObject noDataErrorInfo = new JSONObject();
							noDataErrorInfo.put("icon","fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
							noDataErrorInfo.put("message","rmp.dashboard.no_data_available");
							data.put("noDataErrorInfo", noDataErrorInfo);
						}
						else
						{
							object.put("value", azureADObjInfo.getJSONObject("USER_OBJECT_DETAILS").getInt("ACTIVE_USERS"));
							object.put("icon","fw-icn-total-act-user");
						}
					}
					else if(containerName.equalsIgnoreCase("rmp.dashboard.other_objects"))
					{
						if(!isAzureBackupConfigured)
						{
							JSONObject noDataErrorInfo = new JSONObject();
							noDataErrorInfo.put("icon","fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
							noDataErrorInfo.put("message","rmp.dashboard.no_data_available");
							data.put("noDataErrorInfo", noDataErrorInfo);
						}
						else
						{
							object.put("value", azureADObjInfo.getLong("TOTAL_OTHER_OBJECTS_COUNT"));	
							object.put("icon","fw-icn-total-other-objects");
							
							JSONObject otherObjects = new JSONObject();
							// This title differs from the "All Objects" title used by the
							// other_objects tile on the active_directory tab.
							otherObjects.put("title", "Other Objects");
							
							JSONArray otherObjectsDetails = new JSONArray();
							JSONArray azureADOtherObjectsDetails = azureADObjInfo.getJSONArray("OTHER_OBJECT_DETAILS");
							
							// Copies each OBJECT_NAME and TOTAL_OBJECTS pair in source order;
							// unlike the active_directory tab, the values are not clamped.
							for(int index = 0; index < azureADOtherObjectsDetails.length(); index++)
							{
								JSONObject obj = new JSONObject();
								obj.put("name", azureADOtherObjectsDetails.getJSONObject(index).getString("OBJECT_NAME"));
								obj.put("value",  azureADOtherObjectsDetails.getJSONObject(index).getLong("TOTAL_OBJECTS"));
								otherObjectsDetails.put(obj);
							}
							otherObjects.put("details", otherObjectsDetails);
							data.put("otherObjects", otherObjects);
						}
					}
					
					data.put("object", object);
					
				}
				else if(tabIds.containsKey("rmp.dashboard.exchange") && tabId == tabIds.get("rmp.dashboard.exchange"))  
				{
					// Each figure on this tab is the sum of the matching counter in the TENANTS
					// and ORGANIZATIONS sub-objects.
					JSONObject exchangeDetails = ExchangeDashboardServer.getOrganizationsData(domainName);
					JSONObject tenantDetails = exchangeDetails.getJSONObject("TENANTS");
					JSONObject organizationDetails = exchangeDetails.getJSONObject("ORGANIZATIONS");
					
					JSONObject object = new JSONObject();
					if(containerName.equalsIgnoreCase("rmp.common.text.total_mailboxes"))
					{
						object.put("value", tenantDetails.getInt("MAILBOXES_COUNT") + organizationDetails.getInt("MAILBOXES_COUNT"));
						object.put("icon","fw-icn-total-mailbox");
					}
					else if(containerName.equalsIgnoreCase("rmp.dashboard.licensed_mailboxes"))
					{
						object.put("value", tenantDetails.getInt("LICENSED_MAILBOXES_COUNT") + organizationDetails.getInt("LICENSED_MAILBOXES_COUNT"));
						object.put("icon","fw-icn-license-mailbox");
					}
					else if(containerName.equalsIgnoreCase("rmp.dashboard.mailboxes_not_backed_up"))
					{
						// Computed as total mailboxes minus successfully backed-up mailboxes with
						// no clamping; e.g. (120 + 30) - (100 + 25) gives 25.
						object.put("value", (tenantDetails.getInt("MAILBOXES_COUNT") + organizationDetails.getInt("MAILBOXES_COUNT")) - (tenantDetails.getInt("SUCCESSFULLY_BACKEDUP_MAILBOXES_COUNT") + organizationDetails.getInt("SUCCESSFULLY_BACKEDUP_MAILBOXES_COUNT")));
						object.put("icon","fw-icn-not-backup");
					}
					else if(containerName.equalsIgnoreCase("rmp.dashboard.total_backup_size"))
					{
						// The two sizes are added before formatting, so the tile shows one
						// formatted string rather than a number.
						object.put("value", GeneralUtil.formatSize(tenantDetails.getLong("BACKUP_SIZE") + organizationDetails.getLong("BACKUP_SIZE")));
						object.put("icon","fw-icn-total-backup");
					}
					
					data.put("object", object);
				}
				else if(tabIds.containsKey("rmp.dashboard.gsuite") && tabId == tabIds.get("rmp.dashboard.gsuite"))
				{
					JSONObject object = new JSONObject();
					// A null id means no domain of this name is known here, which selects the
					// no-data branch below.
					Long gDomainId = GoogleDashboardServer.getGWDomainIDByName(domainName);
					if (gDomainId != null) {
						if(containerName.equalsIgnoreCase("rmp.dashboard.total_backup_size"))
						{	
							object.put("icon","fw-icn-total-backup");
							object.put("value", GeneralUtil.formatSize(GoogleDashboardServer.getGWDomainBackupSize(gDomainId)));
						}
						else
						{
							// User details are fetched only for tiles other than the backup-size
							// one.
							JSONObject domainUsersDetails = GoogleDashboardServer.getGWUsersDetails(gDomainId);
							if(containerName.equalsIgnoreCase("rmp.dashboard.gsuite.Total_Users"))
							{
								object.put("value", domainUsersDetails.getInt("DOMAIN_TOTAL_USERS"));
								object.put("icon","fw-icn-total-mailbox");
							}
							else if(containerName.equalsIgnoreCase("rmp.dashboard.gsuite.licensed_users"))
							{
								object.put("value", domainUsersDetails.getInt("DOMAIN_LICENSED_USERS"));
								object.put("icon","fw-icn-license-mailbox");
							}
							else if(containerName.equalsIgnoreCase("rmp.dashboard.gsuite.users_not_backed_up"))
							{
								// Users not backed up is taken as total users minus licensed
								// users; e.g. 50 total and 42 licensed gives 8.
								object.put("value", domainUsersDetails.getInt("DOMAIN_TOTAL_USERS") - domainUsersDetails.getInt("DOMAIN_LICENSED_USERS"));
								object.put("icon","fw-icn-not-backup");
							}
						}
					} 
					else {
						JSONObject noDataErrorInfo = new JSONObject();
						noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
						noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
						data.put("noDataErrorInfo", noDataErrorInfo);
					}
					
					// Added even in the no-data case, where it stays empty.
					data.put("object", object);
				}
				
				// Set only when the try block completes, so an error response carries no
				// refreshInterval.
				data.put("refreshInterval", 30);
			}
			catch(Exception ex)
			{
				// Entries put into data before the exception stay in place, and this message is
				// literal text rather than the message key used elsewhere.
				LogWriter.dashboard.severe("Exception at TileChartDataProvider: " + LogWriter.getStackTrace(ex));
				JSONObject noDataErrorInfo = new JSONObject();
				noDataErrorInfo.put("icon","fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
				noDataErrorInfo.put("message","No data available [INT. ERROR]");
				data.put("noDataErrorInfo", noDataErrorInfo);
			}
			
			// The envelope is built after the try/catch, so it is present on every path.
			dataModel.put("DATA",data);
			dataModel.put("NAME","dashboard/tile-chart");
			dataModel.put("responseType","JSON");
			
			return dataModel;
		}

	
}
