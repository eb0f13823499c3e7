package com.calvodex.rmp.constants;

/**
 * Values of RMPCommonOperationInfo: the one-time operations of a domain (OPERATION_TYPE), their
 * status (OPERATION_STATUS) and the bounds of REPEAT_COUNTER, and the count shown for a type
 * that has no count stored yet.
 */
public enum RMPCommonFlags
{
	/**
	 * Values repeat across groups (InitialOUSync and OperationStarted are both 1), so compare a
	 * value only within its own column.
	 */
	InitialOUSync(1), InitialObjectCount(2),
	OperationCompleted(0), OperationStarted(1), OperationAbruptlyEnded(2),
	RepeatMinCounter(0), RepeatMaxCounter(3),
	NoObjectCountinDB(-1);

	public final int value;

	RMPCommonFlags(int value)
	{
		this.value = value;
	}
}
