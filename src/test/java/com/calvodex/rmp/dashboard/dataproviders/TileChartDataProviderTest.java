/*
 * Builds dashboard tiles through TileChartDataProvider for four sources: Active Directory, Azure,
 * Exchange and Google Workspace. It checks the counts and sizes each tile shows against data set
 * up once for the class. The tab picks the source: containers 11 to 14 read the test AD domain, 21
 * to 24 an Azure tenant's own object table, 31 to 34 mailboxes, and 41 to 44 Google Workspace
 * backups. Only the AD tiles depend on real backups run against a directory; the others read rows
 * inserted in insertRows and removed in deleteRows. Names are looked up with mixed case, and
 * missing or broken configuration must end in a no-data or internal-error tile.
 */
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
	static TestRows rows = new TestRows();
	static ADTestDomain domain;
	static long tenant, gDomain;

	@BeforeAll
	static void insertRows() throws Exception
	{
		domain = new ADTestDomain("tiles-test.local");
		// IS_BACKUP_CONFIGURED stays null for this domain, and the last test expects that to end
		// in the internal-error tile.
		rows.add("RMPDomainConfiguration", "DOMAIN_NAME", "noflag.local", "IS_BACKUP_CONFIGURED", null);

		tenant = rows.id("AzureTenantConfiguration", "TENANT_ID", "TENANT_NAME", "Contoso-Test.onmicrosoft.com", "IS_BACKUP_CONFIGURED", true);
		rows.add("AzureTenantConfiguration", "TENANT_NAME", "idle-test.onmicrosoft.com", "IS_BACKUP_CONFIGURED", false);
		// The tenant's objects live in a table named after its id, with the layout of
		// AzureObjCurrentData. deleteRows drops it before the rows go.
		TestRows.sql("CREATE TABLE AzureObjCurrentData_" + tenant + " (LIKE AzureObjCurrentData INCLUDING ALL)");
		// users: 2 enabled, 1 disabled, 1 deleted; 2 groups; 1 device
		int[][] objects = { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 0, 1 }, { 1, 1, 3 }, { 2, 0, 0 }, { 2, 0, 2 }, { 3, 0, 1 } };
		for (int i = 0; i < objects.length; i++)
		{
			TestRows.sql("INSERT INTO AzureObjCurrentData_" + tenant + " (OBJECT_ID, OBJECT_TYPE, IS_ENABLED, CHANGE_TYPE, DELETED_TIME) VALUES (?, ?, ?, ?, ?)", i, objects[i][0], objects[i][1] == 1, objects[i][2], "-");
		}
		long organization = rows.id("ExchangeOrganizations", "ORGANIZATION_ID", "ORGANIZATION_NAME", "contoso-test.onmicrosoft.com");
		// a mailbox never backed up has no size
		mailbox("TENANT_ID", tenant, false, false, null);
		mailbox("TENANT_ID", tenant, true, true, 262144L);
		mailbox("TENANT_ID", tenant, true, true, 262144L);
		// Mailboxes belong either to the tenant or to the organization. One name reaches both,
		// because the organization name matches the tenant name apart from case.
		mailbox("ORGANIZATION_ID", organization, true, true, 1048576L);
		mailbox("ORGANIZATION_ID", organization, false, false, 0L);

		gDomain = rows.id("RMPGSuiteAccountConfiguration", "ACCOUNT_ID", "USER_ID", "gw-test.com", "TYPE", 1);
		long schedule = rows.id("RMPGSuiteBackupSchedule", "BACKUP_ID", "ACCOUNT_ID", gDomain, "BACKUP_SCHEDULE_NAME", "Daily");
		// The one operation's item sizes add up to 1024 + 512 + 256 + 256 = 2048 bytes, which the
		// tile shows as "2 KB".
		rows.add("RMPGSuiteBackupOperation", "BACKUP_ID", schedule, "BACKUP_STATUS", 1, "MAIL_ITEMS_SIZE", 1024L, "CONTACT_ITEMS_SIZE", 512L, "CALENDAR_ITEMS_SIZE", 256L, "DRIVE_ITEMS_SIZE", 256L);
		for (int i = 0; i < 3; i++)
		{
			long user = rows.id("RMPGSuiteUsers", "USER_UNIQUE_ID", "ACCOUNT_ID", gDomain, "TYPE", 0, "DISPLAY_NAME", "u" + i);
			// Three users are stored, but only the second and third get backup objects.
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

	/** A container of the schema's layout 1: tab t holds 10t+1 to 10t+4. */
	static JSONObject tile(int container, String domainName)
	{
		// The tab is container / 10, so container 34 asks for tab 3.
		JSONObject model = new TileChartDataProvider().getDataModel(null, new JSONObject().put("LAYOUT_ID", 1).put("tabId", container / 10).put("containerId", container).put("domainName", domainName));
		assertEquals("dashboard/tile-chart", model.getString("NAME"));
		return model.getJSONObject("DATA");
	}

	static Object value(int container, String domainName)
	{
		return tile(container, domainName).getJSONObject("object").get("value");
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
		// The upper-case name checks that the domain is found regardless of case.
		JSONObject others = tile(14, "TILES-test.local");
		JSONArray details = others.getJSONObject("otherObjects").getJSONArray("details");
		assertEquals(7, details.length());
		for (int i = 0; i < details.length(); i++)
		{
			// Users have tiles of their own, so the other-objects breakdown must not list them.
			assertFalse(details.getJSONObject(i).getString("name").equalsIgnoreCase("user"));
		}
		// The lists are compared with equals, so the three counts must come back as Long and the
		// other-objects value as Integer.
		return List.of(value(11, "tiles-test.local"), value(12, "tiles-test.local"), value(13, "tiles-test.local"), others.getJSONObject("object").get("value"));
	}

	@Test
	void activeDirectoryBeforeAndAfterItsBackups() throws Exception
	{
		// no counts before the first backup; the enabled users over LDAP: Administrator, alice, bob, erin and ivan
		assertEquals(List.of(0L, 0L, 5L, 0), activeDirectory());
		// backup not configured: the counts of the first backup as initial counts
		backup(true);
		// 13 is the 22 objects less the 9 users.
		assertEquals(List.of(22L, 9L, 5L, 13), activeDirectory());
		// configured and backed up: the tracked counts, which an incremental backup moves on
		TestRows.sql("UPDATE RMPDomainConfiguration SET IS_BACKUP_CONFIGURED = ? WHERE DOMAIN_ID = ?", true, domain.domainId);
		domain.directory.add("dn: CN=Nina New,OU=Sales," + DirectoryStandIn.BASE_DN, "objectClass: user", "objectGUID:: 3q2+7wAAAAAAAAAAAAAAAQ==", "cn: Nina New", "sAMAccountType: 805306368", "userAccountControl: 512");
		backup(false);
		// The new enabled user adds one to the total, to the users and to the enabled users, so
		// the other objects stay at 13.
		assertEquals(List.of(23L, 10L, 6L, 13), activeDirectory());
	}

	@Test
	void azureConfiguredAndNot()
	{
		String name = "contoso-test.onmicrosoft.com";
		// 6 is the 7 stored objects less the deleted user. Three users remain, and two of them are
		// enabled.
		assertEquals(6, value(21, name));
		assertEquals(3, value(22, name));
		assertEquals(2, value(23, name));
		JSONObject others = tile(24, name);
		// The other objects are the two groups plus the device, with the groups listed first.
		assertEquals(3L, others.getJSONObject("object").getLong("value"));
		JSONArray details = others.getJSONObject("otherObjects").getJSONArray("details");
		assertEquals("GROUP", details.getJSONObject(0).getString("name"));
		assertEquals(2L, details.getJSONObject(0).getLong("value"));
		assertEquals("DEVICE", details.getJSONObject(1).getString("name"));

		// A tenant without backup configured gets the no-data tile, with an empty object and a
		// refresh interval of 30.
		JSONObject idle = tile(22, "idle-test.onmicrosoft.com");
		assertEquals("rmp.dashboard.no_data_available", noData(idle));
		assertTrue(idle.getJSONObject("object").isEmpty());
		assertEquals(30, idle.getInt("refreshInterval"));
	}

	@Test
	void exchangeSumsTenantsAndOrganizations()
	{
		String name = "CONTOSO-test.onmicrosoft.com";
		// Five mailboxes count across tenant and organization. Their size is 262144 + 262144 +
		// 1048576 = 1572864 bytes, or 1.5 × 1048576, shown as "1.5 MB"; the null and 0 sizes add
		// nothing.
		assertEquals(5, value(31, name));
		assertEquals(3, value(32, name));
		assertEquals(2, value(33, name));
		assertEquals("1.5 MB", value(34, name));
	}

	@Test
	void googleWorkspaceKnownAndUnknown()
	{
		assertEquals("2 KB", value(41, "gw-test.com"));
		assertEquals(3, value(42, "gw-test.com"));
		assertEquals(2, value(43, "gw-test.com"));
		assertEquals(1, value(44, "gw-test.com"));
		// An account name with no configuration row gives the no-data message instead of numbers.
		assertEquals("rmp.dashboard.no_data_available", noData(tile(42, "missing-test.com")));
	}

	@Test
	void noDomainAndInternalError()
	{
		// An empty name gives the plain no-data tile, with no object at all.
		JSONObject none = tile(11, "");
		assertEquals("rmp.dashboard.no_data_available", noData(none));
		assertFalse(none.has("object"));
		assertEquals(30, none.getInt("refreshInterval"));
		// a domain without IS_BACKUP_CONFIGURED, an unknown domain and an unknown tenant fall into the error tile
		for (JSONObject error : new JSONObject[] { tile(12, "noflag.local"), tile(12, "unknown.local"), tile(22, "unknown.onmicrosoft.com") })
		{
			// Unlike the plain no-data tile, these error tiles carry no refreshInterval.
			assertEquals("No data available [INT. ERROR]", noData(error));
			assertFalse(error.has("refreshInterval"));
		}
	}
}
