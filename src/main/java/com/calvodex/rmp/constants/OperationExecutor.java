package com.calvodex.rmp.constants;

/**
 * Who starts an operation when no technician does.
 */
public enum OperationExecutor
{
	Scheduler;

	/** The name recorded as the operation's initiator. */
	public static String getExecutor(OperationExecutor executor)
	{
		// The constant's name, so renaming Scheduler changes what is recorded.
		return executor.name();
	}
}
