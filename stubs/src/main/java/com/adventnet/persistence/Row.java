// Replaces the persistence framework's row: column values of one table row, names compared case-insensitively.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Row
{
	private final String tableName;
	final Map<String, Object> values = new LinkedHashMap<>();
	final Set<String> changedColumns = new LinkedHashSet<>();

	public Row(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public Object get(String columnName)
	{
		return values.get(columnName.toUpperCase());
	}

	public long getLong(String columnName)
	{
		return ((Number) get(columnName)).longValue();
	}

	public void set(String columnName, Object value)
	{
		values.put(columnName.toUpperCase(), value);
		changedColumns.add(columnName.toUpperCase());
	}

	/** Stores a value read from the database, so it does not count as a change. */
	void load(String columnName, Object value)
	{
		values.put(columnName.toUpperCase(), value);
	}

	@Override
	public String toString()
	{
		return tableName + values;
	}
}
