package com.calvodex.rmp.dashboard.dataproviders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ADTestDomain;
import com.calvodex.rmp.TestRows;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.standin.DirectoryStandIn;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TileChartDataProviderTest
{
	static final int AD = 9101, AZURE = 9102, EXCHANGE = 9103, GSUITE = 9104;
	static final String[] CONTAINERS = { "rmp.dashboard.objects_tracked", "rmp.dashboard.users", "rmp.dashboard.enabled_users", "rmp.dashboard.other_objects",
			"rmp.common.text.total_mailboxes", "rmp.dashboard.licensed_mailboxes", "rmp.dashboard.mailboxes_not_backed_up", "rmp.dashboard.total_backup_size",
			"rmp.dashboard.gsuite.Total_Users", "rmp.dashboard.gsuite.licensed_users", "rmp.dashboard.gsuite.users_not_backed_up" };
	static TestRows rows = new TestRows();
	static ADTestDomain domain;
	static long tenant, gDomain;

	@BeforeAll
	static void insertRows() throws Exception
	{
		domain = new ADTestDomain("tiles-test.local");
		String[] tabs = { "rmp.dashboard.active_directory", "rmp.dashboard.azure_ad", "rmp.dashboard.exchange", "rmp.dashboard.gsuite" };
		for (int i = 0; i < tabs.length; i++)
		{
			rows.add("LayoutTab", "TAB_ID", AD + i, "LAYOUT_ID", 9100L, "TAB_NAME", tabs[i]);
		}
		for (int i = 0; i < CONTAINERS.length; i++)
		{
			rows.add("LayoutContainer", "CONTAINER_ID", 9100L + i, "TAB_ID", AD, "CONTAINER_NAME", CONTAINERS[i]);
		}
		rows.add("RMPDomainConfiguration", "DOMAIN_NAME", "noflag.local", "IS_BACKUP_CONFIGURED", null);

		tenant = rows.id("AzureTenantConfiguration", "TENANT_ID", "TENANT_NAME", "Contoso-Test.onmicrosoft.com", "IS_BACKUP_CONFIGURED", true);
		rows.add("AzureTenantConfiguration", "TENANT_NAME", "idle-test.onmicrosoft.com", "IS_BACKUP_CONFIGURED", false);
		TestRows.sql("CREATE TABLE AzureObjCurrentData_" + tenant + " (OBJECT_ID BIGSERIAL PRIMARY KEY, OBJECT_GUID VARCHAR(64), OBJECT_TYPE INTEGER, OBJECT_NAME VARCHAR(255), CHANGE_TYPE INTEGER, CHANGE_DATA TEXT, BACKUP_ID BIGINT, IS_ENABLED BOOLEAN, DELETED_TIME VARCHAR(64))");
		// users: 2 enabled, 1 disabled, 1 deleted; 2 groups; 1 device
		int[][] objects = { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 0, 1 }, { 1, 1, 3 }, { 2, 0, 0 }, { 2, 0, 2 }, { 3, 0, 1 } };
		for (int[] object : objects)
		{
			TestRows.sql("INSERT INTO AzureObjCurrentData_" + tenant + " (OBJECT_TYPE, IS_ENABLED, CHANGE_TYPE, DELETED_TIME) VALUES (?, ?, ?, ?)", object[0], object[1] == 1, object[2], "-");
		}
		long organization = rows.id("ExchangeOrganizations", "ORGANIZATION_ID", "ORGANIZATION_NAME", "contoso-test.onmicrosoft.com");
		// a mailbox never backed up has no size
		mailbox("TENANT_ID", tenant, false, false, null);
		mailbox("TENANT_ID", tenant, true, true, 262144L);
		mailbox("TENANT_ID", tenant, true, true, 262144L);
		mailbox("ORGANIZATION_ID", organization, true, true, 1048576L);
		mailbox("ORGANIZATION_ID", organization, false, false, 0L);

		gDomain = rows.id("RMPGSuiteAccountConfiguration", "ACCOUNT_ID", "USER_ID", "gw-test.com", "TYPE", 1);
		long schedule = rows.id("RMPGSuiteBackupSchedule", "BACKUP_ID", "ACCOUNT_ID", gDomain, "BACKUP_SCHEDULE_NAME", "Daily");
		rows.add("RMPGSuiteBackupOperation", "BACKUP_ID", schedule, "BACKUP_STATUS", 1, "MAIL_ITEMS_SIZE", 1024L, "CONTACT_ITEMS_SIZE", 512L, "CALENDAR_ITEMS_SIZE", 256L, "DRIVE_ITEMS_SIZE", 256L);
		for (int i = 0; i < 3; i++)
		{
			long user = rows.id("RMPGSuiteUsers", "USER_UNIQUE_ID", "ACCOUNT_ID", gDomain, "TYPE", 0, "DISPLAY_NAME", "u" + i);
			if (i > 0)
			{
				rows.add("RMPGSuiteBackupObjects", "USER_UNIQUE_ID", user, "BACKUP_ID", schedule);
			}
		}
	}

	static void mailbox(String owner, long ownerId, boolean licensed, boolean backedUp, Long size) throws Exception
	{
		rows.add("ExchangeMailboxes", owner, ownerId, "IS_LICENSED", licensed, "IS_BACKED_UP", backedUp, "BACKUP_SIZE", size);
	}

	@AfterAll
	static void deleteRows() throws Exception
	{
		TestRows.sql("DROP TABLE AzureObjCurrentData_" + tenant);
		rows.deleteAll();
		domain.close();
	}

	static JSONObject tile(int tab, String container, String domainName)
	{
		JSONObject params = new JSONObject().put("LAYOUT_ID", 9100).put("tabId", tab).put("containerId", 9100 + java.util.Arrays.asList(CONTAINERS).indexOf(container));
		if (domainName != null)
		{
			params.put("domainName", domainName);
		}
		JSONObject model = new TileChartDataProvider().getDataModel(null, params);
		assertEquals("dashboard/tile-chart", model.getString("NAME"));
		return model.getJSONObject("DATA");
	}

	static Object value(int tab, String container, String domainName)
	{
		return tile(tab, container, domainName).getJSONObject("object").get("value");
	}

	static String noData(JSONObject data)
	{
		return data.getJSONObject("noDataErrorInfo").getString("message");
	}

	static void backup(boolean isFull) throws Exception
	{
		BackupInitiator.doBackup(domain.domainId, "admin", isFull);
		domain.waitForBackup();
	}

	/** The four tiles: objects tracked, users, enabled users, other objects. */
	static List<Object> activeDirectory()
	{
		JSONObject others = tile(AD, CONTAINERS[3], "TILES-test.local");
		JSONArray details = others.getJSONObject("otherObjects").getJSONArray("details");
		assertEquals(7, details.length());
		for (int i = 0; i < details.length(); i++)
		{
			assertFalse(details.getJSONObject(i).getString("name").equalsIgnoreCase("user"));
		}
		return List.of(value(AD, CONTAINERS[0], "tiles-test.local"), value(AD, CONTAINERS[1], "tiles-test.local"), value(AD, CONTAINERS[2], "tiles-test.local"), others.getJSONObject("object").get("value"));
	}

	@Test
	void activeDirectoryBeforeAndAfterItsBackups() throws Exception
	{
		// no counts before the first backup; the enabled users over LDAP: Administrator, alice, bob, erin and ivan
		assertEquals(List.of(0L, 0L, 5L, 0), activeDirectory());
		// backup not configured: the counts of the first backup as initial counts
		backup(true);
		assertEquals(List.of(22L, 9L, 5L, 13), activeDirectory());
		// configured and backed up: the tracked counts, which an incremental backup moves on
		TestRows.sql("UPDATE RMPDomainConfiguration SET IS_BACKUP_CONFIGURED = ? WHERE DOMAIN_ID = ?", true, domain.domainId);
		domain.directory.add("dn: CN=Nina New,OU=Sales," + DirectoryStandIn.BASE_DN, "objectClass: user", "objectGUID:: 3q2+7wAAAAAAAAAAAAAAAQ==", "cn: Nina New", "sAMAccountType: 805306368", "userAccountControl: 512");
		backup(false);
		assertEquals(List.of(23L, 10L, 6L, 13), activeDirectory());
	}

	@Test
	void azureConfiguredAndNot()
	{
		String name = "contoso-test.onmicrosoft.com";
		assertEquals(6, value(AZURE, CONTAINERS[0], name));
		assertEquals(3, value(AZURE, CONTAINERS[1], name));
		assertEquals(2, value(AZURE, CONTAINERS[2], name));
		JSONObject others = tile(AZURE, CONTAINERS[3], name);
		assertEquals(3L, others.getJSONObject("object").getLong("value"));
		JSONArray details = others.getJSONObject("otherObjects").getJSONArray("details");
		assertEquals("GROUP", details.getJSONObject(0).getString("name"));
		assertEquals(2L, details.getJSONObject(0).getLong("value"));
		assertEquals("DEVICE", details.getJSONObject(1).getString("name"));

		JSONObject idle = tile(AZURE, CONTAINERS[1], "idle-test.onmicrosoft.com");
		assertEquals("rmp.dashboard.no_data_available", noData(idle));
		assertTrue(idle.getJSONObject("object").isEmpty());
		assertEquals(30, idle.getInt("refreshInterval"));
	}

	@Test
	void exchangeSumsTenantsAndOrganizations()
	{
		String name = "CONTOSO-test.onmicrosoft.com";
		assertEquals(5, value(EXCHANGE, CONTAINERS[4], name));
		assertEquals(3, value(EXCHANGE, CONTAINERS[5], name));
		assertEquals(2, value(EXCHANGE, CONTAINERS[6], name));
		assertEquals("1.5 MB", value(EXCHANGE, CONTAINERS[7], name));
	}

	@Test
	void googleWorkspaceKnownAndUnknown()
	{
		assertEquals("2 KB", value(GSUITE, CONTAINERS[7], "gw-test.com"));
		assertEquals(3, value(GSUITE, CONTAINERS[8], "gw-test.com"));
		assertEquals(2, value(GSUITE, CONTAINERS[9], "gw-test.com"));
		assertEquals(1, value(GSUITE, CONTAINERS[10], "gw-test.com"));
		assertEquals("rmp.dashboard.no_data_available", noData(tile(GSUITE, CONTAINERS[8], "missing-test.com")));
	}

	@Test
	void noDomainAndInternalError()
	{
		JSONObject none = tile(AD, CONTAINERS[0], "");
		assertEquals("rmp.dashboard.no_data_available", noData(none));
		assertFalse(none.has("object"));
		assertEquals(30, none.getInt("refreshInterval"));
		// a domain without IS_BACKUP_CONFIGURED, an unknown domain and an unknown tenant fall into the error tile
		for (JSONObject error : new JSONObject[] { tile(AD, CONTAINERS[1], "noflag.local"), tile(AD, CONTAINERS[1], "unknown.local"), tile(AZURE, CONTAINERS[1], "unknown.onmicrosoft.com") })
		{
			assertEquals("No data available [INT. ERROR]", noData(error));
			assertFalse(error.has("refreshInterval"));
		}
	}
}
