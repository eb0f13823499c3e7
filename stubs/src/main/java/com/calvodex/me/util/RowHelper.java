// Replaces the shared framework's row helper: typed reads of a row's columns, a missing value reads as null.
package com.calvodex.me.util;

import com.adventnet.persistence.Row;

public class RowHelper
{
	private final Row row;

	public RowHelper(Row row)
	{
		this.row = row;
	}

	public Long getLong(String columnName)
	{
		Object value = row.get(columnName);
		return value == null ? null : Long.valueOf(((Number) value).longValue());
	}

	public Integer getInteger(String columnName)
	{
		Object value = row.get(columnName);
		return value == null ? null : Integer.valueOf(((Number) value).intValue());
	}

	public String getString(String columnName)
	{
		Object value = row.get(columnName);
		return value == null ? null : value.toString();
	}
}
