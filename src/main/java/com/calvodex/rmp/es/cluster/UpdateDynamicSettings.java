package com.calvodex.rmp.es.cluster;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESUtil;

import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateDynamicSettings
{
	/**
	 * An index with this setting may hold shards only on nodes whose name matches one listed.
	 */
	public static final String indexRoutingAllocationInclude = "index.routing.allocation.include._name";	// No I18N

	/** Sets the setting on the indices of these patterns there are and, by a template, to come; Status Success or Failed. */
	public static JSONObject updateSettings(String templateName, String setting, String value, JSONArray indexPatterns)
	{
		try
		{
			JSONObject settings = new JSONObject().put(setting, value);
			// The template gives indices created later the setting; order 1 wins over order-0
			// templates where settings clash.
			ESUtil.performRequest("PUT", "/_template/" + templateName, new JSONObject().put("index_patterns", indexPatterns).put("order", 1).put("settings", settings));	// No I18N
			// The patterns join into one list: ["a*","b*"] gives a*,b*.
			String indices = indexPatterns.toList().stream().map(String::valueOf).collect(Collectors.joining(","));
			// These flags let a pattern that matches no index pass instead of failing the call.
			ESUtil.performRequest("PUT", "/" + indices + "/_settings?ignore_unavailable=true&allow_no_indices=true", settings);	// No I18N
			return new JSONObject().put("Status", "Success");	// No I18N
		}
		catch (Exception e)
		{
			LogWriter.elasticsearch.severe(templateName + " " + LogWriter.getStackTrace(e));
			return new JSONObject().put("Status", "Failed");	// No I18N
		}
	}

	public static JSONObject updateSettings(String indices, JSONObject settings) throws Exception
	{
		return ESUtil.performRequest("PUT", "/" + indices + "/_settings", settings);	// No I18N
	}
}
