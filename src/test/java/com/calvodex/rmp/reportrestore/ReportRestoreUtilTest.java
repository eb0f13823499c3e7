/*
 * Checks ReportRestoreUtil's conversion of a domain JSON to Properties and its in-place reordering
 * of the controller list, and how Reportypes picks a report type from an event id and an object
 * type.
 */
package com.calvodex.rmp.reportrestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReportRestoreUtilTest
{
	@Test
	void sourceControllerMovesToFront()
	{
		Properties domain = ReportRestoreUtil.jsonToProperties(new JSONObject().put("DOMAIN_NAME", "test.local").put("DOMAIN_ID", 3));
		assertEquals("test.local", domain.get("DOMAIN_NAME"));
		// Values keep their JSON types, so DOMAIN_ID stays the Integer 3.
		assertEquals(3, domain.get("DOMAIN_ID"));
		List<String> controllers = new ArrayList<>(List.of("dc1", "dc2", "dc3"));
		domain.put("DOMAIN_CONTROLLER_LIST", controllers);
		// The controller named by SOURCE moves to the front and the rest keep their order: dc1,
		// dc2, dc3 becomes dc3, dc1, dc2.
		ReportRestoreUtil.updateDcListwithsource(domain, new JSONObject().put("SOURCE", "dc3"));
		assertEquals(List.of("dc3", "dc1", "dc2"), controllers);
		// With two source: markers in REMARKS the first one, dc2, is used: dc3, dc1, dc2 becomes
		// dc2, dc3, dc1.
		ReportRestoreUtil.updateDcListwithsource(domain, new JSONObject().put("REMARKS", "moved;source:dc2;source:dc1"));
		assertEquals(List.of("dc2", "dc3", "dc1"), controllers);
		// Neither REMARKS without a source: marker nor SOURCE dc9, which is not in the list,
		// changes the order.
		ReportRestoreUtil.updateDcListwithsource(domain, new JSONObject().put("REMARKS", "no marker").put("SOURCE", "dc9"));
		assertEquals(List.of("dc2", "dc3", "dc1"), controllers);
	}

	@Test
	void eventIdsSharedAcrossTypes()
	{
		// The same event id 4722 gives the user report with no type, the computer report for
		// computer, and none for OU.
		assertEquals(Reportypes.user_enabled, Reportypes.parse(4722, null));
		assertEquals(Reportypes.computer_enabled, Reportypes.parse(4722, "computer"));
		assertNull(Reportypes.parse(4722, "OU"));
		// The OU report of this event reads its GUID from ADDITIONAL_INFO2, and ou_moved maps
		// ACCOUNT_NAME to another column.
		assertEquals("ADDITIONAL_INFO2", Reportypes.parse(5137, "OU").getGuidKey());
		assertEquals("OBJECT_NAME_TEXT", Reportypes.ou_moved.getColumnkey("ACCOUNT_NAME"));
		assertEquals("member", Reportypes.parse(4757, null).getAttrKeyFromEventId());
	}
}
