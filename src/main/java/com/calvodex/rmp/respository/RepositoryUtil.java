package com.calvodex.rmp.respository;

import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.cluster.ESClusterActions;
import com.calvodex.rmp.util.RMPXMLHandler;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class RepositoryUtil
{
	/** Adds the default storage, the search engine's data folder, unless it is there. */
	public static void createDefaultLocalStorage()
	{
		File folder = new File(RmpPaths.ES_DATA_PATH);
		// The folder is made first so getTotalSpace and getUsableSpace read the disk; for a
		// missing path they return 0.
		folder.mkdirs();
		// NOT EXISTS on the path makes a rerun add nothing; the path is stored as RmpPaths gives
		// it.
		DBUtil.executeUpdate("INSERT INTO RMPStorageRepository (REPOSITORY_NAME, REPOSITORY_PATH, REPOSITORY_CAPACITY, REPOSITORY_FREE_SPACE, REPOSITORY_TYPE, NODE_NAME)"	// No I18N
				+ " SELECT ?, ?, ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM RMPStorageRepository WHERE REPOSITORY_PATH = ?)", "Default Storage", folder.getPath(),	// No I18N
				folder.getTotalSpace(), folder.getUsableSpace(), RepositoryConstants.RepositoryTypes.LOCAL.repositoryType, ESClusterActions.DEFAULT_NODE, folder.getPath());
	}

	/** The row of the repository's meta repository (itself when it names none); null when there is none. */
	public static JSONObject getMetaRepositoryDetails(Long repositoryId)
	{
		// COALESCE falls back to the row itself: repository 5 with no META_REPOSITORY_ID gives
		// repository 5's row.
		return DBUtil.getFirstRow("SELECT meta.* FROM RMPStorageRepository r JOIN RMPStorageRepository meta"	// No I18N
				+ " ON meta.REPOSITORY_ID = COALESCE(r.META_REPOSITORY_ID, r.REPOSITORY_ID) WHERE r.REPOSITORY_ID = ?", repositoryId);	// No I18N
	}

	/** A path on a host as its administrative share (D:\data: \\host\D$\data); without a host, the path. */
	public static String formatCanonicalToShared(String path, String hostName)
	{
		// For example, D:\data on host srv gives \\srv\D$\data; every ':' becomes '$'.
		return hostName == null ? path : "\\\\" + hostName + "\\" + path.replace(':', '$');	// No I18N
	}

	public static void addConfigXML(JSONObject attributes) throws Exception
	{
		addElement(getStorageConfig(), "repository", attributes);	// No I18N
	}

	/** Adds the element to the root and writes the file. */
	public static void addElement(RMPXMLHandler config, String tag, JSONObject attributes)
	{
		Element element = config.document.createElement(tag);
		for (String name : attributes.keySet())
		{
			// Values are written as String.valueOf gives them, and each call rewrites the whole
			// file.
			element.setAttribute(name, String.valueOf(attributes.get(name)));
		}
		config.rootElement.appendChild(element);
		config.writeToFile();
	}

	/** StorageConfig.xml, made when missing. */
	public static RMPXMLHandler getStorageConfig() throws Exception
	{
		File file = new File(RmpPaths.STORAGE_CONFIG_XML);
		if (!file.exists())
		{
			file.getParentFile().mkdirs();
			// An empty root element, so RMPXMLHandler has a document to parse.
			Files.writeString(file.toPath(), "<StorageConfig/>");	// No I18N
		}
		return new RMPXMLHandler(file.getPath());
	}
}
