/*
 * Builds ObjCurrentInfoRecord both from a stored AzureObjCurrentData row and from a Graph JSON
 * object, and checks the fields that each source fills.
 */
package com.calvodex.rmp.azure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.Row;
import com.calvodex.rmp.azure.AzureConstants.AzureObjectType;
import com.calvodex.rmp.azure.AzureConstants.ChangeType;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ObjCurrentInfoRecordTest
{
	@Test
	void recordFromStoredRow()
	{
		Row row = new Row("AzureObjCurrentData");
		row.set("OBJECT_ID", 42L);
		row.set("OBJECT_GUID", "guid-1");
		row.set("OBJECT_TYPE", AzureObjectType.GROUP.getId());
		row.set("CHANGE_TYPE", ChangeType.MODIFIED.getId());
		row.set("CHANGE_DATA", "{\"displayName\":\"Sales\"}");
		row.set("OBJECT_NAME", "Sales");
		// The numeric type and change ids in the row come back as enum constants, and CHANGE_DATA
		// comes back as parsed JSON.
		ObjCurrentInfoRecord record = new ObjCurrentInfoRecord(row);
		assertEquals(42L, record.getObjectId());
		assertEquals(AzureObjectType.GROUP, record.getObjectType());
		assertEquals(ChangeType.MODIFIED, record.getChangeType());
		assertEquals("Sales", record.getAggregatedChangeData().getString("displayName"));
	}

	@Test
	void recordFromGraphObject()
	{
		// For a subscribed SKU, the GUID comes from skuId and the name from skuPartNumber, not
		// from id.
		ObjCurrentInfoRecord sku = new ObjCurrentInfoRecord(new JSONObject().put("skuId", "sku-9").put("skuPartNumber", "E3").put("id", "x"), AzureObjectType.SUBSCRIBED_SKU);
		assertEquals("sku-9", sku.getObjectGuid());
		assertEquals("E3", sku.getObjectDisplayName());
		// An object with no fields falls back to the all-zero GUID and a dash as display name.
		ObjCurrentInfoRecord bare = new ObjCurrentInfoRecord(new JSONObject(), AzureObjectType.OTHER);
		assertEquals("00000000-0000-0000-0000-000000000000", bare.getObjectGuid());
		assertEquals("-", bare.getObjectDisplayName());
	}
}
