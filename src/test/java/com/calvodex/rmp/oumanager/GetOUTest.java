/*
 * Checks the /GetOU endpoint, which returns OU tree nodes as JSON for a domain whose OU rows were
 * filled by one backup run before any test. getOU posts a guid and appends the options text as raw
 * JSON, so each options string must be empty or start with a comma. names and child read the text,
 * li_attr and children fields that the assertions compare. Every test shares the one domain, so
 * tests that change RMPOUInfo or RMPCommonOperationInfo rows set them back afterwards.
 */
package com.calvodex.rmp.oumanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ADTestDomain;
import com.calvodex.rmp.TestRows;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.constants.RMPCommonFlags;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GetOUTest
{
	/**
	 * Created once in backUp and closed in stop.
	 */
	static ADTestDomain domain;

	/** The OU tree is the one a backup of the stand-in's domain stored. */
	@BeforeAll
	static void backUp() throws Exception
	{
		domain = new ADTestDomain("tree.local");
		domain.startWebapp();
		// waitForBackup must return before any test runs, because GetOU reads the OU rows this
		// backup stores.
		BackupInitiator.doBackup(domain.domainId, "admin", true);
		domain.waitForBackup();
	}

	@AfterAll
	static void stop() throws Exception
	{
		domain.close();
	}

	static JSONArray getOU(String guid, String options) throws Exception
	{
		// options is appended verbatim after the domainId value, so ",\"isExcldSystmOu\":true"
		// gives {"guid":"-1","domainId":N,"isExcldSystmOu":true}.
		return new JSONArray(domain.post("/GetOU", "{\"guid\":\"" + guid + "\",\"domainId\":" + domain.domainId + options + "}"));
	}

	static String guid(String name) throws Exception
	{
		// Resolves an OU's GUID from the backed-up rows of this domain, so a test can ask GetOU
		// for that OU's children.
		return (String) ADTestDomain.value("SELECT OBJECT_GUID FROM RMPOUInfo WHERE DOMAIN_ID = ? AND OBJECT_NAME = ?", domain.domainId, name);
	}

	static List<String> names(JSONArray nodes)
	{
		List<String> names = new ArrayList<>();
		for (int i = 0; i < nodes.length(); i++)
		{
			// A deleted node gets the suffix " (deleted)", so one list comparison checks both the
			// order of names and which nodes are deleted.
			names.add(nodes.getJSONObject(i).getString("text") + (nodes.getJSONObject(i).getJSONObject("li_attr").getBoolean("deleted") ? " (deleted)" : ""));
		}
		return names;
	}

	static JSONObject child(JSONArray nodes, String name)
	{
		for (int i = 0; i < nodes.length(); i++)
		{
			if (nodes.getJSONObject(i).getString("text").equals(name))
			{
				return nodes.getJSONObject(i);
			}
		}
		// Gives null when no node has that text, so a caller then fails with a
		// NullPointerException rather than a failed assertion.
		return null;
	}

	@Test
	void rootWithItsChildren() throws Exception
	{
		// The guid "-1" asks for the domain root: a single node whose children are the top-level
		// OUs.
		JSONArray tree = getOU("-1", "");
		assertEquals(1, tree.length());
		JSONObject root = tree.getJSONObject(0);
		assertEquals("tree.local", root.getString("text"));
		assertEquals("DC=sample,DC=local", root.getJSONObject("li_attr").getString("dn"));
		JSONArray children = root.getJSONArray("children");
		assertEquals(List.of("Computers", "Domain Controllers", "Engineering", "Sales", "System", "Users"), names(children));
		// children is true for a node with children not yet sent (Engineering has OUs below it)
		// and false for a leaf, not an array.
		assertEquals(true, child(children, "Engineering").get("children"));
		assertEquals(false, child(children, "Sales").get("children"));
		// With isExcldSystmOu the System container is dropped and the other nodes keep their
		// order.
		assertEquals(List.of("Computers", "Domain Controllers", "Engineering", "Sales", "Users"), names(getOU("-1", ",\"isExcldSystmOu\":true").getJSONObject(0).getJSONArray("children")));
	}

	@Test
	void childrenOfAnOUWithOrWithoutDeleted() throws Exception
	{
		// Deleted OUs are returned by default and flagged in li_attr; retriveDeleted false leaves
		// them out.
		assertEquals(List.of("Interns", "Old Projects (deleted)"), names(getOU(guid("Engineering"), "")));
		assertEquals(List.of("Interns"), names(getOU(guid("Engineering"), ",\"retriveDeleted\":false")));
	}

	@Test
	void backupSettingsOpenNodesWhoseDescendantsDiffer() throws Exception
	{
		String settings = ",\"isBackupSettingsCall\":true";
		// While every OU is marked for backup, Engineering is still sent with children true.
		assertEquals(true, child(getOU("-1", settings).getJSONObject(0).getJSONArray("children"), "Engineering").get("children"));
		// Excluding one descendant makes Engineering differ from its subtree, so the settings call
		// opens Engineering and sends Interns unchecked.
		TestRows.sql("UPDATE RMPOUInfo SET TO_BACKUP = ? WHERE DOMAIN_ID = ? AND OBJECT_NAME = ?", false, domain.domainId, "Interns");
		try
		{
			JSONObject engineering = child(getOU("-1", settings).getJSONObject(0).getJSONArray("children"), "Engineering");
			assertEquals(true, engineering.getJSONObject("state").getBoolean("opened"));
			JSONObject interns = child(engineering.getJSONArray("children"), "Interns");
			assertEquals(false, interns.getJSONObject("state").getBoolean("checked"));
		}
		finally
		{
			// Resets TO_BACKUP for every OU of the domain, not only Interns, and runs in finally
			// so a failed assertion leaves no excluded OU behind.
			TestRows.sql("UPDATE RMPOUInfo SET TO_BACKUP = ? WHERE DOMAIN_ID = ?", true, domain.domainId);
		}
	}

	@Test
	void isInitialAnswersOnlyOnceTheOUSyncCompleted() throws Exception
	{
		String initial = "{\"guid\":\"-1\",\"domainId\":" + domain.domainId + ",\"isInitial\":true}";
		// While the initial OU sync is started, an isInitial call answers an empty body; once it
		// is completed, it answers {}.
		TestRows.sql("INSERT INTO RMPCommonOperationInfo (DOMAIN_ID, OPERATION_TYPE, OPERATION_STATUS) VALUES (?, ?, ?)", domain.domainId, RMPCommonFlags.InitialOUSync.value, RMPCommonFlags.OperationStarted.value);
		assertEquals("", domain.post("/GetOU", initial));
		TestRows.sql("UPDATE RMPCommonOperationInfo SET OPERATION_STATUS = ? WHERE DOMAIN_ID = ?", RMPCommonFlags.OperationCompleted.value, domain.domainId);
		assertEquals("{}", domain.post("/GetOU", initial));
		// Removes the operation row so no sync state stays behind for the domain.
		TestRows.sql("DELETE FROM RMPCommonOperationInfo WHERE DOMAIN_ID = ?", domain.domainId);
	}
}
