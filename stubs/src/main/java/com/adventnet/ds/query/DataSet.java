// Replaces the persistence framework's data set: a result set read by column name or alias.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable
{
	private final Statement statement;
	private final ResultSet resultSet;

	public DataSet(Statement statement, ResultSet resultSet)
	{
		this.statement = statement;
		this.resultSet = resultSet;
	}

	public boolean next() throws SQLException
	{
		return resultSet.next();
	}

	public Object getValue(String columnName) throws SQLException
	{
		return resultSet.getObject(indexOf(columnName));
	}

	public Object getValue(int columnIndex) throws SQLException
	{
		return resultSet.getObject(columnIndex);
	}

	public String getAsString(String columnName) throws SQLException
	{
		Object value = getValue(columnName);
		return value == null ? null : value.toString();
	}

	public Long getAsLong(String columnName) throws SQLException
	{
		Object value = getValue(columnName);
		return value == null ? null : Long.valueOf(((Number) value).longValue());
	}

	public int getColumnCount() throws SQLException
	{
		return resultSet.getMetaData().getColumnCount();
	}

	private int indexOf(String columnName) throws SQLException
	{
		ResultSetMetaData metaData = resultSet.getMetaData();
		for (int i = 1; i <= metaData.getColumnCount(); i++)
		{
			if (metaData.getColumnLabel(i).equalsIgnoreCase(columnName))
			{
				return i;
			}
		}
		throw new SQLException("No column " + columnName);
	}

	public void close() throws SQLException
	{
		statement.close();
	}
}
