/*
 * Exercises the /restoreAudit routes that store, list, reject and run revert requests for audited
 * changes, against one directory domain backed up once before the tests. start skips the whole
 * class unless the product runs integrated with the audit product, then gives admin tab and domain
 * delegation rows; stop deletes those and the domain's request, revert and activity rows. save
 * posts objects built by row, which fills the event id, type and the object's GUID from the
 * backed-up current-info table, and returns the new REQUEST_ID. Requests pile up across tests, so
 * assertions find a request by its id or take the newest.
 */
package com.calvodex.rmp.reportrestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.rmp.ADTestDomain;
import com.calvodex.rmp.TestRows;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.util.GeneralUtil;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs in the surefire execution of the audit-product mode (server.home src/test/adap). */
class ReportRestoreClientTest
{
	/**
	 * Suffix of every DN here, e.g. a Sales user is CN=<name>,OU=Sales followed by BASE.
	 */
	static final String BASE = ",DC=sample,DC=local";
	static ADTestDomain domain;
	/**
	 * Technician id of admin, read once the webapp has started, used to add and remove its
	 * delegation rows.
	 */
	static long loginId;

	@BeforeAll
	static void start() throws Exception
	{
		// A false assumption aborts start and skips the class while domain is still null, which
		// stop checks.
		assumeTrue(GeneralUtil.isRMPIntegratedToADAP());
		domain = new ADTestDomain("audit.local");
		// A revert left running when the program stopped: the start (Starter, this mode) marks it interrupted
		TestRows.sql("INSERT INTO AuditRevertOperationInfo (DOMAIN_ID, INITIATOR, STATUS) VALUES (?, ?, ?)", domain.domainId, "before the start", OperationStatus.Processing.ordinal());
		// The webapp starts only after that row exists, so its start-up finds a revert still in
		// Processing.
		domain.startWebapp();
		loginId = (Long) ADTestDomain.value("SELECT LOGIN_ID FROM AAALogin WHERE NAME = ?", "admin");
		// Tab and OU-based delegation rows give admin the rmp tab and the audit.local domain,
		// which the request filter checks.
		TestRows.sql("INSERT INTO ADAPTechTabDelegation VALUES (?, ?)", loginId, "rmp");
		TestRows.sql("INSERT INTO ADAPTechOUBasedDelegation VALUES (?, ?, ?)", loginId, "audit.local", "x");
		// The backup fills RMPObjCurrentInfo_<domainId>, from which guid reads object GUIDs.
		BackupInitiator.doBackup(domain.domainId, "admin", true);
		domain.waitForBackup();
	}

	@AfterAll
	static void stop() throws Exception
	{
		// domain is null when the assumption in start skipped the class.
		if (domain != null)
		{
			// Object rows go first, since they are found through the REQUEST_ID of the requests
			// deleted next.
			TestRows.sql("DELETE FROM AuditRestoreObjects WHERE REQUEST_ID IN (SELECT REQUEST_ID FROM AuditRestoreRequest WHERE DOMAIN_ID = ?)", domain.domainId);
			TestRows.sql("DELETE FROM AuditRestoreRequest WHERE DOMAIN_ID = ?", domain.domainId);
			TestRows.sql("DELETE FROM AuditRevertOperationInfo WHERE DOMAIN_ID = ?", domain.domainId);
			TestRows.sql("DELETE FROM RMPHDTActivityDetails WHERE ACTIVITY_OBJECT = ?", "audit.local");
			TestRows.sql("DELETE FROM ADAPTechTabDelegation WHERE LOGIN_ID = ?", loginId);
			TestRows.sql("DELETE FROM ADAPTechOUBasedDelegation WHERE USER_ID = ?", loginId);
			domain.close();
		}
	}

	static String call(String route, Object req) throws Exception
	{
		// req may be a JSONObject or a relaxed JSON string such as {domain:'audit.local'}; only
		// its toString is sent.
		return domain.post("/restoreAudit/" + route, req.toString());
	}

	static String guid(String name) throws Exception
	{
		// The table name carries the domain id, e.g. RMPObjCurrentInfo_3 for domain 3.
		return (String) ADTestDomain.value("SELECT OBJECT_GUID FROM RMPObjCurrentInfo_" + domain.domainId + " WHERE OBJECT_NAME = ?", name);
	}

	static long save(JSONObject... objects) throws Exception
	{
		// requestName carries the object count, so four objects give "revert 4", the name the
		// initiation test uses to find its activity row.
		JSONObject req = new JSONObject().put("domainName", "audit.local").put("requestName", "revert " + objects.length).put("objects", new JSONArray(objects));
		return new JSONObject(call("save", req)).getLong("REQUEST_ID");
	}

	static JSONObject row(int eventId, String type, String name, String key, String value) throws Exception
	{
		// key and value are one event-specific field such as OLD_VALUE or MEMBER; passing
		// OBJECT_GUID as key overwrites the GUID looked up by name.
		return new JSONObject().put("EVENT_ID", eventId).put("OBJECT_TYPE", type).put("OBJECT_GUID", guid(name)).put(key, value);
	}

	@Test
	void startMarksTheRevertLeftRunningInterrupted() throws Exception
	{
		// The row-to-text cast renders the pair as (status,message), so one string comparison
		// checks both values the start wrote.
		assertEquals("(" + OperationStatus.Interrupted.ordinal() + ",rmp.dashboard.interrupted)", ADTestDomain.value("SELECT (STATUS, STATUS_MSG)::text FROM AuditRevertOperationInfo WHERE INITIATOR = ?", "before the start"));
	}

	@Test
	void requestIsListedWithItsObjectsAndRejectedOnce() throws Exception
	{
		long requestId = save(row(5136, "User", "Erin Evans", "OLD_VALUE", "x"));
		// A save without objects stores no request: the one above stays the newest.
		call("save", "{domainName:'audit.local',requestName:'none'}");
		// The request just saved is expected at index 0, which holds only if the newest request is
		// listed first.
		JSONObject listed = new JSONObject(call("getoperationInfo", "{domain:'audit.local'}")).getJSONArray("requests").getJSONObject(0);
		assertEquals(requestId, listed.getLong("REQUEST_ID"));
		assertEquals("Pending", listed.getString("STATUS"));
		assertEquals("admin", listed.getString("LOGIN_NAME"));
		JSONObject object = new JSONObject(call("getObjectDetails", new JSONObject().put("REQUEST_ID", requestId))).getJSONArray("objects").getJSONObject(0);
		assertEquals(guid("Erin Evans"), object.getString("OBJECT_GUID"));
		JSONObject req = new JSONObject().put("REQUEST_ID", requestId).put("DOMAIN_NAME", "audit.local");
		// The first reject succeeds and stores Rejected, which the last assertion reads back.
		assertEquals(true, new JSONObject(call("rejectRequest", req)).getBoolean("isSuccess"));
		// Only a pending request is rejected or initiated.
		assertEquals(false, new JSONObject(call("rejectRequest", req)).getBoolean("isSuccess"));
		// Initiating a request that is no longer pending answers an empty body rather than JSON.
		assertEquals("", call("initiateRestore", req));
		assertEquals("Rejected", ADTestDomain.value("SELECT STATUS FROM AuditRestoreRequest WHERE REQUEST_ID = ?", requestId));
	}

	@Test
	void initiatedRequestRevertsEachChangeOnTheController() throws Exception
	{
		String bob = "CN=Bob Brown,OU=Sales" + BASE, bobGuid = guid("Bob Brown"), carol = "CN=Carol Clark,OU=Sales" + BASE;
		String alice = "CN=Alice Adams,OU=Sales" + BASE, team = "CN=Sales Team,OU=Sales" + BASE;
		// Puts Bob in the form of a deleted directory entry: renamed to CN=<name>\0ADEL:<guid>
		// under Deleted Objects, then flagged isDeleted.
		domain.directory.modifyDN(bob, "CN=Bob Brown\\0ADEL:" + bobGuid, true, "CN=Deleted Objects" + BASE);
		domain.directory.modify("CN=Bob Brown\\0ADEL:" + bobGuid + ",CN=Deleted Objects" + BASE, new Modification(ModificationType.ADD, "isDeleted", "TRUE"));
		// Changes Alice's mail and removes Carol from the group, so each object saved below has a
		// change to revert.
		domain.directory.modify(alice, new Modification(ModificationType.REPLACE, "mail", "changed@sample.local"));
		domain.directory.modify(team, new Modification(ModificationType.DELETE, "member", carol));
		// Bob's row reverts his deletion, Alice's carries her old mail with ATTRIBUTE_NAME, the
		// group row names Carol as MEMBER, and the last row's OBJECT_GUID replaces Alice's with
		// one that matches no object.
		long requestId = save(row(4726, "User", "Bob Brown", "SOURCE", "127.0.0.1"), row(5136, "User", "Alice Adams", "OLD_VALUE", "alice@sample.local").put("ATTRIBUTE_NAME", "mail"),
				row(4729, "Group", "Sales Team", "MEMBER", carol), row(4726, "User", "Alice Adams", "OBJECT_GUID", "0bad0bad-0000-4000-8000-000000000000"));
		JSONObject req = new JSONObject().put("REQUEST_ID", requestId).put("DOMAIN_NAME", "audit.local");
		assertEquals("restore Initiated successfully", new JSONObject(call("initiateRestore", req)).getString("successMsg"));
		// Initiation links the request to a revert operation whose status row the loop polls.
		Object operationId = ADTestDomain.value("SELECT OPERATION_ID FROM AuditRestoreRequest WHERE REQUEST_ID = ?", requestId);
		// Polls up to 100 times at 100 ms, about ten seconds, while the status ordinal is at or
		// below Processing; the assertions below run even if it never moved on.
		for (int i = 0; i < 100 && (Integer) ADTestDomain.value("SELECT STATUS FROM AuditRevertOperationInfo WHERE OPERATION_ID = ?", operationId) <= OperationStatus.Processing.ordinal(); i++)
		{
			Thread.sleep(100);
		}
		// Bob is back at his original DN with his attributes and without isDeleted.
		Entry restored = domain.directory.getEntry(bob);
		assertEquals("bob", restored.getAttributeValue("sAMAccountName"));
		assertEquals(null, restored.getAttributeValue("isDeleted"));
		assertEquals("alice@sample.local", domain.directory.getEntry(alice).getAttributeValue("mail"));
		assertTrue(domain.directory.getEntry(team).hasAttributeValue("member", carol));
		// The object that is not there fails alone.
		assertEquals(OperationStatus.PartiallyCompleted.ordinal(), ADTestDomain.value("SELECT STATUS FROM AuditRevertOperationInfo WHERE OPERATION_ID = ?", operationId));
		assertEquals("rmp.common.partially_completed", ADTestDomain.value("SELECT STATUS_MSG FROM AuditRevertOperationInfo WHERE OPERATION_ID = ?", operationId));
		JSONArray objects = new JSONObject(call("getObjectDetails", req)).getJSONArray("objects");
		// Objects are read back in save order, so index 2 is the group row and index 3 the row
		// whose GUID matches nothing.
		assertEquals("rmp.common.success", objects.getJSONObject(2).getString("STATUS_MSG"));
		assertTrue(objects.getJSONObject(3).getString("STATUS_MSG").contains("No object"));
		// The activity row is found by the request name save built for four objects.
		assertEquals("PartiallyCompleted", ADTestDomain.value("SELECT STATUS FROM RMPHDTActivityDetails WHERE REQUEST_NAME = ?", "revert 4"));
		// Once the revert has ended, no operation of the domain counts as active.
		assertEquals(0L, new JSONObject(call("getActiveOperationsCount", "{domain:'audit.local'}")).getLong("COUNT"));
	}

	@Test
	void filterRefusesAnUndelegatedTabOrDomain() throws Exception
	{
		// The exact body the filter sends when a tab or domain is not delegated to the technician.
		String refused = "{\"errorCode\":401,\"errorMsg\":\"rmp.common.noAuthorization\"}";
		// admin has no delegation for other.local, so listing its requests is refused.
		assertEquals(refused, call("getoperationInfo", "{domain:'other.local'}"));
		// With only the reports tab delegated, listing is refused while saving still works.
		TestRows.sql("UPDATE ADAPTechTabDelegation SET TAB_NAME = ? WHERE LOGIN_ID = ?", "reports", loginId);
		try
		{
			assertEquals(refused, call("getoperationInfo", "{domain:'audit.local'}"));
			// The reports tab may still save requests.
			assertTrue(save(row(5136, "User", "Dave Davis", "OLD_VALUE", "x")) > 0);
		}
		finally
		{
			// Runs in finally so the rmp tab is given back even when an assertion fails.
			TestRows.sql("UPDATE ADAPTechTabDelegation SET TAB_NAME = ? WHERE LOGIN_ID = ?", "rmp", loginId);
		}
	}

	@Test
	void credentialStatusIsABindToTheController() throws Exception
	{
		// The route reports whether a bind to the controller with the stored password succeeds; a
		// wrong password makes it false.
		assertEquals(true, new JSONObject(call("CredentialStatus", "{domain:'audit.local'}")).getBoolean("isCredentialValid"));
		TestRows.sql("UPDATE RMPDomainConfiguration SET PASSWORD = ? WHERE DOMAIN_ID = ?", "wrong", domain.domainId);
		assertEquals(false, new JSONObject(call("CredentialStatus", "{domain:'audit.local'}")).getBoolean("isCredentialValid"));
		// Puts back the password the domain was configured with, so later binds succeed.
		TestRows.sql("UPDATE RMPDomainConfiguration SET PASSWORD = ? WHERE DOMAIN_ID = ?", "Admin@123", domain.domainId);
	}
}
