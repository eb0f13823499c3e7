// Replaces the persistence framework's alter-table query; operation 3 drops a column.
package com.adventnet.ds.query;

import java.util.List;

public class AlterTableQueryImpl implements Query
{
	private final String tableName;
	private final String columnName;

	/**
	 * The operation argument is ignored, so every query drops the column, unlike the framework's
	 * alter queries, which act on their operation.
	 */
	public AlterTableQueryImpl(String tableName, String columnName, int operation)
	{
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public String toSQL(List<Object> params)
	{
		return "ALTER TABLE " + tableName + " DROP COLUMN " + columnName;
	}
}
