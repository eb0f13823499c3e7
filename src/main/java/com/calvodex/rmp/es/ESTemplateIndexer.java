package com.calvodex.rmp.es;

import com.calvodex.rmp.common.LogWriter;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ESTemplateIndexer
{
	public static void checkForUnindexedTemplates()
	{
		checkForUnindexedTemplates(false);
	}

	/** Puts the templates of es_templates.json (name: template) that the node lacks, or all. */
	public static void checkForUnindexedTemplates(boolean all)
	{
		try
		{
			// The file is read before waiting on the node, so a missing resource fails at once,
			// without the wait.
			JSONObject templates = new JSONObject(new String(ESTemplateIndexer.class.getResourceAsStream("/es_templates.json").readAllBytes(), StandardCharsets.UTF_8));	// No I18N
			// If the node never answers, the GET below throws, and the whole check is logged and
			// skipped.
			ESUtil.waitForElasticsearchToGetStarted();
			JSONObject indexed = ESUtil.performRequest("GET", "/_template", null);	// No I18N
			for (String name : templates.keySet())
			{
				if (all || !indexed.has(name))
				{
					// PUT replaces any template of that name, so all=true rewrites existing ones
					// from the file.
					ESUtil.performRequest("PUT", "/_template/" + name, templates.getJSONObject(name));	// No I18N
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.elasticsearch.severe("ESTemplateIndexer.checkForUnindexedTemplates " + LogWriter.getStackTrace(e));	// No I18N
		}
	}
}
