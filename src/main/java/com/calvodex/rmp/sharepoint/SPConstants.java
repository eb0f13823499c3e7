package com.calvodex.rmp.sharepoint;

public class SPConstants
{
	/** The kinds of items a SharePoint backup index holds. */
	public enum ESItemType
	{
		LIST_ITEM, ATTACHMENT, WEB_PART
	}

	/** What items are fetched for. */
	public enum DataRetrievalType
	{
		PRE_RESTORE, RESTORE, DOWNLOAD
	}
}
