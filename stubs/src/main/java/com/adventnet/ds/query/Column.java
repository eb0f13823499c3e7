// Replaces the persistence framework's column reference: a table column, an aggregate or a constant.
package com.adventnet.ds.query;

import java.util.List;

public class Column
{
	private final String tableName;
	private final String columnName;
	private String columnAlias;
	private String function;
	private Object constant;

	public Column(String tableName, String columnName)
	{
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableName, String columnName)
	{
		return new Column(tableName, columnName);
	}

	/** DUMMY_COL with one argument is that constant value. */
	public static Column createFunction(String functionName, Object[] args)
	{
		Column column = new Column(null, functionName);
		column.constant = args[0];
		return column;
	}

	public Column summation()
	{
		Column column = new Column(tableName, columnName);
		column.function = "SUM";
		return column;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias)
	{
		this.columnAlias = columnAlias;
	}

	/** A constant is always rendered as VARCHAR, so the type needs no keeping. */
	public void setDataType(String dataType)
	{
	}

	boolean isConstant()
	{
		return tableName == null;
	}

	String qualifiedName()
	{
		return tableName + "." + columnName;
	}

	String toSQL(List<Object> params)
	{
		String sql;
		if (isConstant())
		{
			params.add(constant);
			sql = "CAST(? AS VARCHAR)";
		}
		else
		{
			sql = function != null ? function + "(" + qualifiedName() + ")" : qualifiedName();
		}
		return columnAlias != null ? sql + " AS " + columnAlias : sql;
	}
}
