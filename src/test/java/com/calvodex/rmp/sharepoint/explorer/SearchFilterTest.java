/*
 * Checks how SearchFilter chooses the fields a search returns from the retrieval purpose and the
 * item type, and how constructAfterKey rebuilds a paging key from JSON.
 */
package com.calvodex.rmp.sharepoint.explorer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.rmp.sharepoint.SPConstants;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SearchFilterTest
{
	@Test
	void fieldsByItemTypeAndPurpose()
	{
		// Restoring list items excludes a fixed field set and includes none.
		SearchFilter restore = new SearchFilter("sp_index", 1L, "list", 7L, null, SPConstants.DataRetrievalType.RESTORE, SPConstants.ESItemType.LIST_ITEM);
		assertArrayEquals(SearchFilter.LIST_ITEM_EXCLUDE_FIELDS_FOR_RESTORE, restore.excludeFields);
		assertEquals(0, restore.includeFields.length);
		// The extra true sets foldersRetrieval; downloading list items uses the fixed include
		// list.
		SearchFilter download = new SearchFilter("sp_index", 1L, "list", 7L, null, SPConstants.DataRetrievalType.DOWNLOAD, SPConstants.ESItemType.LIST_ITEM, true);
		assertArrayEquals(SearchFilter.LIST_ITEM_INCLUDE_FIELDS_FOR_DOWNLOAD, download.includeFields);
		assertEquals(Boolean.TRUE, download.foldersRetrieval);
		// Attachments fetched before a restore include no fields.
		SearchFilter attachment = new SearchFilter("sp_index", 1L, "list", 7L, null, SPConstants.DataRetrievalType.PRE_RESTORE, SPConstants.ESItemType.ATTACHMENT);
		assertEquals(0, attachment.includeFields.length);
		// Even with no retrieval type, web parts include five fields.
		assertEquals(5, new SearchFilter("sp_index", 1L, "list", 7L, null, null, SPConstants.ESItemType.WEB_PART).includeFields.length);
	}

	@Test
	void afterKeyDecodesStringsAndDropsOtherKeys() throws Exception
	{
		// String values are decoded, %20 becoming a space while + stays +; numbers pass through
		// and keys other than BY_UNIQUE_ID and BY_SORT_FIELD are dropped.
		Map<String, Object> afterKey = SearchFilter.constructAfterKey(new JSONObject().put("BY_UNIQUE_ID", "a+b%20c").put("BY_SORT_FIELD", 5).put("OTHER", "x"));
		assertEquals(Map.of("BY_UNIQUE_ID", "a+b c", "BY_SORT_FIELD", 5), afterKey);
		// JSON without any kept key gives null, not an empty map.
		assertNull(SearchFilter.constructAfterKey(new JSONObject()));
	}
}
