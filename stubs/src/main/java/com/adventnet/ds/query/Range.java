// Replaces the persistence framework's range: start counts from 1 (0 and 1 mean the first row), count 0 means all rows.
package com.adventnet.ds.query;

import java.util.List;

public class Range
{
	final int startIndex;
	final int numOfObjects;

	public Range(int startIndex, int numOfObjects)
	{
		this.startIndex = startIndex;
		this.numOfObjects = numOfObjects;
	}

	/** LIMIT NULL and OFFSET 0 take all rows. */
	String toSQL(List<Object> params)
	{
		params.add(numOfObjects > 0 ? numOfObjects : null);
		params.add(Math.max(startIndex - 1, 0));
		return " LIMIT ? OFFSET ?";
	}
}
