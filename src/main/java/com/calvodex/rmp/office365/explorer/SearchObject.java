package com.calvodex.rmp.office365.explorer;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESUtil;

/**
 * Any failure is only logged, so the caller goes on either way.
 */
public class SearchObject
{
	/** Deletes the indices of searches' results, which a stop leaves. */
	public static void deleteAllTempIndices()
	{
		try
		{
			// The wildcard reaches every o365searchtemp_ index at once, whatever search left it.
			ESUtil.performRequest("DELETE", "/o365searchtemp_*", null);	// No I18N
		}
		catch (Exception e)
		{
			LogWriter.elasticsearch.severe("SearchObject.deleteAllTempIndices " + e);	// No I18N
		}
	}
}
