package com.calvodex.rmp.es;

public class ESIndexUtil
{
	/** Index name prefixes by index type: 0 a mailbox backup's tree, 1 its content. */
	private static final String[] INDEX_PREFIXES = {"o365mailboxtree_", "o365mailboxcontent_"};	// No I18N

	/** The highest version of the backup's indices of that type on the node (PREFIX_BACKUPID_VERSION); 0 when it has none. */
	public static long getVersionId(Long backupId, int indexType) throws Exception
	{
		// The trailing underscore keeps backup 12 from matching backup 123's indices;
		// o365mailboxtree_12_3 gives version 3.
		String prefix = INDEX_PREFIXES[indexType] + backupId + "_";
		long version = 0;
		for (String index : ESUtil.performRequest("GET", "/" + prefix + "*/_alias", null).keySet())	// No I18N
		{
			version = Math.max(version, Long.parseLong(index.substring(prefix.length())));
		}
		return version;
	}
}
