// Replaces the persistence framework's sort column.
package com.adventnet.ds.query;

public class SortColumn
{
	final Column column;
	final boolean ascending;

	public SortColumn(String tableName, String columnName, boolean ascending)
	{
		this(new Column(tableName, columnName), ascending);
	}

	public SortColumn(Column column, boolean ascending)
	{
		this.column = column;
		this.ascending = ascending;
	}
}
