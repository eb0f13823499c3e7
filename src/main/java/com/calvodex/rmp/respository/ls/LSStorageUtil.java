package com.calvodex.rmp.respository.ls;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.RMPXMLHandler;
import com.calvodex.rmp.util.RmpPaths;

import org.json.JSONObject;

public class LSStorageUtil
{
	/** Adds default_storage (the default storage's folder) to StorageConfig.xml unless it has one. */
	public static JSONObject createDefaultStorage()
	{
		try
		{
			RMPXMLHandler config = RepositoryUtil.getStorageConfig();
			// Only a missing element is added, so a later startup never replaces the LOCATION of
			// an existing default storage.
			boolean add = config.rootElement.getElementsByTagName("default_storage").getLength() == 0;	// No I18N
			if (add)
			{
				RepositoryUtil.addElement(config, "default_storage", new JSONObject().put("LOCATION", RmpPaths.ES_DATA_PATH));	// No I18N
			}
			return new JSONObject().put("updatedDefaultStorage", add);	// No I18N
		}
		catch (Exception e)
		{
			LogWriter.general.severe("LSStorageUtil.createDefaultStorage " + LogWriter.getStackTrace(e));	// No I18N
			// On any failure the answer has no updatedDefaultStorage key, which callers can tell
			// apart from false.
			return new JSONObject();
		}
	}
}
