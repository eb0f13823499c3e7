// Replaces the persistence framework's writable data object.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject
{
	final Map<String, List<Row>> tables = new LinkedHashMap<>();
	final List<Row> addedRows = new ArrayList<>();
	final List<Row> updatedRows = new ArrayList<>();
	final List<Row> deletedRows = new ArrayList<>();

	private List<Row> rows(String tableName)
	{
		for (Map.Entry<String, List<Row>> entry : tables.entrySet())
		{
			if (entry.getKey().equalsIgnoreCase(tableName))
			{
				return entry.getValue();
			}
		}
		return new ArrayList<>();
	}

	/** Adds a fetched row. */
	void load(Row row)
	{
		tables.computeIfAbsent(row.getTableName(), key -> new ArrayList<>()).add(row);
	}

	public boolean isEmpty()
	{
		for (List<Row> rows : tables.values())
		{
			if (!rows.isEmpty())
			{
				return false;
			}
		}
		return true;
	}

	public int size(String tableName)
	{
		return rows(tableName).size();
	}

	public Iterator getRows(String tableName)
	{
		return new ArrayList<>(rows(tableName)).iterator();
	}

	public Iterator getRows(String tableName, Criteria criteria)
	{
		List<Row> matching = new ArrayList<>();
		for (Row row : rows(tableName))
		{
			if (criteria == null || criteria.matches(row))
			{
				matching.add(row);
			}
		}
		return matching.iterator();
	}

	public Row getRow(String tableName)
	{
		return getFirstRow(tableName);
	}

	public Row getRow(String tableName, Criteria criteria)
	{
		Iterator rows = getRows(tableName, criteria);
		return rows.hasNext() ? (Row) rows.next() : null;
	}

	public Row getFirstRow(String tableName)
	{
		List<Row> rows = rows(tableName);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public void addRow(Row row)
	{
		load(row);
		addedRows.add(row);
	}

	public void updateRow(Row row)
	{
		if (!addedRows.contains(row) && !updatedRows.contains(row))
		{
			updatedRows.add(row);
		}
	}

	public void deleteRow(Row row)
	{
		rows(row.getTableName()).remove(row);
		updatedRows.remove(row);
		if (!addedRows.remove(row))
		{
			deletedRows.add(row);
		}
	}
}
