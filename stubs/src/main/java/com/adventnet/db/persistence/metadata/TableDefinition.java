// Replaces the persistence framework's table definition, read from JDBC metadata.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class TableDefinition
{
	private final List<String> columnNames;
	private final List<String> primaryKeyColumns;

	public TableDefinition(List<String> columnNames, List<String> primaryKeyColumns)
	{
		this.columnNames = columnNames;
		this.primaryKeyColumns = primaryKeyColumns;
	}

	/** Column names in table order, upper case. */
	public List getColumnNames()
	{
		return columnNames;
	}

	/** The column's position in the table, counting from 1; -1 when it has no such column. */
	public int getColumnIndex(String columnName)
	{
		int index = columnNames.indexOf(columnName.toUpperCase());
		return index < 0 ? -1 : index + 1;
	}

	public List<String> getPrimaryKeyColumns()
	{
		return primaryKeyColumns;
	}
}
