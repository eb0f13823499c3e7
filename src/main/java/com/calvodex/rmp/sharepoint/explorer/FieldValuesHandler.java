package com.calvodex.rmp.sharepoint.explorer;

import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.sharepoint.SPConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The field values of a SharePoint backup's items. A backup index holds one document per item, with
 * ITEM_TYPE (an SPConstants.ESItemType name), BACKUP_OPERATION_ID, WEB_ID, LIST_ID and the item's
 * own fields; its string fields are keywords.
 */
public class FieldValuesHandler
{
	/** The columns of SPRestoredItems that a list's restore history shows. */
	public static JSONArray getBaseFieldsForRH(SPConstants.BaseType baseType)
	{
		// Document libraries show the file reference in place of ITEM_ID. Every other base type
		// shows ITEM_ID.
		return baseType == SPConstants.BaseType.DOCUMENT_LIBRARY ? new JSONArray().put("TITLE").put("FILE_REF").put("STATUS") : new JSONArray().put("ITEM_ID").put("TITLE").put("STATUS");	// No I18N
	}

	/** The stored fields of the items a filter selects: its page pageNo of size items. */
	public static List<JSONObject> getItems(SearchFilter filter) throws Exception
	{
		// Term filters need exact values, which the keyword string fields give. ITEM_TYPE holds
		// the enum's name as it was indexed.
		JSONArray must = new JSONArray().put(term("ITEM_TYPE", filter.itemType.name())).put(term("BACKUP_OPERATION_ID", filter.backupOperationId)).put(term("WEB_ID", filter.parentWebId));	// No I18N
		if (filter.parentListId != null)
		{
			must.put(term("LIST_ID", filter.parentListId));	// No I18N
		}
		if (filter.foldersRetrieval != null)
		{
			// With null, folders and files both match.
			must.put(term("FileSystemObjectType", filter.foldersRetrieval ? 1 : 0));	// No I18N
		}
		if (filter.additionalQuery != null)
		{
			// The query is copied through its JSON text, so it joins the filter array as a plain
			// clause.
			must.put(new JSONObject(filter.additionalQuery.toString()));
		}
		// Filter context only selects and does not score. pageNo counts from 0: page 2 of size 50
		// starts at 100.
		JSONObject body = new JSONObject().put("query", new JSONObject().put("bool", new JSONObject().put("filter", must)))	// No I18N
				.put("from", filter.pageNo * filter.size).put("size", filter.size)	// No I18N
				.put("_source", new JSONObject().put("includes", filter.includeFields).put("excludes", filter.excludeFields));	// No I18N
		JSONArray hits = ESUtil.performRequest("GET", "/" + filter.indexNameToSearch + "/_search", body).getJSONObject("hits").getJSONArray("hits");	// No I18N
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < hits.length(); i++)
		{
			// Only the stored fields are kept; hit ids and scores are dropped.
			items.add(hits.getJSONObject(i).getJSONObject("_source"));	// No I18N
		}
		return items;
	}

	private static JSONObject term(String field, Object value)
	{
		return new JSONObject().put("term", new JSONObject().put(field, value));	// No I18N
	}
}
