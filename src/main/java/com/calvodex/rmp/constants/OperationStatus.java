package com.calvodex.rmp.constants;

/**
 * Operation statuses; the ordinal is what the STATUS columns store, so the order stays as it is.
 */
public enum OperationStatus
{
	/**
	 * DashboardUtil indexes values() by the stored STATUS, so new statuses go last.
	 */
	Initiated, Processing, Completed, PartiallyCompleted, Failed, Interrupted, UnStarted
}
