// Replaces the persistence framework's range: start counts from 1 (0 and 1 mean the first row), count 0 means all rows.
package com.adventnet.ds.query;

public class Range
{
	final int startIndex;
	final int numOfObjects;

	public Range(int startIndex, int numOfObjects)
	{
		this.startIndex = startIndex;
		this.numOfObjects = numOfObjects;
	}

	String toSQL()
	{
		return (numOfObjects > 0 ? " LIMIT " + numOfObjects : "") + (startIndex > 1 ? " OFFSET " + (startIndex - 1) : "");
	}
}
