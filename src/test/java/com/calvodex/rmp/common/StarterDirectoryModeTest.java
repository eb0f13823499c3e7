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

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The start integrated with the directory-management product: its own JVM and (emptied) database, server.home src/test/admp. */
class StarterDirectoryModeTest
{
	@Test
	void startTakesOverTheHostsSettingsAccountsAndTechnicians() throws Exception
	{
		StarterTest.emptyDatabase("directory-management");
		Path storageConfig = Path.of(System.getProperty("server.home"), "conf", "BackupStorage", "StorageConfig.xml");
		Files.deleteIfExists(storageConfig);
		SearchEngineStandIn node = SearchEngineStandIn.start(0);
		System.setProperty("es.http.port", String.valueOf(node.httpPort()));
		CloudStandIn google = CloudStandIn.start(0);
		google.add("/admin/directory/v1/users", new JSONObject("{primaryEmail:'ann@example.org',name:{fullName:'Ann Lee'}}"));
		TestRows.sql("INSERT INTO SystemParams (PARAM_NAME, PARAM_VALUE) VALUES ('RESET_DEFAULT_AD_BACKUP_SCHEDULES', 'true'), ('PAUSE_AD_BACKUP_FOR_DISABLED_DOMAINS', 'true'), ('ES_DYNAMIC_SETTINGS_UPDATED', 'false');"
				+ "INSERT INTO RMPDomainConfiguration (DOMAIN_NAME, ADMIN_STATUS, IS_BACKUP_CONFIGURED) VALUES ('off.local', 0, TRUE); INSERT INTO RMPADBackupSettings (DOMAIN_ID, INTERVAL_MINUTES) VALUES (1, 60);"
				+ "CREATE TABLE RMPObjCurrentInfo_1 (OBJECT_GUID TEXT, OBJECT_NAME TEXT, DISTINGUISHED_NAME TEXT, BACKUP_ID BIGINT, CHANGE_MASK INTEGER);"
				+ "INSERT INTO AzureTenantConfiguration (TENANT_NAME, IS_BACKUP_CONFIGURED) VALUES ('contoso', TRUE); CREATE TABLE AzureObjCurrentData_1 (ID TEXT, CHANGE_MASK INTEGER);"
				+ "INSERT INTO ADMPTenantDetails (TENANT_NAME) VALUES ('fabrikam'); INSERT INTO GoogleAppsAuthConfig (USER_ID, SERVICE_ACCOUNT_EMAIL, SERVICE_ACC_PKCS12_FILE_NAME) VALUES ('admin@example.org', 'svc@example.org', 'key.p12');"
				+ "INSERT INTO AAALogin (NAME, USER_ID) VALUES ('tech', 50); INSERT INTO ADMPActionDetails VALUES (7, 'admp.tab.rmp'); INSERT INTO ADMPRolePermissions VALUES (3, 7);"
				+ "INSERT INTO ADMPUsersRoleMapping SELECT LOGIN_ID, 3, 3 FROM AAALogin WHERE NAME = 'tech'");
		TestRows.sql("INSERT INTO RMPGSuiteAccountConfiguration (USER_ID, TYPE, API_URL) VALUES ('admin@example.org', 0, ?)", google.baseUrl());
		Server webapp = ADTestDomain.webapp();
		try
		{
			// Flags reset, the disabled domain paused, change masks dropped, the node renamed, the host's tenant, Google account (its users read) and technician's tabs
			String expected = "0,true|1440,true|0|" + InetAddress.getLocalHost().getHostName() + "|1|1,/Google Apps/key.p12|Ann Lee|4";
			assertEquals(expected, StarterTest.await(expected, "SELECT (SELECT COUNT(*) FROM SystemParams WHERE PARAM_NAME LIKE '%AD_BACKUP%') || ',' || (SELECT PARAM_VALUE FROM SystemParams WHERE PARAM_NAME = 'ES_DYNAMIC_SETTINGS_UPDATED')"
					+ " || '|' || (SELECT INTERVAL_MINUTES || ',' || IS_PAUSED FROM RMPADBackupSettings) || '|' || (SELECT COUNT(*) FROM information_schema.columns WHERE column_name = 'change_mask')"
					+ " || '|' || (SELECT string_agg(NODE_NAME, ',') FROM RMPESNodeDetails) || '|' || (SELECT COUNT(*) FROM AzureTenantConfiguration WHERE TENANT_NAME = 'fabrikam')"
					+ " || '|' || (SELECT ADMP_ID || ',' || substring(CREDENTIALS_FILE_LOCATION from '/Google Apps/.*') FROM RMPGSuiteAccountConfiguration) || '|' || (SELECT string_agg(DISPLAY_NAME, ',') FROM RMPGSuiteUsers)"
					+ " || '|' || (SELECT COUNT(*) FROM RMPUserDashboardTabs WHERE USER_ID = 50)"));
			assertTrue(Files.readString(storageConfig).contains("<default_storage"));
		}
		finally
		{
			webapp.stop();
			google.stop();
			node.close();
		}
	}
}
