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

	/** A list's base type, by SharePoint's number for it. */
	public enum BaseType
	{
		/**
		 * The numbers are SharePoint's, not positions. Constants may be reordered, but their
		 * values must not change.
		 */
		GENERIC_LIST(0), DOCUMENT_LIBRARY(1), DISCUSSION_BOARD(3), SURVEY(4), ISSUE(5);

		public final int value;

		BaseType(int value)
		{
			this.value = value;
		}

		public static BaseType fromInt(int value)
		{
			for (BaseType type : values())
			{
				if (type.value == value)
				{
					return type;
				}
			}
			// A number not listed, such as 2, throws rather than falling back to a default.
			throw new IllegalArgumentException("No list base type " + value);	// No I18N
		}
	}
}
