package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ADTestDomain;
import com.calvodex.rmp.TestRows;
import com.calvodex.standin.CloudStandIn;
import com.calvodex.standin.SearchEngineStandIn;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The start integrated with the directory-management product: its own JVM and (emptied) database, server.home src/test/admp. */
class StarterDirectoryModeTest
{
	@Test
	void startTakesOverTheHostsSettingsAccountsAndTechnicians() throws Exception
	{
		// The test is skipped outside the directory-management execution. Otherwise the database
		// is emptied, so every row below is one the start finds on its first run.
		StarterTest.emptyDatabase("directory-management");
		Path storageConfig = Path.of(System.getProperty("server.home"), "conf", "BackupStorage", "StorageConfig.xml");
		// The file is deleted so that the later assertion on it proves the start wrote it.
		Files.deleteIfExists(storageConfig);
		SearchEngineStandIn node = SearchEngineStandIn.start(0);
		System.setProperty("es.http.port", String.valueOf(node.httpPort()));
		CloudStandIn google = CloudStandIn.start(0);
		google.add("/admin/directory/v1/users", new JSONObject("{primaryEmail:'ann@example.org',name:{fullName:'Ann Lee'}}"));
		TestRows rows = new TestRows();
		rows.add("SystemParams", "PARAM_NAME", "RESET_DEFAULT_AD_BACKUP_SCHEDULES", "PARAM_VALUE", "true");
		rows.add("SystemParams", "PARAM_NAME", "PAUSE_AD_BACKUP_FOR_DISABLED_DOMAINS", "PARAM_VALUE", "true");
		rows.add("SystemParams", "PARAM_NAME", "ES_DYNAMIC_SETTINGS_UPDATED", "PARAM_VALUE", "false");
		// ADMIN_STATUS 0 with backup configured makes this the disabled domain whose schedule the
		// start is expected to reset and pause.
		long domainId = rows.id("RMPDomainConfiguration", "DOMAIN_ID", "DOMAIN_NAME", "off.local", "ADMIN_STATUS", 0, "IS_BACKUP_CONFIGURED", true);
		// This row is expected afterwards as (1440,t): the interval is reset from 60 and the
		// schedule is paused.
		rows.add("RMPADBackupSettings", "DOMAIN_ID", domainId, "INTERVAL_MINUTES", 60);
		long tenantId = rows.id("AzureTenantConfiguration", "TENANT_ID", "TENANT_NAME", "contoso", "IS_BACKUP_CONFIGURED", true);
		// Tables of an older version, with the change mask the start drops
		TestRows.sql("CREATE TABLE RMPObjCurrentInfo_" + domainId + " (OBJECT_GUID TEXT, OBJECT_NAME TEXT, DISTINGUISHED_NAME TEXT, BACKUP_ID BIGINT, CHANGE_MASK INTEGER)");
		TestRows.sql("CREATE TABLE AzureObjCurrentData_" + tenantId + " (ID TEXT, CHANGE_MASK INTEGER)");
		// This tenant name is expected to join contoso in AzureTenantConfiguration.
		rows.add("ADMPTenantDetails", "TENANT_NAME", "fabrikam");
		rows.add("RMPGSuiteAccountConfiguration", "USER_ID", "admin@example.org", "TYPE", 0, "API_URL", google.baseUrl());
		// This ID is expected as the account's ADMP_ID, with the key file under bin/Google Apps in
		// server.home.
		long hostId = rows.id("GoogleAppsAuthConfig", "ID", "USER_ID", "admin@example.org", "SERVICE_ACCOUNT_EMAIL", "svc@example.org", "SERVICE_ACC_PKCS12_FILE_NAME", "key.p12");
		long loginId = rows.id("AAALogin", "LOGIN_ID", "NAME", "tech", "USER_ID", 50L);
		rows.add("ADMPActionDetails", "ACTION_ID", 7, "ACTION_NAME", "admp.tab.rmp");
		rows.add("ADMPRolePermissions", "ADMP_ROLE_ID", 3, "ACTION_ID", 7);
		// A technician with USER_ID 50 whose role grants the action admp.tab.rmp. Four dashboard
		// tabs are expected for that user.
		rows.add("ADMPUsersRoleMapping", "LOGIN_ID", loginId, "ADMP_ROLE_ID", 3, "TYPE_OF_DATA", 3);
		ADTestDomain domain = new ADTestDomain("admp.local");
		domain.startWebapp();
		try
		{
			// Flags reset, the disabled domain paused, change masks dropped, the node renamed, the host's tenant, Google account (its users read) and technician's tabs
			String expected = "{true}(1440,t)0{" + InetAddress.getLocalHost().getHostName() + "}{contoso,fabrikam}(" + hostId + ",\"" + System.getProperty("server.home") + "/bin/Google Apps/key.p12\"){\"Ann Lee\"}4";
			// The value is polled because the start's work may finish after startWebapp returns.
			assertEquals(expected, StarterTest.await(expected, "SELECT concat((SELECT array_agg(PARAM_VALUE) FROM SystemParams WHERE PARAM_NAME IN (?, ?, ?)), (SELECT (INTERVAL_MINUTES, IS_PAUSED) FROM RMPADBackupSettings),"
					+ " (SELECT COUNT(*) FROM information_schema.columns WHERE column_name = ?), (SELECT array_agg(NODE_NAME) FROM RMPESNodeDetails), (SELECT array_agg(TENANT_NAME ORDER BY TENANT_ID) FROM AzureTenantConfiguration),"
					+ " (SELECT (ADMP_ID, CREDENTIALS_FILE_LOCATION) FROM RMPGSuiteAccountConfiguration), (SELECT array_agg(DISPLAY_NAME) FROM RMPGSuiteUsers), (SELECT COUNT(*) FROM RMPUserDashboardTabs WHERE USER_ID = ?))",
					"RESET_DEFAULT_AD_BACKUP_SCHEDULES", "PAUSE_AD_BACKUP_FOR_DISABLED_DOMAINS", "ES_DYNAMIC_SETTINGS_UPDATED", "change_mask", 50L));
			assertTrue(Files.readString(storageConfig).contains("<default_storage"));
			// Backup now takes the initiator from the session's username
			domain.post("/BackupNowServ", "{domainId:" + domain.domainId + ",tempId:1,backupType:1}");
			assertEquals("admin", domain.waitForBackup().get("INITIATOR"));
		}
		finally
		{
			domain.close();
			google.stop();
			node.close();
		}
	}
}
