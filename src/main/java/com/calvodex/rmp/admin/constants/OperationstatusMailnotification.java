package com.calvodex.rmp.admin.constants;

/**
 * The status of an operation a mail tells of.
 */
public enum OperationstatusMailnotification
{
	/**
	 * Interrupted is the only status here, so its ordinal is 0.
	 */
	Interrupted
}
