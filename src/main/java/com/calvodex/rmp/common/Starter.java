/*
 * Runs the product's startup sequence when the servlet context initializes, and the isInitialized
 * guard keeps it from running twice per loaded class. The build's product name selects standalone
 * mode or one of two integrated modes (ADMP, ADAP), recorded as system properties, and many later
 * steps branch on those modes. Database reads and repairs run on the container thread, while
 * Elasticsearch-dependent recovery and migrations run on anonymous background threads whose order
 * relative to each other is not fixed. Much of the work reconciles operations left running by an
 * abrupt stop, marking them interrupted and sending notifications, and several one-time migrations
 * are gated by SystemParams flags that are cleared after they run.
 */
package com.calvodex.rmp.common;

import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityAdvisoryHandler;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.me.clientSync.ClientSyncManager;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.ad.backup.BackedupObjectsCache;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.policies.PolicySettingUtil;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.admin.MailInfoVM;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.ProductConfiguration;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.bmr.configure.FLRDatabase;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.DataStoreType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.domaincontroller.DCBackupHandler;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESTemplateIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterActions;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.security.CertificateGenerator;
import com.calvodex.rmp.gsuite.accountconfiguration.GAccountConfigurationServer;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.RMPMountManager;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;
import com.calvodex.rmp.metracker.METrackScheduler;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.ExchangeUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.explorer.SearchObject;
import com.calvodex.rmp.office365.export.O365ExportUtil;
import com.calvodex.rmp.office365.export.pst.PSTExportUtil;
import com.calvodex.rmp.office365.flowhandler.ExchangeServerManager;
import com.calvodex.rmp.office365.flowhandler.schedule.Backup;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.office365.restore.O365RestoreUtil;
import com.calvodex.rmp.patch.DataMigration;
import com.calvodex.rmp.patch.PatchManager;
import com.calvodex.rmp.reportrestore.ReportRestoreUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.ls.LSStorageUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.scheduler.BackupScheduler;
import com.calvodex.rmp.settings.BackupSettings;
import com.calvodex.rmp.settings.ConfigureBackupSettings;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.settings.PersonalizeSettingsConfiguration;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.backupdb.DBBackupManager;
import com.calvodex.rmp.util.backupdb.ESBackupUtil;
import com.calvodex.rmp.virtual.VMConnection;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.repository.RepositoryHandler;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Servlet context listener that runs the product startup tasks.
 */
public class Starter implements ServletContextListener {

    /**
     * Guards contextInitialized so the startup sequence runs at most once for this loaded class.
     * It is set before the long startup work, so an exception partway through still leaves it true
     * and a later call does nothing.
     */
    public static boolean isInitialized = false;
    public static HashMap<Long, HashMap<String, JSONObject>> allObjectsInfo = new HashMap<>();

    /**
     * Empty: this listener does no shutdown work, and the worker threads started in
     * contextInitialized are not kept by it.
     */
    public void contextDestroyed(ServletContextEvent sce) {

    }

    /**
     * One outer catch covers the whole body and only prints the stack trace. Any exception thrown
     * on the container thread therefore skips every later startup step without failing the web
     * application deployment. Steps on the container thread run in the written order, while the
     * anonymous threads run concurrently with it and with each other.
     */
    public void contextInitialized(ServletContextEvent sce) {
      try {
        if (!isInitialized) {
            LogWriter.general.severe("context initialized");
            // When the build's product name matches either integrated host, the empty statement
            // does nothing. Only a standalone build goes on to check for a single-installer cold
            // start and launch the companion server.
            if(GeneralUtil.getBuildProperty("product.name").equalsIgnoreCase("CalvoDex ADManager Plus") || GeneralUtil.getBuildProperty("product.name").equalsIgnoreCase("CalvoDex ADAudit Plus"));
            else {
                // Requires both a fresh database, as PersistenceInitializer reports it, and the
                // installer type property equal to the given build type. equals is called on
                // getBuildProperty's result, so that property must be present.
                boolean isSingleExeColdStart = PersistenceInitializer.isColdStart() && GeneralUtil.getBuildProperty("product.installation_exe_type").equals("AD360_ADMP_ACTIVATION_BUILD");
                if(isSingleExeColdStart){
                    startAD360Server();
                }
            }

            // Exactly one of three outcomes follows. The ADMP flag is set true, or the ADAP flag
            // is set true, or both are set false. In the first two cases the other property is
            // left as it was.
            if(GeneralUtil.getBuildProperty("product.name").equalsIgnoreCase("CalvoDex ADManager Plus")){
                System.setProperty("IS_RMP_INTEGRATED_TO_ADMP", "true");
            }else if(GeneralUtil.getBuildProperty("product.name").equalsIgnoreCase("CalvoDex ADAudit Plus")){
                System.setProperty("IS_RMP_INTEGRATED_TO_ADAP", "true");
            }else{
                System.setProperty("IS_RMP_INTEGRATED_TO_ADMP", "false");
                System.setProperty("IS_RMP_INTEGRATED_TO_ADAP", "false");
            }

            // Set before the rest of startup, so an exception further down still leaves the
            // listener marked initialized and no retry happens in this process.
            isInitialized = true;
            DidHandler.insertDidToDb();
            addLdapSSLSystemParams();
            ProductConfiguration.loadMsvcrDll();
            if(!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()) {
	            ExchangeServerManager.registerExchangeServers();
            }
            setLicenseData();

             // Standalone cold start only. Because isColdStart consults PersistenceInitializer in
             // standalone mode, this seeding of secret keys, node certificates, the mailbox
             // refresh flag and the admin's personalization row happens once, on a fresh database.
             if(isColdStart() && !GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP())// No I18N
             {
                populateADSSecretKeys();
                CertificateGenerator.generateAllCertificates(new NodeConfiguration("RMP-NODE1",null,0L),true);

                MailboxManagerServer.setMailboxPPMRefreshStatusFlag(true);

                if(!GeneralUtil.is32BitProcess())
                {
                     // Exchange discovery runs on its own thread and is never joined, so startup
                     // continues while it works. A 32-bit process skips it.
                     new Thread(new ExchangeUtil.DiscoveryHandler()).start();
                }
                PersonalizeSettingsConfiguration.addUserInPersonalizeDetails(RMPTechnicianHandler.getAdminUserId());
             }
            // Runs on every cold start, integrated or not; in integrated mode isColdStart reads
            // the COLD_START product parameter instead. On a standalone cold start with
            // Elasticsearch available, certificates are generated again here after the block
            // above.
            if(isColdStart())
            {
                 if(RMPCommonUtil.isElasticSearchAvailable())
                 {
                    CertificateGenerator.generateAllCertificates(new NodeConfiguration("RMP-NODE1",null,0L),true);
                 }
                 ESClusterActions.updateDefaultNodeDetails();
                 RepositoryUtil.createDefaultLocalStorage();
            }

            // Called only to obtain the backed-up objects cache singleton before the operation
            // status checks below.
            BackedupObjectsCache.getInstance();
            checkCommonOperationStatus();
			if(!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()){
				DomainSettings.checkForDomainDiscovery();
			}
            // Standalone-only recovery after an abrupt stop, in this order: app URL detection,
            // rollback status, FLR unmount with -1L as passed, then the BMR status check.
            if(!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()) {
            setAppUrl();
			updateRollbackStatus();//In case of abrupt ending, set the status of that operation
            FLRDatabase.unmountDrives(-1L);//In case of abrupt ending, unmount the archives
            BMRDatabase.checkStatusAtStart();

            }if(ProductSubscriptionInfo.subscribedObjectCt != -1 && ProductSubscriptionInfo.trackedObjectCt > ProductSubscriptionInfo.subscribedObjectCt)
            ProductSubscriptionInfo.isObjectLimitExceeded = true;
			// Both fixed client-sync stores are created before updateStores builds and fills the
			// per-domain recent-operation stores.
			ClientSyncManager.createStore(DataStoreType.DomainInfo.id, DataStoreType.DomainInfo.defaultSize);
			ClientSyncManager.createStore(DataStoreType.RunningOperationInfo.id, DataStoreType.RunningOperationInfo.defaultSize);
			updateStores();
            // First background thread. It runs the ADMP-only one-time migrations gated by
            // SystemParams flags, then the interrupted-operation recovery for every mode. Each
            // flag is deleted only after its migration calls return, so if one of them throws, the
            // flag stays for the next start.
            new Thread(){
                public void run(){
                    if(GeneralUtil.isRMPIntegratedToADMP()){
                        String resetFlag = GeneralUtil.getSystemParamsValue("RESET_DEFAULT_AD_BACKUP_SCHEDULES");
                        if(resetFlag != null && Boolean.parseBoolean(resetFlag)){
                            DataMigration.resetDefaultADBackupSchedules();
                            GeneralUtil.deleteSystemParamsValue("RESET_DEFAULT_AD_BACKUP_SCHEDULES");
                        }
                        String pauseScheduleFlag = GeneralUtil.getSystemParamsValue("PAUSE_AD_BACKUP_FOR_DISABLED_DOMAINS");
                        // parseBoolean gives false for null or any text other than true, so a
                        // missing PAUSE_AD_BACKUP_FOR_DISABLED_DOMAINS parameter skips the block.
                        // The two change-mask column removals share this flag and so run only
                        // alongside the schedule pause.
                        if(Boolean.parseBoolean(pauseScheduleFlag)) {
                            DataMigration.pauseBackupSchedulesForDisabledDomains();
	                        removeAzureChangeMaskColumn();
	                        removeChangeMaskColumn();
                            GeneralUtil.deleteSystemParamsValue("PAUSE_AD_BACKUP_FOR_DISABLED_DOMAINS");
                        }

	                    // clearBitLockerData keeps its own CLEAR_BITLOCKER_DATA flag, so after its
	                    // first attempt this call only reads that flag.
	                    clearBitLockerData();
                    }
                    // Runs in every mode. When Elasticsearch is installed, this thread blocks
                    // until it has started.
                    updateAnyInterruptedOperation();
                }
            }.start();
            // In ADMP mode the NODE_NAME of every node row is rewritten to the local host's node
            // name. This happens on the container thread before the second background thread
            // starts.
            if(GeneralUtil.isRMPIntegratedToADMP())
			    NodeConfiguration.updateAllNodes("NODE_NAME",ESClusterUtil.getLocalhostNodeName());  // No I18N
            // Second background thread: it registers Elasticsearch node objects, then in ADMP mode
            // waits for Elasticsearch, adds the tenant and applies the routing settings once.
            // Except in ADAP mode it handles Azure, Aspose licensing and Google accounts, and in
            // ADMP mode it finishes with the storage and dashboard migrations. Each step waits for
            // the one before it within this thread.
            new Thread(){
                public void run() {
                    if(isElasticSearchAvailable()){
                        ESNodeDetails.registerAllNodeObjects();
                    }

                    if(GeneralUtil.isRMPIntegratedToADMP()) {
                        ESUtil.waitForElasticsearchToStartInADMP();
                        TenantConfigUtil.addTenantToRMP();
                        // Only the stored text false, in any case, triggers the update; a missing
                        // parameter gives null and skips it. After the update the flag is stored
                        // as true, so later starts skip it.
                        if("false".equalsIgnoreCase(GeneralUtil.getSystemParamsValue("ES_DYNAMIC_SETTINGS_UPDATED"))){
                            updateDynamicsettings();
                            GeneralUtil.setSystemParamsValue("ES_DYNAMIC_SETTINGS_UPDATED",true);
                        }
                    }
                    if(!GeneralUtil.isRMPIntegratedToADAP()) {
                        AzureConfigurationServer.handleAzureStartup();

                        // ADMP builds check for the Aspose jar on disk and may download it, while
                        // standalone builds only reapply the license.
                        if(GeneralUtil.isRMPIntegratedToADMP()){
                            updateAsposeLicense();
                            addGoogleAccountsFromADMP();
                        }else{
                            updateRMPAsposeLicense();
                        }

                        GUtil.updateInterruptedOperations();
                        enumerateGoogleAccounts();
                    }
                    // The storage path rebuild runs before the archive migration check, which runs
                    // before the default-storage update and the dashboard handling.
                    if(GeneralUtil.isRMPIntegratedToADMP()){
                        updateBackupPaths();
                        DataMigration.checkADMPArchiveMigration();
                        updateDefaultStoragePathInADMPStorageConfigXML();
                        handleRMPDashboardLayoutForIntegrationHDT();
                    }
                }
            }.start();
            // Standalone-only block. Interrupted O365 backups and restores are collected here on
            // the container thread. The follow-up index and operation-info work goes to the third
            // thread below, which reads backupIds, backupIdentifiers and restoreIdentifiers after
            // they have been assigned.
            if(!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()) {
            PatchManager.getDataMigrationStatus();
            DBBackupManager.updateInterruptedBackups();
            O365BackupUtil.registerAllBackupObjects();
			O365ExportUtil.updateInterruptedOperations();
            // The map carries two lists. backupIds names the backups whose Elasticsearch indices
            // get their refresh setting restored below, and backupIdentifiers names the runs whose
            // operation info is rebuilt.
            HashMap<String, ArrayList<Long>> interruptedDetails = O365BackupUtil.checkAndUpdateInterruptedBackups();
            ArrayList<Long> backupIdentifiers = interruptedDetails.get("backupIdentifiers");   // No I18N
            ArrayList<Long> backupIds = interruptedDetails.get("backupIds");    // No I18N
            List restoreIdentifiers = O365RestoreUtil.checkAndUpdateInterruptedRestores();
            TenantConfigurationServer.registerAllO365AccountObjects();
            SPConfigurationServer.handleSharePointStartup();
            new Thread(){
                public void run() {
                    addSecurityAdvisoryProps();
					WDUtil.updateInterruptedOperations();
                    updateInterruptedAuditOperations();
                    // When UPDATE_ES_INDEX_TEMPLATES is true, the template check is forced and the
                    // parameter row is then set to false with a direct update query, so the forced
                    // pass happens once. A DataAccessException in this block is rethrown as a
                    // RuntimeException, which ends this thread before the loops below.
                    boolean isUpdate  = Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("UPDATE_ES_INDEX_TEMPLATES"));
                    if(isUpdate){
                        try {
                            ESTemplateIndexer.checkForUnindexedTemplates(true);
                            UpdateQuery updateQuery = new UpdateQueryImpl("SystemParams");
                            updateQuery.setUpdateColumn("PARAM_VALUE",false);
                            Criteria criteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),"UPDATE_ES_INDEX_TEMPLATES",QueryConstants.EQUAL);
                            updateQuery.setCriteria(criteria);
                            CommonUtil.getPersistence().update(updateQuery);
                        } catch (DataAccessException e) {
                            throw new RuntimeException(e);
                        }
                    }else{
                        ESTemplateIndexer.checkForUnindexedTemplates();
                    }
                    // Temporary search indices are removed before any interrupted backup index is
                    // touched.
                    SearchObject.deleteAllTempIndices();
                    // For each interrupted backup, the tree index uses version slot 0 and the
                    // content index slot 1. Backup 42 with version id v, for example, gives
                    // o365mailboxtree_42_v. Both indices are refreshed; if no one holds the
                    // backup's lock, the lock is taken and index.refresh_interval is set to null,
                    // which Elasticsearch treats as a reset to its default. Errors are logged per
                    // backup and the loop goes on.
                    for (Long backupId : backupIds){
						Backup backup = null;
						boolean isLocked = false;
						try {
							String treeIndexName = "o365mailboxtree_" + backupId + "_" + ESIndexUtil.getVersionId(backupId, 0);
							String contentIndexName = "o365mailboxcontent_" + backupId + "_" + ESIndexUtil.getVersionId(backupId, 1);
							ESIndexer.refreshIndexWithRetry(treeIndexName);
							ESIndexer.refreshIndexWithRetry(contentIndexName);
							backup = BackupCollectionManager.getCollectionManager().getBackupObject(backupId);
							if(!backup.lock.isLocked()) {
								backup.lockCheck();
								isLocked = true;
								JSONObject backupSettings = new JSONObject()
										.put("index.refresh_interval", JSONObject.NULL);  // No I18N
								ESIndexer.updateSettingsWithRetry(treeIndexName, backupSettings);
								ESIndexer.updateSettingsWithRetry(contentIndexName, backupSettings);
							}
						} catch (Exception e) {
							LogWriter.office365.severe("Exception during reset refresh settings for interrupted backup indices:\n" + LogWriter.getStackTrace(e));
						} finally {
							// Releases only a lock this iteration took. When the lock was already
							// held, or the exception came before lockCheck, nothing is released.
							if(isLocked){
								backup.lockRelease();
							}
						}
					}
                    // Operation info is rebuilt for each interrupted backup and restore identifier
                    // after the index settings have been reset above.
                    for(int i=0; i<backupIdentifiers.size(); i++) {
                        O365BackupUtil.populateOperationInfo(backupIdentifiers.get(i));
                    }
                    for(int i=0; i<restoreIdentifiers.size(); i++) {
                        O365RestoreUtil.populateOperationInfo((Long) restoreIdentifiers.get(i));
                    }
                    updateAnyInterruptedRepositoryMigration();
                    // Tracker updates run only for the Standard edition, compared by enum ordinal.
                    if(ProductSubscriptionInfo.subscriptionType == EditionType.Standard.ordinal()) {
                        LicenseUtil.updateLicenseDetailsToMetracker();
                        PatchManager.updateMeTrackerDataMigration();
                        METrackScheduler.updateGoogleData();
                    }
                }
            }.start();
            // Virtual machine recovery runs on the container thread in this order: backup objects
            // are registered, then interrupted backups, restores and migrations are marked.
            registerAllBackupsWithBackupCollectionManager();
            checkForInterruptedVMBackups();
            checkForInterruptedVMRestores();
            checkForInterruptedVirtualMigration();
            VMConnection.trustAll();
            new Thread(){
                public void run() {
                    updateVirtualRepositoryDetails();
                }
            }.start();
            createDefaultRepositoryForVirtualBackup();
            removeRegistryNotification();
            registerRepositoryForESBackup();
            // At the end of standalone startup, setProxySystemProperties is called with null as
            // passed.
            ProductConfiguration.setProxySystemProperties(null);
            }
            // ADAP mode only: interrupted revert operations are updated on a separate thread that
            // is not joined.
            if(GeneralUtil.isRMPIntegratedToADAP()){
                new Thread() {
                    public void run() {
                        ReportRestoreUtil.updateInterruptedrevertOperation();
                    }
                }.start();

            }
        }
        } catch (Exception e) {
            // Only printed, so every startup step after the failing one is skipped.
            e.printStackTrace();
        }
    }

    // Applies the RMP dashboard layout once to the existing integration users mapped to the RMP role
	private void handleRMPDashboardLayoutForIntegrationHDT(){
        LogWriter.general.info("About to handle RMP dashboard layout for existing integration HDT with RMP role");
		try{
            // HANDLE_RMP_DASHBOARD_INTEG works as a run-once flag. Absent means a first run, so it
            // is stored as true and the work proceeds; true means pending; any other value means
            // done. It is set to false only after every matching user has been handled, so an
            // exception leaves it true and the next start retries.
            String handleRMPDashboardLayoutForIntegHDT = GeneralUtil.getSystemParamsValue("HANDLE_RMP_DASHBOARD_INTEG");
            boolean rmpSysParamFlag = false;
            long INTEG_DEFAULT_ADMIN_LOGIN_ID = 1;

            if(handleRMPDashboardLayoutForIntegHDT == null){
                GeneralUtil.setSystemParamsValue("HANDLE_RMP_DASHBOARD_INTEG", true);
                rmpSysParamFlag = true;
            }
            if(rmpSysParamFlag || Boolean.parseBoolean(handleRMPDashboardLayoutForIntegHDT)){

                // Finds logins whose role mapping, with TYPE_OF_DATA 3, grants the action
                // admp.tab.rmp. It follows inner joins from AAALogin through ADMPUsersRoleMapping
                // and ADMPRolePermissions to ADMPActionDetails.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AAALogin"));
                selectQuery.addSelectColumn(Column.getColumn("AAALogin", "LOGIN_ID"));
                selectQuery.addSelectColumn(Column.getColumn("AAALogin", "USER_ID"));
                selectQuery.addJoin(new Join("AAALogin", "ADMPUsersRoleMapping", new String[]{"LOGIN_ID"},   // No I18N
                        new String[]{"LOGIN_ID"}, Join.INNER_JOIN));  // No I18N
                selectQuery.addJoin(new Join("ADMPUsersRoleMapping", "ADMPRolePermissions", new String[]{"ADMP_ROLE_ID"},   // No I18N
                        new String[]{"ADMP_ROLE_ID"}, Join.INNER_JOIN));  // No I18N
                selectQuery.addJoin(new Join("ADMPRolePermissions", "ADMPActionDetails", new String[]{"ACTION_ID"},  // No I18N
                        new String[]{"ACTION_ID"}, Join.INNER_JOIN));  // No I18N
                Criteria criteria = new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_NAME"), "admp.tab.rmp", QueryConstants.EQUAL);   // No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), 3, QueryConstants.EQUAL)); // No I18N
                // Exclude the default admin
                criteria = criteria.and(new Criteria(Column.getColumn("AAALogin", "NAME"), "admin", QueryConstants.NOT_EQUAL));
                // The local constant names USER_ID 1 as the default admin, so that user is
                // excluded along with the login named admin.
                criteria = criteria.and(new Criteria(Column.getColumn("AAALogin", "USER_ID"), INTEG_DEFAULT_ADMIN_LOGIN_ID, QueryConstants.NOT_EQUAL)); // No I18N
                selectQuery.setCriteria(criteria);
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

                if(!dataObject.isEmpty()){
                    Iterator iterator = dataObject.getRows("AAALogin"); // No I18N
                    while (iterator.hasNext()){
                        Row row = (Row) iterator.next();
                        Long hdtUserId = (Long) row.get("USER_ID"); // No I18N
                        // Rows without a USER_ID are skipped. Each remaining user has the
                        // dashboard tabs delegated and the action is logged.
                        if(hdtUserId != null){
                            LogWriter.general.info("From starter: RMP dashboard layout for integration HDT: " + hdtUserId);
                            RMPTechnicianHandler.delegateDashboardTabsForUser(hdtUserId);
                        }
                    }
                }else{
                    LogWriter.general.info("None integration HDT with RMP role exists.");
                }
                GeneralUtil.setSystemParamsValue("HANDLE_RMP_DASHBOARD_INTEG", false);
            }else{
                LogWriter.general.info("RMP dashboard layout for existing HDT with RMP role has been handled already.");
            }
		}catch (Exception e){
			LogWriter.general.severe("Exception caught at Starter.handleRMPDashboardLayoutForIntegrationHDT(): " + LogWriter.getStackTrace(e));
		}
        LogWriter.general.info("Exiting RMP dashboard layout handling for existing integration HDT with RMP role");
	}

    private void updateDefaultStoragePathInADMPStorageConfigXML() {
        LogWriter.general.info("Checking if RMP default_storage folder path to be updated in StorageConfig.xml");
        // RMP_DEFAULT_STORAGE states: null means never checked, true means an update is pending,
        // anything else means done. On the first check the flag is stored as true before
        // createDefaultStorage runs, so if that call throws, the next start takes the pending
        // branch.
        String updateDefaultStorage = GeneralUtil.getSystemParamsValue("RMP_DEFAULT_STORAGE");
        if(updateDefaultStorage == null){
            LogWriter.general.info("RMP_DEFAULT_STORAGE not in system params");
            GeneralUtil.setSystemParamsValue("RMP_DEFAULT_STORAGE", true);
            JSONObject result = LSStorageUtil.createDefaultStorage(); // Updates StorageConfig.xml if default_storage tag not already present
            // On the first check both outcomes store false: either the tag was just added or it
            // was already there.
            if (result.optBoolean("updatedDefaultStorage")) {
                GeneralUtil.setSystemParamsValue("RMP_DEFAULT_STORAGE", false);
                LogWriter.general.info("Initial check: Updated RMP default_storage folder path in StorageConfig.xml");
            }else{
                GeneralUtil.setSystemParamsValue("RMP_DEFAULT_STORAGE", false);
                LogWriter.general.info("Initial Check: RMP default_storage folder path already present in StorageConfig.xml");
            }
        } else if(Boolean.parseBoolean(updateDefaultStorage)){
            LogWriter.general.info(" system params contains RMP_DEFAULT_STORAGE = true; RMP default_storage path to be updated in StorageConfig.xml");
            JSONObject result = LSStorageUtil.createDefaultStorage();
            // In the pending branch the flag is cleared only when the call reports
            // updatedDefaultStorage. Otherwise it stays true and the next start tries again.
            if (result.optBoolean("updatedDefaultStorage")) {
                GeneralUtil.setSystemParamsValue("RMP_DEFAULT_STORAGE", false);
                LogWriter.general.info("Updated RMP default_storage folder path in StorageConfig.xml");
            }
        }else{
            LogWriter.general.info("RMP default_storage folder path already present in StorageConfig.xml");
        }
    }

    private void startAD360Server() {
        // The path lies two levels above the working directory. The batch file is joined with a
        // backslash, so this targets Windows. Nothing runs when the folder is absent.
        String path = System.getProperty("user.dir") + File.separator + ".." + File.separator + ".." + File.separator + "AD360" + File.separator + "bin"; // No I18N
        File folder = new File(path);
        if(folder.isDirectory()){
            String params = "-c";  // No I18N
            ProcessUtil.execute(true, path + "\\runAsAdmin.bat", params);  // No I18N
        }
    }

    private void updateDynamicsettings() {
        try{
            LogWriter.general.info("updateDynamicsettings() entered.");
            // For each G Suite backup schedule, pins that backup's indices to the Elasticsearch
            // node of its repository, using the routing setting named by
            // UpdateDynamicSettings.indexRoutingAllocationInclude. Backup 42, for example, gets
            // template routing_allocation_gsuite_backup_42 covering backup index patterns 4 and 5
            // plus the restore tree and mailbox content patterns. One catch surrounds the whole
            // loop, so a failure on one row skips the rest.
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSchedule"));
            query.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_ID"));
            query.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "REPOSITORY_ID"));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()){
                Iterator iterator = dataObj.getRows("RMPGSuiteBackupSchedule");
                while (iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    Long backupId = (Long) row.get("BACKUP_ID");
                    Long repoId = (Long)row.get("REPOSITORY_ID");
                    String nodeName = RepositoryUtil.getMetaRepositoryDetails(repoId).getString("NODE_NAME");
                    String templateName = "routing_allocation_gsuite_backup_"+backupId;
                    JSONArray indexes = new JSONArray()
                            .put(GUtil.getBackupIndexNamePattern(backupId, 4))
                            .put(GUtil.getBackupIndexNamePattern(backupId, 5))
                            .put(GUtil.getRestoreTreeIndexNamePattern(backupId))
                            .put(GUtil.getRestoreMailboxContentIndexNamePattern(backupId));
                    JSONObject status = UpdateDynamicSettings.updateSettings(templateName,UpdateDynamicSettings.indexRoutingAllocationInclude,nodeName,indexes);
                    LogWriter.general.info("at updateDynamicsettings() Status for template:"+templateName+" status:"+status.getString("Status"));
                }
            }
        }catch (Exception excep){
            excep.printStackTrace();
        }
    }

    public void addGoogleAccountsFromADMP(){
        try{
            // Copies each Google Apps credential row into the account store with login id 0L. A
            // failing row is printed inside addCredentialsToRMP and the loop moves on, but a query
            // failure ends the method.
            SelectQuery query = new SelectQueryImpl(Table.getTable("GoogleAppsAuthConfig"));
            query.addSelectColumn(Column.getColumn("GoogleAppsAuthConfig", "*"));
            DataObject dataObj = CommonUtil.getPersistence()
                    .get(query);
            if(!dataObj.isEmpty()){
                Iterator iterator = dataObj.getRows("GoogleAppsAuthConfig");  // No I18N
                while (iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    String tenantId = (String) row.get("USER_ID");  // No I18N
                    String serviceAccEmail = (String) row.get("SERVICE_ACCOUNT_EMAIL");  // No I18N
                    String p12FileName = (String) row.get("SERVICE_ACC_PKCS12_FILE_NAME");  // No I18N
                    Long credUniqueId = (Long) row.get("ID");  // No I18N
                    addCredentialsToRMP(tenantId, serviceAccEmail, p12FileName, credUniqueId, 0L);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Maps a credential row to the field names addNewAccount reads. The p12 key file is looked up
     * under productHome/bin/Google Apps, so key.p12 resolves to that folder's key.p12. loginId
     * must not be null, since toString is called on it. The credential's ID passes through as
     * ADMP_ID.
     */
    public void addCredentialsToRMP(String tenantId, String serviceAccEmail, String p12FileName, Long credUniqueId, Long loginId) {
        try{
            JSONObject params = new JSONObject();
            params.put("USER_ID",tenantId);  // No I18N
            params.put("SERVICE_ACCOUNT_USER_ID", serviceAccEmail);  // No I18N
            String productHome = getProductHome();
            String p12FilePath = productHome + File.separator + "bin" + File.separator + "Google Apps" + File.separator + p12FileName;
            params.put("CREDENTIALS_FILE_LOCATION", p12FilePath);  // No I18N
            params.put("SESSION_ID", loginId.toString());  // No I18N
            params.put("ADMP_ID",credUniqueId);
            GAccountConfigurationServer.addNewAccount(params);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Prefers the product.home system property and falls back to server.home. It returns null when
     * neither is set, and callers concatenate the result into paths without a check.
     */
    public static String getProductHome() throws Exception{
        String productHome = System.getProperty("product.home");
        if(productHome == null){
            productHome = System.getProperty("server.home");
        }
        return productHome;
    }

    /**
     * Asks for every configured account in one page, starting at Integer.MIN_VALUE with
     * Integer.MAX_VALUE as the size and ACCOUNT_TYPE -1 as passed. It then refreshes each account
     * by ACCOUNT_ID with the literal session id sessionId. A failing refresh ends the loop, so
     * later accounts are not refreshed on that start.
     */
    public static void enumerateGoogleAccounts(){
        try{
            JSONObject param = new JSONObject();
            param.put("ACCOUNT_TYPE", -1);
            param.put("FROM", Integer.MIN_VALUE);
            param.put("SIZE", Integer.MAX_VALUE);
            param.put("NEED_TOTAL", true);
            GResponse response = GAccountConfigurationServer.getConfiguredAccounts(param);

            JSONArray accounts = response.getJSONArray("ACCOUNTS");
            for(int index=0; index<accounts.length(); index++){
                JSONObject tenantObj = accounts.getJSONObject(index);
                long accountId = tenantObj.getLong("ACCOUNT_ID");
                GAccountConfigurationServer.refreshAccount(accountId,"sessionId");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the file exists and is non-empty. A zero-length file, such as the one
     * downloadAsposeJar creates before copying, counts as missing.
     */
    public static boolean isFileExists(File file){
        try{
            if(file.exists()){
                if(file.length()>0){
                    return true;
                }
            }
            return false;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public static void updateBackupPaths() {
        LogWriter.general.info("Starting backupStorageChanges...");
        try {
            String confFile = RmpPaths.STORAGE_CONFIG_XML;
            // Runs only while StorageConfig.xml does not exist yet, and builds it from the
            // repository list. Each entry gets ID and META_ID both set to REPOSITORY_ID, PATH_ID 1
            // and ACTIVE true. LOCATION carries the host name only for shared repositories; other
            // types pass null. Once the file exists, later starts skip the whole step.
            if(!new File(confFile).exists()) {
                JSONArray esRepositories = OnPremStorageUtil.getAllStorages(0,-1).getJSONArray("storages");
                if(esRepositories.length() > 0) {
                    for (int i = 0; i < esRepositories.length(); i++) {
                        JSONObject repository = esRepositories.getJSONObject(i);
                        JSONObject xmlAttributes = new JSONObject();
                        xmlAttributes.put("ID",repository.getLong("REPOSITORY_ID"));
                        xmlAttributes.put("META_ID",repository.getLong("REPOSITORY_ID"));
                        xmlAttributes.put("PATH_ID","1");
                        xmlAttributes.put("TYPE",repository.getInt("REPOSITORY_TYPE"));
                        xmlAttributes.put("LOCATION", RepositoryUtil.formatCanonicalToShared(repository.getString("RELATIVE_REPOSITORY_PATH"),
                                repository.getInt("REPOSITORY_TYPE") == RepositoryConstants.RepositoryTypes.SHARED.repositoryType ? repository.getString("HOST_NAME") : null));
                        xmlAttributes.put("ACTIVE",true);
                        RepositoryUtil.addConfigXML(xmlAttributes);
                    }
                }else{
                    LogWriter.general.info("No ES repository entries found...");
                }
            }
        } catch (Exception ex) {
            LogWriter.general.severe("Exception in NodeConfiguration.addDataPath()" + LogWriter.getStackTrace(ex));
        }
        LogWriter.general.info("Completed backupStorageChanges...");
    }

    /**
     * In either integrated mode the answer is whether the COLD_START product parameter is exactly
     * true; standalone installs ask PersistenceInitializer. Any exception gives false, so
     * cold-start-only seeding is skipped rather than repeated.
     */
    private static boolean isColdStart() {
     boolean isColdStart = false;
     try {
         if(GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP()) {
             return "true".equals(com.calvodex.ads.fw.common.util.CommonUtil.getProductParamValue("COLD_START")); // No I18N
         }
            isColdStart = PersistenceInitializer.isColdStart();
     } catch (Exception excep) {
         excep.printStackTrace();
     }
    return isColdStart;
 }


    /**
     * Inserts three ADSSecretKeys rows, for ADS_ENCRYPT_DECRYPT, DBSYNC_ENCRYPT_DECRYPT and
     * ADS_SECURITY_TOKEN, in a single add call. It is called only from the standalone cold-start
     * branch.
     */
    private static void populateADSSecretKeys() {
        try {
            String tableName = "ADSSecretKeys";
            DataObject dObj = new WritableDataObject();
            Row row = new Row(tableName);
            row.set("SECRET_KEY", "ADS_ENCRYPT_DECRYPT");  // No I18N
            row.set("SECRET_VALUE", "<ADS_ENCRYPT_DECRYPT_SECRET>");  // No I18N
            dObj.addRow(row);
            row = new Row(tableName);
            row.set("SECRET_KEY", "DBSYNC_ENCRYPT_DECRYPT");  // No I18N
            row.set("SECRET_VALUE", "<DBSYNC_ENCRYPT_DECRYPT_SECRET>"); // No I18N
            dObj.addRow(row);
            row = new Row(tableName);
            row.set("SECRET_KEY", "ADS_SECURITY_TOKEN");  // No I18N
            row.set("SECRET_VALUE", "<ADS_SECURITY_TOKEN_SECRET>");  // No I18N
            dObj.addRow(row);
            CommonUtil.getPersistence().add(dObj);
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Appends a jar to the system class loader by calling URLClassLoader.addURL through
     * reflection. The cast works only when the system class loader is a URLClassLoader, as on Java
     * 8 and earlier. Otherwise the ClassCastException is printed and nothing is added.
     */
    public static void addClassPath(String filePath){
        try{
            File file = new File(filePath);
            URL url = file.toURI().toURL();
            URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            Class urlClass = URLClassLoader.class;
            Method method = urlClass.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            method.invoke(urlClassLoader, url);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * When the Aspose email jar is present and non-empty, the license is applied at once.
     * Otherwise the jar and the x64 redistributable are downloaded, the jar is checked again, and
     * only a usable jar leads to the license update.
     */
    public static void updateAsposeLicense(){
        try{
            File asposeEmail = new File(getProductHome() + File.separator + "lib" + File.separator + "aspose-email-19.10-jdk16.jar");
            if(isFileExists(asposeEmail)){
                LogWriter.general.info("Updating aspose library");
                PSTExportUtil.updateAsposeLicense();
                LogWriter.general.info("Starter.updateAsposeLicense: successfully updated aspose library");
            }else {
                downloadAsposeJar();
                downloadvcRedist();
                if(isFileExists(asposeEmail)){
                    LogWriter.general.info("Updating aspose library");
                    PSTExportUtil.updateAsposeLicense();
                    LogWriter.general.info("Starter.updateAsposeLicense: successfully updated aspose library");
                }else {
                    LogWriter.general.info("Starter.updateAsposeLicense: exception couldnt update aspose library,aspose-email.jar missing");
                }
            }
        }catch (Exception e){
            LogWriter.general.info("Exception in Starter.updateAsposeLicense:" + LogWriter.getStackTrace(e));
        }
    }

    public static void updateRMPAsposeLicense() {
        try{
            LogWriter.general.info("Updating aspose library");
            PSTExportUtil.updateAsposeLicense();
        }catch (Exception e){
            LogWriter.general.info("Exception in Starter.updateAsposeLicense:" + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Deletes any existing jar, creates an empty file, streams the download into it and adds it to
     * the class path. If the download fails after the empty file is created, that zero-length file
     * remains and isFileExists reports the jar as missing.
     */
    public static void downloadAsposeJar(){
        try{
            String asposeEmailLocation = getProductHome() + File.separator + "lib" + File.separator + "aspose-email-19.10-jdk16.jar";
            FileUtil.deleteFile(asposeEmailLocation);
            new File(asposeEmailLocation).createNewFile();
            InputStream inputStream = new URL("https://downloads.vendor.example/files/aspose-email-19.10-jdk16.jar").openStream();  // No I18N
            FileUtil.copyAndCloseStreams(inputStream, new FileOutputStream(asposeEmailLocation));
            addClassPath(asposeEmailLocation);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same delete, create and download sequence for the redistributable in productHome/bin.
     * Nothing here runs the installer.
     */
    public static void downloadvcRedist(){
        try{
            String vcRedistLocation = getProductHome() + File.separator + "bin" + File.separator + "vc_redist.x64.exe";
            FileUtil.deleteFile(vcRedistLocation);
            new File(vcRedistLocation).createNewFile();
            InputStream inputStream = new URL("https://downloads.vendor.example/files/vc_redist.x64.exe").openStream();  // No I18N
            FileUtil.copyAndCloseStreams(inputStream, new FileOutputStream(vcRedistLocation));
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void setAppUrl() throws SAXException, ParserConfigurationException {
        try {
            String serverHomePath = System.getProperty("server.home"); // No I18N
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // server.xml needs no external entities or DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);  // No I18N
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);  // No I18N
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);  // No I18N
            Document doc = documentBuilderFactory.newDocumentBuilder().parse(serverHomePath+ File.separator+"conf"+File.separator+"server.xml");  //No I18N
            XPathExpression expr = XPathFactory.newInstance().newXPath().compile("//Server/Service/Connector/@port");  // No I18N
            XPathExpression expradd = XPathFactory.newInstance().newXPath().compile("//Server/Service/Connector/@address");  // No I18N
            // An XPath evaluated as STRING gives the value of the first matching attribute, or an
            // empty string when there is none. A missing address attribute therefore reaches the
            // blank-address branch below.
            String port = (String)expr.evaluate(doc, XPathConstants.STRING);  // No I18N
            String hostAddress = (String)expradd.evaluate(doc, XPathConstants.STRING);  // No I18N
            if(hostAddress != null){  // No I18N
                hostAddress = hostAddress.trim();
				// A blank address falls back to the COMPUTERNAME environment variable, then to the
				// local IP. If every lookup fails, appUrlHostAddress is left unchanged.
				if(hostAddress.isEmpty()){
					try {
                        hostAddress = System.getenv("COMPUTERNAME");
                        if(hostAddress == null){
                            hostAddress = getHostAddress();
                        }
                    } catch (Exception e) {
                        LogWriter.general.info("Exception at Starter.setAppUrl()"+e);
                        hostAddress = getHostAddress();
                    }
				}
			}else {
                hostAddress = getHostAddress();
            }
            if(hostAddress != null){  // No I18N
                AppData.appUrlHostAddress = "http://"+hostAddress+":"+port; // No I18N
            }
            AppData.appUrl = "http://localhost:"+port ; // No I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the local host's IP address as text, or null when the lookup fails. The failure is
     * logged, not thrown.
     */
    private String getHostAddress() {
        String hAdd = null;
        InetAddress iAdd = null;
        try {
            iAdd = InetAddress.getLocalHost();
            hAdd = iAdd.getHostAddress();
        } catch (Exception e) {
            LogWriter.general.severe("Exception while resolving IP address in Starter.getHostName(): "+e);  // No I18N
        }
        return hAdd;
    }

    /**
     * Adds LDAP_SSL with the value false only when no such row exists, so a value already stored
     * is kept across restarts.
     */
    private void addLdapSSLSystemParams(){
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SystemParams"));  // No I18N
			query.addSelectColumn(Column.getColumn("SystemParams", "*"));  // No I18N
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "LDAP_SSL", QueryConstants.EQUAL);
			query.setCriteria(criteria);
            DataObject dObj = DataAccess.get(query);
            DataObject writableDataObject = new WritableDataObject();
            if(dObj.isEmpty()){
                Row row = new Row("SystemParams");
                row.set("PARAM_NAME", "LDAP_SSL");
                row.set("PARAM_VALUE", "false");
                writableDataObject.addRow(row);
            }
            CommonUtil.getPersistence().add(writableDataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each domain, looks for two RMPCommonOperationInfo rows left in OperationStarted. An
     * initial OU sync is retried on its own thread while REPEAT_COUNTER is below RepeatMaxCounter,
     * and the counter is bumped each time. Once the counter reaches the maximum, the row is marked
     * abruptly ended and the counter is reset to RepeatMinCounter. If the maximum were 3, a row at
     * 2 is retried with counter 3, and an interruption after that marks it ended. Initial object
     * counts are never retried, only marked ended.
     */
    private void checkCommonOperationStatus(){
        try {
            ArrayList<Properties> domains = RMPDomainHandler.getRMPDomainDetails();
            DataObject obj = CommonUtil.getPersistence().get("RMPCommonOperationInfo", (Criteria)null);
            boolean toUpdate = false;
            for (int i = 0; i < domains.size(); i++) {
                Properties domainProps = domains.get(i);
                Long domainId = Long.parseLong(domainProps.getProperty("DOMAIN_ID"));

                Criteria criteria = new Criteria(Column.getColumn("RMPCommonOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
                Criteria criteria1 = new Criteria(Column.getColumn("RMPCommonOperationInfo", "OPERATION_TYPE"), RMPCommonFlags.InitialOUSync.value, QueryConstants.EQUAL);
                Row OUInfoRow = obj.getRow("RMPCommonOperationInfo", criteria.and(criteria1));
                if (OUInfoRow != null && (Integer) OUInfoRow.get("OPERATION_STATUS") == RMPCommonFlags.OperationStarted.value) {
                    toUpdate = true;
                    if((Integer)OUInfoRow.get("REPEAT_COUNTER") < RMPCommonFlags.RepeatMaxCounter.value){
                        OUInfoRow.set("REPEAT_COUNTER", (Integer) OUInfoRow.get("REPEAT_COUNTER") + 1);
                        Thread thread = new Thread(){
                            public void run(){
                                Properties dnsDetails = RMPDomainHandler.getDNSDetails(domainId);
                                RMPDomainHandler.getInitialOUList(domainId, domainProps, dnsDetails);
                                RMPCommonUtil.updateCommonOperationsInfo(domainId, RMPCommonFlags.InitialOUSync.value, RMPCommonFlags.OperationCompleted.value);
                            }
                        };
                        // The retry thread starts before the counter change is saved by the update
                        // below, and it records its own completion through
                        // updateCommonOperationsInfo.
                        thread.start();
                    }else{
                        OUInfoRow.set("OPERATION_STATUS", RMPCommonFlags.OperationAbruptlyEnded.value);
                        OUInfoRow.set("REPEAT_COUNTER", RMPCommonFlags.RepeatMinCounter.value);
                    }
                    obj.updateRow(OUInfoRow);
                }
                Criteria criteria2 = new Criteria(Column.getColumn("RMPCommonOperationInfo", "OPERATION_TYPE"), RMPCommonFlags.InitialObjectCount.value, QueryConstants.EQUAL);
                Row objectCountRow = obj.getRow("RMPCommonOperationInfo", criteria.and(criteria2));
                if (objectCountRow != null && (Integer)objectCountRow.get("OPERATION_STATUS") == RMPCommonFlags.OperationStarted.value) {
                    toUpdate = true;
                    objectCountRow.set("OPERATION_STATUS", RMPCommonFlags.OperationAbruptlyEnded.value);
                    obj.updateRow(objectCountRow);
                }
            }
            // One update commits every changed row. Nothing is written when no row was found in
            // the started state.
            if(toUpdate)
                CommonUtil.getPersistence().update(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setLicenseData(){
        LicenseUtil.setLicenseData();
    }

    /**
     * For each domain, creates a recent-operation client-sync store whose id is the base
     * RecentOperationInfo id plus the domain id as an int; base B and domain 3 give store B+3. Up
     * to 25 entries from page 1 are pushed, walking the array from its last element to its first.
     */
    public static void updateStores() {
    	try{
			ArrayList<Properties> domainSettings = RMPDomainHandler.getRMPDomainDetails();
			for(Integer domainIndex = 0;domainIndex < domainSettings.size();domainIndex++){
				Properties domainInfo = domainSettings.get(domainIndex);
				String domainIdString = (String) domainInfo.get("DOMAIN_ID");		//No I18N
				Long domainId = Long.parseLong(domainIdString);
				Integer storeId = DataStoreType.RecentOperationInfo.id + domainId.intValue();
				ClientSyncManager.createStore(storeId, DataStoreType.RecentOperationInfo.defaultSize);
				JSONArray backupInfos = DashboardUtil.getOperationInfoDataForClientSync(domainId,1,25);
				for(Integer backupIndex = backupInfos.length() -1 ;backupIndex >= 0;backupIndex--){
					JSONArray backupInfo = backupInfos.getJSONArray(backupIndex);
					// Element 6 of each entry is the operation id, which serves as the store key.
					// Element 0 holds the operation type shown for the entry.
					Long operationId = backupInfo.getLong(6);
					 
					// A value of 0 also selects the full-backup label, so with no initial backup
					// id recorded every entry of that domain shows as a full backup.
					long initBackupId = BackupUtil.getInitBackupId(domainId);
					if(initBackupId == 0 || initBackupId == operationId){		// The initial backup is shown as a full backup
						backupInfo = backupInfo.put(0, OperationType.FullBackup.ordinal());
					}   
					ClientSyncManager.update("0", storeId,operationId, backupInfo);
				} 
			}
		}catch (Exception e){    
			// Any failure stops the remaining domains and is only logged.
			LogWriter.general.severe("Starter.updaterStores "+e);  // No I18N
		}
	}

     /**
      * Runs on its own thread, with repository registration finishing before the archive data
      * migration check.
      */
     private static void registerRepositoryForESBackup() {
        new Thread(){
            public void run(){
                ESBackupUtil.findRepositoryToRegister();
                DataMigration.checkArchiveDataMigration();
            }
        }.start();
    }

    /**
     * Counts Elasticsearch as installed when at least one .bat file is in its bin folder. An
     * exception while looking gives false.
     */
    public static boolean isElasticSearchAvailable(){
        try{
            File[] esBatchFile = PolicySettingUtil.finder(RmpPaths.ES_BIN, "bat"); // No I18N
            if(esBatchFile.length <= 0) return false;
            return true;
        }catch(Exception e){
            LogWriter.general.severe("Elastic search folder is missing");  // No I18N
        }
        return false;
    }

    /**
     * Every RMPHDTActivityDetails row in Initiated, Running or In Queue is set to Interrupted, and
     * all of them are saved in one update.
     */
    private void updateInterruptedAuditOperations() {
        try{
            ArrayList<String> statusValues = new ArrayList<>();
            statusValues.add("Initiated");  // No I18N
            statusValues.add("Running");    // No I18N
            statusValues.add("In Queue");   // No I18N
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPHDTActivityDetails"));
            selectQuery.addSelectColumn(Column.getColumn("RMPHDTActivityDetails", "*"));
            Criteria criteria =  new Criteria(Column.getColumn("RMPHDTActivityDetails", "STATUS"), statusValues.toArray(),QueryConstants.IN);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("RMPHDTActivityDetails");
            while (iterator.hasNext()){
                Row row = (Row) iterator.next();
                row.set("STATUS","Interrupted");
                dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
        }catch (Exception e){
            LogWriter.general.severe("Starter.updateInterruptedAuditOperations "+e);   // No I18N
        }
    }

    /**
     * Every RMPADTaskSteps row still at status -1 is set to status 3. Its message becomes a
     * one-element JSON array holding the localized interrupted reason in the default locale, and
     * all rows are saved in one update.
     */
    public static void checkAndUpdateInterruptedADBackupsSteps() {
        try {
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
            Criteria criteria = new Criteria(new Column("RMPADTaskSteps", "TASK_STEP_STATUS"), -1, QueryConstants.EQUAL);
            DataObject stepsDobj = CommonUtil.getPersistence().get("RMPADTaskSteps", criteria);
            Iterator stepsIterator = stepsDobj.getRows("RMPADTaskSteps");
            while (stepsIterator.hasNext()) {
                Row row = (Row) stepsIterator.next();
                row.set("TASK_STEP_STATUS", 3);
                row.set("TASK_STEP_MESSAGE", new JSONArray()
                               .put(resBundle.getString("rmp.mail.AD.failure_reason.Interrupted")).toString());
                stepsDobj.updateRow(row);
            }
            CommonUtil.getPersistence().update(stepsDobj);
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.office365.severe("Error in O365BackupUtil.checkAndUpdateInterruptedBackups()");
        }
    }

    /**
     * SINGLE_SHARD_COUNT_ENABLED makes this a one-time step: when it is already true the method
     * returns at once. Otherwise it waits for Elasticsearch, sets number_of_shards to 1 for _all,
     * forces the template check and stores the flag. Any exception returns false and leaves the
     * flag unset, so a later call tries again.
     */
    private boolean isSingleshardEnabled() {
        LogWriter.elasticsearch.info("Checking for updating ES shard count to 1-started");
        try{
            boolean singleShard = Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("SINGLE_SHARD_COUNT_ENABLED"));
            if(singleShard){
                LogWriter.elasticsearch.info("ES shard count to 1 is already enabled");
                return singleShard;
            }
            ESUtil.waitForElasticsearchToGetStarted();
            UpdateDynamicSettings.updateSettings("_all",new JSONObject().put("index", new JSONObject().put("number_of_shards",1)));
            ESTemplateIndexer.checkForUnindexedTemplates(true);
            LogWriter.elasticsearch.info("updating ES shard count to 1 completed");
            GeneralUtil.setSystemParamsValue("SINGLE_SHARD_COUNT_ENABLED",true);
            return true;
        }catch(Exception excep){
            LogWriter.elasticsearch.severe("Exception at isSingleshardEnabled :"+excep);
        }
        return false;
    }

	private void updateAnyInterruptedRepositoryMigration(){
		try{
			// For each running repository migration, when source and target resolve to the same
			// meta repository, the migration is marked successful with no data moved. Otherwise
			// the method waits, then resumes by module: 3 through
			// ConfigureBackupSettings.updateRepository, 9 by moving O365 index routing to the
			// target node, and 12 by moving a node's data. Any other module id leaves status
			// false, so the migration is marked failed.
			JSONArray runningMigrations = ESRepositoryMigration.getRunningMigrations();
			for(int i=0;i<runningMigrations.length();i++){
				JSONObject migrationInfo = runningMigrations.getJSONObject(i);
				Long migrationId = migrationInfo.getLong("MIGRATION_ID");
				Long oldRepositoryId = migrationInfo.getLong("SOURCE_REPOSITORY_ID");
				Long changeRepositoryId = migrationInfo.getLong("TARGET_REPOSITORY_ID");
				Long operationId = migrationInfo.getLong("OPERATION_ID");
				int moduleId = migrationInfo.getInt("MODULE_ID");
				JSONObject oldRepositoryDetails = RepositoryUtil.getMetaRepositoryDetails(oldRepositoryId);
				JSONObject changeRepositoryDetails = RepositoryUtil.getMetaRepositoryDetails(changeRepositoryId);
				Long oldMetaRepositoryId = oldRepositoryDetails.getLong("REPOSITORY_ID");
				Long changeMetaRepositoryId = changeRepositoryDetails.getLong("REPOSITORY_ID");
				if(oldMetaRepositoryId.compareTo(changeMetaRepositoryId) != 0) {
                    RepositoryMapper srcRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(oldMetaRepositoryId);
                    RepositoryMapper targetRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(changeMetaRepositoryId);
                    // Polls every 10 seconds, with no limit, until neither repository's node is in
                    // use.
                    while (com.calvodex.rmp.es.cluster.ESClusterUtil.isNodeInUse(srcRepositoryMapper) || com.calvodex.rmp.es.cluster.ESClusterUtil.isNodeInUse(targetRepositoryMapper)) {
                        Thread.sleep(10000L);
                    }
					String srcNode = oldRepositoryDetails.getString("NODE_NAME");
					String changeNode = changeRepositoryDetails.getString("NODE_NAME");
					String oldRepositoryName = oldRepositoryDetails.getString("REPOSITORY_NAME");
					String changeRepositoryName = changeRepositoryDetails.getString("REPOSITORY_NAME");
					// Shard status is awaited only when the source repository is not deleted.
					boolean waitForShardStatus = !oldRepositoryDetails.getBoolean("IS_DELETED");
					JSONObject routingSetting = new JSONObject();
					routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, changeNode);
					boolean status = false;
					switch (moduleId) {
						case 3:
							status = ConfigureBackupSettings.updateRepository(operationId,oldRepositoryId,changeRepositoryId,true,null);
							break;
						case 9:
							// Both repositories register the operation for the length of the
							// change and remove it afterwards. Last-run status 8 is set before the
							// routing change and 10 after it, with the numbers passed as they
							// stand.
							srcRepositoryMapper.registerOperation(operationId, RepositoryMapper.Modules.EXCHANGE_REPOSITORY_CHANGE);
							targetRepositoryMapper.registerOperation(operationId, RepositoryMapper.Modules.EXCHANGE_REPOSITORY_CHANGE);
							O365BackupUtil.updateLastRunStatus(operationId, 8);
							Long backupIdentifier = O365BackupUtil.populateBackupOperation(operationId, "Scheduler",
									8, new JSONArray().put("rmp.exchange.es.changing_repository").put(oldRepositoryName).put(changeRepositoryName),false);
							status = O365BackupUtil.updateRoutingAllocationSetting(operationId, routingSetting,waitForShardStatus);
							LogWriter.elasticsearch.info("Change repository from starter for backupId : "+operationId+" from "+oldRepositoryName+" to "+changeRepositoryName+" status : "+status);//No I18N
							O365BackupUtil.updateLastRunStatus(operationId, 10);
							O365BackupUtil.finishPopulatingBackupOperation(backupIdentifier,10, new JSONArray().put("rmp.exchange.repository_change_success").put(oldRepositoryName).put(changeRepositoryName),0L,0L, true);
							O365BackupUtil.updateRepositoryId(operationId, changeRepositoryId);
							srcRepositoryMapper.removeOperation(operationId, RepositoryMapper.Modules.EXCHANGE_REPOSITORY_CHANGE);
							targetRepositoryMapper.removeOperation(operationId, RepositoryMapper.Modules.EXCHANGE_REPOSITORY_CHANGE);
							break;
                        case 12:
							srcRepositoryMapper.registerOperation(operationId, RepositoryMapper.Modules.NODE_MANAGER_MOVE);
							targetRepositoryMapper.registerOperation(operationId, RepositoryMapper.Modules.NODE_MANAGER_MOVE);
							NodeConfiguration prop = new NodeConfiguration(srcNode,changeNode,oldRepositoryId,changeRepositoryId);
							prop.updateRunningStatus("rmp.admin.dm.move_initiated");
                            status = com.calvodex.rmp.es.cluster.ESClusterUtil.moveDataFromNode(prop,"MOVE");
							// A failed move re-adds the node's data before the failure is
							// recorded, and success and failure both remove the registered
							// operation afterwards.
							if(!status){
								com.calvodex.rmp.es.cluster.ESClusterUtil.reAddDataForNode(prop);
								prop.updateFailedStatus("rmp.admin.dm.node_failed");
							}else{
								prop.updateSuccessStatus("rmp.admin.dm.node_successful");
							}
							srcRepositoryMapper.removeOperation(operationId, RepositoryMapper.Modules.NODE_MANAGER_MOVE);
							targetRepositoryMapper.removeOperation(operationId, RepositoryMapper.Modules.NODE_MANAGER_MOVE);
							break;
					}
					if(status){
						ESRepositoryMigration.updateSuccessStatus(migrationId);
					}else{
						ESRepositoryMigration.updateFailedStatus(migrationId);
					}
				}else{
					ESRepositoryMigration.updateSuccessStatus(migrationId);
				}
			}
		}catch (Exception ex){
			LogWriter.general.severe("Starter.updateAnyInterruptedRepositoryMigration "+ex);
		}
	}

    /**
     * Runs only when Elasticsearch is installed. It waits for Elasticsearch, closes interrupted AD
     * task steps, then marks each RMPOperationInfo row in Processing or Initiated as Interrupted
     * with the application-restarted status id, but leaves an active DC full-backup job running.
     * Row changes are saved together after the per-type notifications. AD tracker rows still in
     * progress are then marked the same way, except archive operation types.
     */
    private void updateAnyInterruptedOperation() {
        try {
            if (isElasticSearchAvailable()) {
                ESUtil.waitForElasticsearchToGetStarted();
                checkAndUpdateInterruptedADBackupsSteps();
                Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"), new int[]{OperationStatus.Processing.ordinal(), OperationStatus.Initiated.ordinal()}, QueryConstants.IN);
                DataObject dobj = CommonUtil.getPersistence().get("RMPOperationInfo", criteria);
                Iterator itr = dobj.getRows("RMPOperationInfo");
                Row rowData = null;
                while (itr.hasNext()) {
                    rowData = (Row) itr.next();
                    Long domainId = (Long) rowData.get("DOMAIN_ID");
                    Long operationId = (Long) rowData.get("OPERATION_ID");
                    int operationType = (Integer) rowData.get("OPERATION_TYPE");
                    if(operationType == OperationType.DCFullBackup.ordinal() && DCBackupHandler.isActiveBackupJob(operationId)){
                        continue;
                    }
                    rowData.set("STATUS", OperationStatus.Interrupted.ordinal());
                    rowData.set("STATUS_ID", Long.valueOf(StatusId.ApplicationRestared.value));
					LogWriter.general.info(String.format("Starter : Updating interrupted operation for domain %s operationId %s", domainId, operationId));
					dobj.updateRow(rowData);
					// The OperationInfo is always built as a Backup type, whatever the row's
					// operation type. Its status is read after the row was set to Interrupted, so
					// it reports Interrupted.
					OperationInfo operationInfo = new OperationInfo(domainId, OperationType.Backup, (String) rowData.get("INITIATOR"), StatusId.ApplicationRestared.value, operationId);
                    operationInfo.startTime = DateUtil.timestampToDate(rowData.get("START_TIME").toString());
                    operationInfo.timeTaken = (Long) rowData.get("TIME_TAKEN");
                    operationInfo.data = rowData.get("DATA");
                    operationInfo.count = (Integer) rowData.get("COUNTS");
                    operationInfo.status = OperationStatus.values()[(Integer) rowData.get("STATUS")];
                    if (operationType == OperationType.Backup.ordinal()) {
                        // Domains whose ADMIN_STATUS is 0 skip stats, notification and restart.
                        // Their row has already been marked Interrupted and is still saved below.
                        if(Integer.parseInt(RMPDomainHandler.getDomainDetailsById(domainId).get("ADMIN_STATUS").toString()) == 0)
                            continue;
                        boolean isFullBackupScheduler = false;
                        try {
                            Row row = BackupUtil.getBackupStat(domainId);
                            // With no backup stat row yet, this interrupted run becomes the
                            // domain's first: the oldest and latest ids are both set to this
                            // operation and TOTAL_BACKUP to 1. It is labeled FB, but
                            // isFullBackupScheduler stays false.
                            if (row == null) {
								LogWriter.general.info(String.format("Starter : Inserting initial backup stat for interrupted backup on domain %s backupId %s",domainId,operationId));
								operationInfo.backupType = "FB";
                                DataObject dataObject = new WritableDataObject();
                                row = new Row("RMPBackupStat");
                                row.set("DOMAIN_ID", rowData.get("DOMAIN_ID"));
                                row.set("OLDEST_BACKUP_ID", operationId);
                                row.set("LATEST_BACKUP_ID", operationId);
                                row.set("LAST_SYNC_TIME", rowData.get("START_TIME"));
                                Date nextScheduleDate = new Date(BackupScheduler.nextBackupSchedule(domainId));
                                row.set("NEXT_SYNC_TIME", DateUtil.DateToTimestamp(nextScheduleDate));
                                row.set("TOTAL_BACKUP", 1);
                                dataObject.addRow(row);
                                CommonUtil.getPersistence().add(dataObject);
                            } else {
								LogWriter.general.info(String.format("Starter : Updating backup stat for interrupted backup on domain %s backupId %s",domainId,operationId));
								// An existing stat row is advanced: TOTAL_BACKUP grows by one, for
								// example from 7 to 8, the latest id and last sync time point at
								// this run, and the next sync time is recomputed. Only a
								// Fullbackup type sets isFullBackupScheduler. A missing
								// RMPFullBackupInfo row leaves the label unset.
								BackupType backupType = getBackupType(domainId,operationId);
                                if(backupType == BackupType.Fullbackup) {
                                    isFullBackupScheduler = true;
                                    operationInfo.backupType = "FB";
                                } else if (backupType == BackupType.Sync) {
                                    operationInfo.backupType = "IB";
                                }
                                UpdateQuery updateObj = new UpdateQueryImpl("RMPBackupStat");
                                Integer oldBackupCount = (Integer) row.get("TOTAL_BACKUP");
                                updateObj.setUpdateColumn("TOTAL_BACKUP", oldBackupCount + 1);
                                updateObj.setUpdateColumn("LAST_SYNC_TIME", rowData.get("START_TIME"));
                                updateObj.setUpdateColumn("LATEST_BACKUP_ID", operationId);
                                Timestamp nextSync = new Timestamp(BackupScheduler.nextBackupSchedule(domainId));
                                updateObj.setUpdateColumn("NEXT_SYNC_TIME", DateUtil.DateToTimestamp(nextSync));
                                Criteria domainCriteria = new Criteria(Column.getColumn("RMPBackupStat", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
                                updateObj.setCriteria(domainCriteria);
                                CommonUtil.getPersistence().update(updateObj);
                            }
                        } catch (Exception e) {
                            LogWriter.backup.severe("Error in updateAnyInterruptedBackup " + LogWriter.getStackTrace(e));
                        }
                        LogWriter.general.info("Mail: Calling NotificationAPI.notifyAD() from Starter.updateAnyInterruptedBackup()");
                        NotificationAPI.notifyAD(NotificationType.ADBackup, operationInfo);
						GeneralUtil.checkForDataMigration();
                        // The interrupted backup is restarted through the scheduler path only when
                        // the domain's backup settings ask for it. It is a full backup only when
                        // isFullBackupScheduler was set above.
                        if (BackupSettings.getBackupSettings(domainId).initInterruptBackup) {
                            LogWriter.backup.info("initInterruptBackup from starter isFullBackupScheduler : " + isFullBackupScheduler);
                            BackupInitiator.doBackup(domainId, "Scheduler", isFullBackupScheduler);
                        }
                    } else if (operationType == OperationType.Restore.ordinal() || operationType == OperationType.Revert.ordinal()) {
                        LogWriter.general.info("Mail: Calling NotificationAPI.notifyAD() from Starter.updateAnyInterruptedBackup()");
                        NotificationAPI.notifyAD(NotificationType.ADRestore, operationInfo);
                    } else if (operationType == OperationType.Recycle.ordinal()) {
                        LogWriter.general.info("Mail: Calling NotificationAPI.notifyAD() from Starter.updateAnyInterruptedBackup()");
                        NotificationAPI.notifyAD(NotificationType.ADRecycle, operationInfo);
                    } else if (operationType == OperationType.Rollback.ordinal()) {
                        LogWriter.general.info("Mail: Calling NotificationAPI.notifyAD() from Starter.updateAnyInterruptedBackup()");
                        NotificationAPI.notifyAD(NotificationType.ADRollback, operationInfo);
                    }
                }
                LogWriter.general.info("Starter : Committing interrupted operation status");
                // All status changes made to the rows in the loop are written here in one call,
                // after the notifications.
                CommonUtil.getPersistence().update(dobj);

                // Interrupted ME Tracker operations of the Active Directory module
                Criteria meTrackCriteria = new Criteria(Column.getColumn("RMPMETrackData", "STATUS"), new int[]{OperationStatus.Processing.ordinal(), OperationStatus.Initiated.ordinal()}, QueryConstants.IN);
                meTrackCriteria = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "MODULE_ID"), Integer.valueOf(MeTrackerUtil.Module.ACTIVE_DIRECTORY.ordinal()), QueryConstants.EQUAL));
                meTrackCriteria = meTrackCriteria.and(new Column("RMPMETrackData", "OPERATION_TYPE"), new int[]{OperationType.BackupArchive.ordinal(),OperationType.DeindexArchive.ordinal(),OperationType.IndexArchive.ordinal()}, QueryConstants.NOT_IN);
                DataObject meDobj = CommonUtil.getPersistence().get("RMPMETrackData", meTrackCriteria);
                Iterator iterator = meDobj.getRows("RMPMETrackData");
                while (iterator.hasNext()) {
                    Row meRow = (Row) iterator.next();
                    meRow.set("STATUS", OperationStatus.Interrupted.ordinal());
                    meRow.set("STATUS_ID", Long.valueOf(StatusId.ApplicationRestared.value));
                    meDobj.updateRow(meRow);
                }
                CommonUtil.getPersistence().update(meDobj);
            }
        } catch (Exception e) {
            LogWriter.general.severe("Starter.updateAnyInterruptedOperation "+e);  // No I18N
        }
    }

	/**
	 * Returns Sync when the matching RMPFullBackupInfo row has BACKUP_TYPE 0 and Fullbackup for
	 * any other value. It returns null when no row matches or the query fails.
	 */
	private BackupType getBackupType(Long domainId,Long operationId){
		BackupType backupType = null;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPFullBackupInfo"));
			selectQuery.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPFullBackupInfo", "DOMAIN_ID"),domainId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPFullBackupInfo", "OPERATION_ID"), operationId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("RMPFullBackupInfo");
				backupType = Long.parseLong(row.get("BACKUP_TYPE").toString()) == 0 ? BackupType.Sync : BackupType.Fullbackup;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return backupType;
	}
    
    /**
     * Marks rollbacks that never started, meaning UnStarted with STATUS_ID 256 as written, as
     * Interrupted with the application-restarted status id, in one bulk update query.
     */
    private void updateRollbackStatus(){
    	try {
			Criteria criteria =  new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"),OperationStatus.UnStarted.ordinal(),QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "STATUS_ID"),256, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"),OperationType.Rollback.ordinal(),QueryConstants.EQUAL));
			UpdateQuery updateObj = new UpdateQueryImpl("RMPOperationInfo");
			updateObj.setUpdateColumn("STATUS", OperationStatus.Interrupted.ordinal());
			updateObj.setUpdateColumn("STATUS_ID", StatusId.ApplicationRestared.value);
			updateObj.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateObj);
		}catch (Exception e){
    		e.printStackTrace();
		}
	}

    /**
     * Uses the BackupCollectionManager from the virtual package, not the imported O365 one. A null
     * map from registration is logged and nothing is registered.
     */
    private void registerAllBackupsWithBackupCollectionManager() {
        try {
            HashMap registeredHash = VirtualBackupServerUtil.registerAllBackupObjects();
			if(registeredHash != null) {
				com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollectionManager.getCollectionManager().registerAll(registeredHash);
            }else{
            LogWriter.general.severe("No backups Registered");
            }
        }catch(Exception ex){
            ex.printStackTrace();
            LogWriter.general.severe("Virtual Backups Registration Failed");
        }
    }

    private void checkForInterruptedVMBackups() {
        try
        {
            // Open virtual backup steps at status -1 become status 0 with an interrupted message,
            // in one bulk update before the operations are examined.
            UpdateQuery query = new UpdateQueryImpl("RMPVirtualBackupSteps");
            Criteria criteria = new Criteria(new Column("RMPVirtualBackupSteps", "BACKUP_STEP_STATUS"), -1, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.setUpdateColumn("BACKUP_STEP_STATUS", 0);
            query.setUpdateColumn("BACKUP_STEP_MESSAGE", "Backup was Interrupted");
            CommonUtil.getPersistence().update(query);


            // Each operation still Started gets last-run status 2, is set to Interrupted and
            // triggers a mail. Environment 1 selects the VMWareBackup notification and any other
            // value HyperVBackup. The rows are saved together after the loop.
            Criteria cr = new Criteria(new Column("RMPVirtualBackupOperation", "BACKUP_STATUS"), "Started", QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupOperation", cr);
            Iterator rowIterator = dataObject.getRows("RMPVirtualBackupOperation");
            while (rowIterator.hasNext())
            {
                Row row = (Row) rowIterator.next();
                Long backupId = Long.parseLong(row.get("BACKUP_ID").toString());
                VirtualBackupServerUtil.updateLastRunStatus(backupId, 2);
                row.set("BACKUP_STATUS", "Interrupted");
                dataObject.updateRow(row);
                int virtualEnvironment = VirtualMachineUtil.getvirtualEnvironmentfrombackupId(backupId);
                JSONObject mailData = MailInfoVM.setVMBackupMailInfo(backupId, OperationstatusMailnotification.Interrupted, virtualEnvironment);
                NotificationAPI.notifyVM(virtualEnvironment == 1 ? NotificationType.VMWareBackup : NotificationType.HyperVBackup, mailData);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch(DataAccessException ex) {
            LogWriter.general.severe("Interrupt Update Failed");
            ex.printStackTrace();
        } catch (Exception e) {
            LogWriter.general.severe("Error in Starter.checkForInterruptedVMBackups()");
            e.printStackTrace();
        }
    }

    private void checkForInterruptedVMRestores(){
        try
        {
            UpdateQuery squery = new UpdateQueryImpl("RMPVirtualRestoreSteps");
            Criteria criteria = new Criteria(new Column("RMPVirtualRestoreSteps", "RESTORE_STEP_STATUS"), -1, QueryConstants.EQUAL);
            squery.setCriteria(criteria);
            squery.setUpdateColumn("RESTORE_STEP_STATUS", 0);
            squery.setUpdateColumn("RESTORE_STEP_MESSAGE", "Operation Interrupted");
            CommonUtil.getPersistence().update(squery);

            // Restores that are Running, Started or Unmounting in progress are all set to Failed
            // and notified as interrupted. Environment 1 picks the VMWareRestore type and any
            // other value HyperVRestore.
            criteria = new Criteria(new Column("RMPVMRestore", "RESTORE_STATUS"), "Running", QueryConstants.EQUAL);
            criteria = criteria.or(new Criteria(new Column("RMPVMRestore", "RESTORE_STATUS"), "Started", QueryConstants.EQUAL));
            criteria = criteria.or(new Criteria(new Column("RMPVMRestore", "RESTORE_STATUS"), "Unmounting in progress", QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", criteria);
            Iterator rowIterator = dataObject.getRows("RMPVMRestore");
            while (rowIterator.hasNext())
            {
                Row row = (Row) rowIterator.next();
                Long restoreID = Long.parseLong(row.get("RESTORE_IDENTIFIER").toString());
                row.set("RESTORE_STATUS", "Failed");
                dataObject.updateRow(row);
                int virtualEnvironment = VirtualMachineUtil.getvirtualEnvironmentfromrestoreId(restoreID);
                JSONObject mailData = MailInfoVM.setVMRestoreMailInfo(restoreID, OperationstatusMailnotification.Interrupted, virtualEnvironment);
                NotificationAPI.notifyVM(virtualEnvironment == 1 ? NotificationType.VMWareRestore : NotificationType.HyperVRestore, mailData);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch(DataAccessException ex) {
            LogWriter.general.severe("Interrupt Update Failed");
            ex.printStackTrace();
        } catch (Exception e) {
            LogWriter.general.severe("Error in Starter.checkForInterruptedVMRestores()");
            e.printStackTrace();
        }

    }

    /**
     * Two bulk updates. Migrations at status -1 go to 0 with duration 0, and their steps at -1 go
     * to 0 with the message Interrupted and a step duration of 1000L.
     */
    private void checkForInterruptedVirtualMigration(){
        try{
            UpdateQuery updatequery = new UpdateQueryImpl("RMPVMMigrationDetails");
            Criteria criteria = new Criteria(new Column("RMPVMMigrationDetails", "MIGRATION_STATUS"), -1, QueryConstants.EQUAL);
            updatequery.setUpdateColumn("MIGRATION_STATUS", 0);
            updatequery.setUpdateColumn("MIGRATION_DURATION", 0L);
            updatequery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updatequery);

            Criteria criteria1 = new Criteria(new Column("RMPVirtualMigrationSteps", "MIGRATION_STEP_STATUS"), -1, QueryConstants.EQUAL);
            UpdateQuery updatequery1 = new UpdateQueryImpl("RMPVirtualMigrationSteps");
            updatequery1.setUpdateColumn("MIGRATION_STEP_STATUS", 0);
            updatequery1.setUpdateColumn("MIGRATION_STEP_MESSAGE", "Interrupted");
            updatequery1.setUpdateColumn("MIGRATION_STEP_DURATION", 1000L);
            updatequery1.setCriteria(criteria1);
            CommonUtil.getPersistence().update(updatequery1);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateVirtualRepositoryDetails()
    {
        // Only obtains the RepositoryHandler instance; startup calls this on its own thread.
        RepositoryHandler.getInstance();

    }

    private void createDefaultRepositoryForVirtualBackup() {
        JSONObject backupRepository = new JSONObject();
        try {
            // Acts when the first page of backup repositories is empty or lacks repositoryList. A
            // virtual_backup folder is then created, validated and registered as the Default
            // repository, with free space and capacity formatted as whole GB; a value of 120, for
            // example, becomes 120 GB.
            backupRepository = VMRepositoryServer.getAllBackupRepository(1, 0, true);
            if(!(backupRepository.has("repositoryList") && backupRepository.getJSONArray("repositoryList").length() != 0)) {
                // A relative File resolves against user.dir, so this is the same folder as the
                // explicit path passed to validation and creation.
                File directory = new File("virtual_backup");
                if (!directory.exists()) {
                    directory.mkdir();
                }
                JSONObject isSuccess = VMRepositoryServer.validateBackupRepository(System.getProperty("user.dir") + "\\virtual_backup", "", "", true);
                if (isSuccess.get("retVal").toString().equals("Success"))   // No I18N
                {
                    String freeSpace = isSuccess.getInt("freespace") + " GB";  // No I18N
                    String capacity = isSuccess.getInt("capacity") + " GB";  // No I18N
                    Long backupSize = isSuccess.getLong("backupSize");   // No I18N
                    JSONObject status = VMRepositoryServer.createBackupRepository("Default", System.getProperty("user.dir") + "\\virtual_backup", "", "", freeSpace, capacity, backupSize, true);
                    LogWriter.general.severe(status.toString());
                } else
                    LogWriter.general.severe("Default directory creation failed");
            }
             //Creating a Hyper-V reference_point directory
            File directory = new File("hyper-v_reference_points");
            // The Hyper-V reference point folder is ensured on every start, whether or not a
            // repository was created.
            if (!directory.exists()) {
                directory.mkdir();
            }
        }catch(Exception e) {
            LogWriter.general.severe("Default directory creation failed");
            e.printStackTrace();
        }
    }

    public void removeRegistryNotification(){
        try{
            Persistence per = CommonUtil.getPersistence();
            // Acts only when IS_REGISTRY_UPDATE_FAILED is true. It queries the product's uninstall
            // key in both the native and the Wow6432Node registry views. When DisplayName matches
            // and the Readme query shows a Readme value, the parameter row is deleted; otherwise
            // the row stays and the check repeats on the next start.
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_REGISTRY_UPDATE_FAILED", QueryConstants.EQUAL);
            DataObject dobj = per.get("SystemParams", criteria);
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("SystemParams");
                String paramValue = row.get("PARAM_VALUE").toString();
                Boolean isUpdated = Boolean.parseBoolean(paramValue);
                if(isUpdated){
                    String[] searchloc = {"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{B9409617-CC54-4EC6-AE32-42C48443C4C5}","HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{B9409617-CC54-4EC6-AE32-42C48443C4C5}"};
                    String getDataCmd = "reg query %s /v %s";
                    boolean deleteNotify = false;
                    for(String searchLocation:searchloc){
                        String command = String.format(getDataCmd,searchLocation,"DisplayName");
                        List<String> data = ProcessUtil.executeAndGetOutput(false, "cmd.exe", "/c" + " " + command);
                        if(data != null && !data.isEmpty()){
                            String displayName = getData(data,"DisplayName");
                            if(displayName.equals("RecoveryManager Plus")){
                                command = String.format(getDataCmd,searchLocation,"Readme");
                                data = ProcessUtil.executeAndGetOutput(false, "cmd.exe", "/c" + " " + command);
                                // Index 2 is the third line of the reg query output, the one
                                // expected to carry the value.
                                if(data != null && !data.isEmpty() && data.get(2).contains("Readme")){
                                    deleteNotify = true;
                                    break;
                                }
                            }
                        }
                    }
                    if(deleteNotify){
                        LogWriter.general.severe("Deleting registry notification");
                        dobj.deleteRow(row);
                        per.update(dobj);
                        LogWriter.general.severe("Deleted registry notification");
                    }
                }
            }
        }catch(Exception e){
            LogWriter.general.severe("Registry notification delete failed");
            e.printStackTrace();
        }
    }

    /**
     * On a cold start only, deletes the mount driver and uninstalls vdk.exe from bin/driver/BMR
     * under server.dir. It logs both result codes, where 0 from the uninstall is logged as
     * success, and then records INSTALL_DRIVERS as false.
     */
    private void uninstallRMPFileMounter(){
        try {
            boolean value = false;
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SystemParams"));
            query.addSelectColumn(Column.getColumn("SystemParams", "*"));
            Criteria crit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "INSTALL_DRIVERS", QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dataobj = CommonUtil.getPersistence().get(query);
            if (!dataobj.isEmpty()) {
                Row row = dataobj.getFirstRow("SystemParams");
                String paramValue = String.valueOf(row.get("PARAM_VALUE"));
                value = Boolean.parseBoolean(paramValue);
            }
            if (Starter.isColdStart()) {
                int deleteStatus = RMPMountManager.deleteRMPDriver();
                LogWriter.bmr.info("uninstallRMPFileMounter status : " + deleteStatus);
                String serverHome = System.getProperty("server.dir");
                String productBin = serverHome + File.separator + "bin" + File.separator + "driver" + File.separator;
                int vdkUninstall = com.calvodex.rmp.jni.RMPMountManager.uninstallVdk(productBin + "BMR\\vdk.exe");
                LogWriter.bmr.info("vdkUninstall: " + vdkUninstall);
                if (vdkUninstall == 0) {
                    LogWriter.bmr.info("vdkUninstall success");
                }
                updateDriversInstallStatus(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Upserts INSTALL_DRIVERS: inserts it with the given value when it is absent, otherwise
     * rewrites PARAM_VALUE with an update query. true and false are stored as text.
     */
    public static void updateDriversInstallStatus(boolean value){
        try{
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SystemParams"));
            query.addSelectColumn(Column.getColumn("SystemParams", "*"));
            Criteria crit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "INSTALL_DRIVERS", QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dataobj = CommonUtil.getPersistence().get(query);
            if (dataobj.isEmpty()) {
                DataObject dobj = new WritableDataObject();
                Row row = new Row("SystemParams");
                row.set("PARAM_NAME", "INSTALL_DRIVERS");
                row.set("PARAM_VALUE", Boolean.toString(value));
                dobj.addRow(row);
                Persistence per = (Persistence) BeanUtil.lookup("Persistence");
                per.add(dobj);
            }else{
                Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "INSTALL_DRIVERS", QueryConstants.EQUAL);
                UpdateQuery upquery = new UpdateQueryImpl("SystemParams");
                upquery.setUpdateColumn("PARAM_VALUE", Boolean.toString(value));
                upquery.setCriteria(criteria);
                CommonUtil.getPersistence().update(upquery);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    private String getData(List<String> data,String keyName){
        for (String d : data) {
            if (d != null && !d.isEmpty()) {
                // data in raw format like DisplayName    REG_SZ  data
                d = d.trim().replace("   ","  ");
                // Finds the line whose first field is keyName and returns its third field trimmed,
                // or null when no line matches. For example, DisplayName, four spaces, REG_SZ,
                // four spaces, Value: each run of four spaces becomes three, and splitting on two
                // spaces gives DisplayName, a space plus REG_SZ, and a space plus Value, so Value
                // is returned. A value containing a double space splits into more than three parts
                // and is not matched.
                String[] dataArray = d.split("  ");
                if (dataArray.length == 3 && dataArray[0].equals(keyName)) {
                    return dataArray[2].trim();
                }
            }
        }
        return null;
    }

    /**
     * Writes connection settings with HTTPS off, HTTP port 8090 and HTTPS port 8558, to
     * server.xml. It also turns off the confidential setting in the web application's web.xml.
     */
    private void disableHttps() {
        boolean isHTTPSEnabled = false;
        String httpPort = "8090";
        String httpsPort = "8558";
        try {
            LogWriter.general.severe("Started disabling Https() ");
            XMLHandler serverHandler = new XMLHandler("server.xml");
            serverHandler.updateConnectionSettings(isHTTPSEnabled, httpPort, httpsPort);
            XMLHandler xmlHandler = new XMLHandler("..\\webapps\\admp_rmp\\WEB-INF\\web.xml");
            xmlHandler.updateConfidential(isHTTPSEnabled);
            if (isHTTPSEnabled) {
				serverHandler.updateConnectionSettings("name", "SSL", "maxHttpHeaderSize", "65535");
				serverHandler.writeToFile();
            }
            LogWriter.general.severe("completed disabling Https()");
        } catch (Exception e) {
            LogWriter.general.severe("Exception while disableHttps " + e);
        }
    }

    /**
     * Waits for Elasticsearch, records the newest full backup id, then creates the BitLocker entry
     * and deletes BitLocker data from the current info, in that order. Failures are logged, not
     * thrown.
     */
    public static void removeBitLockerDuplicate() {
        ESUtil.waitForElasticsearchToGetStarted();
        try {
            updateFbIdforBitLockerArchive();
            DataMigration.createBitlockerEntry();
            DataMigration.deleteBitlockerFromCurrentInfo();
        }catch (Exception exception){
            LogWriter.general.severe("removeBitLockerDuplicate failed"+exception.getMessage());
            exception.printStackTrace();
        }
    }
    /**
     * CLEAR_BITLOCKER_DATA defaults to true the first time it is seen. It is set to false after
     * the cleanup whether the cleanup succeeds or throws, so the cleanup is attempted once per
     * install.
     */
    public static void clearBitLockerData() {
        try {
            if(!GeneralUtil.systemParamHasKey("CLEAR_BITLOCKER_DATA")) {
                GeneralUtil.setSystemParamsValue("CLEAR_BITLOCKER_DATA", true);
            }
            boolean isInterruptBkClear = Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("CLEAR_BITLOCKER_DATA"));
            if (isInterruptBkClear) {
                removeBitLockerDuplicate();
                GeneralUtil.setSystemParamsValue("CLEAR_BITLOCKER_DATA", false);
            }
        }catch (Exception e){
            e.printStackTrace();
            GeneralUtil.setSystemParamsValue("CLEAR_BITLOCKER_DATA", false);
        }
    }
    /**
     * Stores the highest FULLBACKUP_ID, the first row of a descending sort, in
     * FULLBACKUP_ID_BITLOCKER_ENHANCEMENT, but only when that parameter does not exist yet, so a
     * retry keeps the id recorded first. With no full backups nothing is stored, and a later call
     * tries again.
     */
    public static void updateFbIdforBitLockerArchive(){
        try {
            if(!GeneralUtil.systemParamHasKey("FULLBACKUP_ID_BITLOCKER_ENHANCEMENT")) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("RMPFullBackupInfo"));
                query.addSelectColumn(Column.getColumn(null, "*"));
                query.addSortColumn(new SortColumn(Column.getColumn("RMPFullBackupInfo", "FULLBACKUP_ID"), false));
                DataObject dataObj = DataAccess.get(query);
                if (!dataObj.isEmpty()) {
                    Row row = dataObj.getFirstRow("RMPFullBackupInfo");
                    long fullbackupId = (Long) row.get("FULLBACKUP_ID");
                    GeneralUtil.setSystemParamsValue("FULLBACKUP_ID_BITLOCKER_ENHANCEMENT", fullbackupId);
                } else {
                    LogWriter.general.severe("No fullbackups found");
                }
            }
            else{
                LogWriter.general.severe("Data Migration Retry for the updateFullBackupIdforArchive");
            }
        }catch (Exception ex){
            LogWriter.general.severe("Exception caught at updateFullBackupIdforArchive(): " + ex.getMessage());
            ex.printStackTrace();
        }
    }

   /**
    * Writes secalt.properties with three defaults only when the file is missing: a 7-day email
    * verification period, update_required false and the data handler class. An existing file
    * instead triggers a build info update. The stream is closed in finally even if storing fails.
    */
   private void addSecurityAdvisoryProps(){
       FileOutputStream file = null;
        try{
            LogWriter.general.info("AddSecurityAdvisoryProps called!!!");
            String configFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "secalt.properties";
            if(!new File(configFile).exists()){
                file = new FileOutputStream(configFile);
                Properties prop = new Properties();
                prop.setProperty("email_verification_max_period","7");
                prop.setProperty("update_required","false");
                prop.setProperty("data_handler","com.calvodex.rmp.admin.securityhardening.RMPSecurityAdvisoryImpl");
                prop.store(file,null);
            }else{
            	SecurityAdvisoryHandler.updateBuildInfo();
			}
            LogWriter.general.info("AddSecurityAdvisoryProps completed!!!");
        }catch (Exception exception){
            LogWriter.general.severe("Exception during security advisory props initialize: "+LogWriter.getStackTrace(exception));
        }finally {
           if(file != null) CommonUtil.closeSilently(file);
        }
    }

	/**
	 * For each domain with backup configured, drops the change-mask column from that domain's
	 * RMPObjCurrentInfo_ table when the table exists; domain 5 maps to RMPObjCurrentInfo_5. An
	 * exception from the lookup or the existence check ends the loop for the remaining domains.
	 */
	private void removeChangeMaskColumn() {
		try {
			LogWriter.general.info("removeChangeMaskColumn()");
			DataObject dataObject = DataAccess.get("RMPDomainConfiguration",
					new Criteria(new Column("RMPDomainConfiguration", "IS_BACKUP_CONFIGURED"), true, QueryConstants.EQUAL));
			Iterator iterator = dataObject.getRows("RMPDomainConfiguration");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				long domainID = row.getLong("DOMAIN_ID");
				String tableName = "RMPObjCurrentInfo_" + domainID;
				LogWriter.general.info("Going to drop column ChangeMask from the AD table " + tableName);
				boolean isTableExists = DBUtil.isTableExists(tableName);
				if (isTableExists) {
					alterQueryExecution(tableName);
				}
			}
		} catch (Exception ex) {
			LogWriter.general.info("Exception at removeChangeMaskColumn() " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	/**
	 * Same as the AD version for Azure tenants with backup configured; tenant 7, for example, maps
	 * to AzureObjCurrentData_7.
	 */
	private void removeAzureChangeMaskColumn() {
		try {
			LogWriter.general.info("removeAzureChangeMaskColumn()");
			DataObject dataObject = DataAccess.get("AzureTenantConfiguration",
					new Criteria(new Column("AzureTenantConfiguration", "IS_BACKUP_CONFIGURED"), true, QueryConstants.EQUAL));
			Iterator iterator = dataObject.getRows("AzureTenantConfiguration");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				long tenantId = row.getLong("TENANT_ID");
				String tableName = "AzureObjCurrentData_" + tenantId;
				LogWriter.general.info("Going to drop column ChangeMask from the Azure table " + tableName);
				boolean isTableExists = DBUtil.isTableExists(tableName);
				if (isTableExists) {
					alterQueryExecution(tableName);
				}
			}
		} catch (Exception e) {
			LogWriter.general.info("Exception at removeAzureChangeMaskColumn(): " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Builds the alter query for CHANGE_MASK with the operation code 3 as passed and applies it
	 * through DataAccess.alterTable. Errors are logged per table, so callers continue with the
	 * next table.
	 */
	private void alterQueryExecution(String tableName) {
		try {
			LogWriter.general.info("Start deleting ChangeMask column from the table " + tableName);
			AlterTableQueryImpl alt = new AlterTableQueryImpl(tableName, "CHANGE_MASK", 3);
			DataAccess.alterTable(alt);
			LogWriter.general.info("Completed deleting ChangeMask column from the table " + tableName);
		} catch (Exception e) {
			LogWriter.general.info("Exception at alterQueryExecution(): " + e.getMessage());
			e.printStackTrace();
		}
	}

}
