package com.calvodex.rmp.gsuite.util;

public class GConstants
{
	/**
	 * Statuses of Google Workspace backup and restore operations, by the id stored in their tables.
	 */
	public enum OperationStatus
	{
		/**
		 * The ids are stored in the operation tables, so an id must never change or be reused.
		 */
		IN_PROGRESS(0, "In Progress"),	// No I18N
		SUCCESS(1, "Success"),	// No I18N
		PARTIALLY_COMPLETED(2, "Partially Completed"),	// No I18N
		INTERRUPTED(-1, "Interrupted"),	// No I18N
		STOPPED(-2, "Stopped"),	// No I18N
		FAILED(-3, "Failed"),	// No I18N
		COMPLETED_WITH_WARNINGS(-4, "Completed with warnings");	// No I18N

		public final int id;
		private final String status;

		OperationStatus(int id, String status)
		{
			this.id = id;
			this.status = status;
		}

		/**
		 * An id not listed gives "Unknown" rather than an exception.
		 */
		public static String getStatusString(int id)
		{
			for (OperationStatus operationStatus : values())
			{
				if (operationStatus.id == id)
				{
					return operationStatus.status;
				}
			}
			return "Unknown";	// No I18N
		}
	}
}
