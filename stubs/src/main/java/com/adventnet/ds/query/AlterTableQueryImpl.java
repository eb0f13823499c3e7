// Replaces the persistence framework's alter-table query; operation 3 drops a column.
package com.adventnet.ds.query;

import java.util.List;

public class AlterTableQueryImpl implements Query
{
	public static final int DELETE_COLUMN = 3;

	private final String tableName;
	private final String columnName;
	private final int operation;

	public AlterTableQueryImpl(String tableName, String columnName, int operation)
	{
		this.tableName = tableName;
		this.columnName = columnName;
		this.operation = operation;
	}

	public String toSQL(List<Object> params)
	{
		if (operation != DELETE_COLUMN)
		{
			throw new UnsupportedOperationException("alter operation " + operation);
		}
		return "ALTER TABLE " + tableName + " DROP COLUMN " + columnName;
	}
}
