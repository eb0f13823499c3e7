package com.calvodex.rmp.constants;

/**
 * The reason recorded with an operation's status in the STATUS_ID columns.
 */
public enum StatusId
{
	/**
	 * The stored value is the explicit number, not the ordinal, so the order may change.
	 */
	Success(0),
	DomainNotReachable(1),
	ApplicationRestared(2);

	public final long value;

	private StatusId(long value)
	{
		this.value = value;
	}
}
