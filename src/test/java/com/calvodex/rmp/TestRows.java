package com.calvodex.rmp;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * Inserts a test's rows through the persistence layer and deletes them again afterwards.
 */
public class TestRows
{
	/**
	 * Rows in the order they were added; deleteAll removes all of them in one update and then
	 * forgets them.
	 */
	private final List<Row> added = new ArrayList<>();

	/** Adds a row from column/value pairs and returns it with its generated key filled. */
	public Row add(String table, Object... columnsAndValues) throws Exception
	{
		Row row = new Row(table);
		// Arguments alternate column name and value, so an odd count fails on the last name with
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < columnsAndValues.length; i += 2)
		{
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		WritableDataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
		// Kept only after a successful add, so deleteAll never deletes a row that was not
		// inserted.
		added.add(row);
		return row;
	}

	/**
	 * The key column must hold a Long, or the cast throws ClassCastException.
	 */
	public long id(String table, String keyColumn, Object... columnsAndValues) throws Exception
	{
		return (Long) add(table, columnsAndValues).get(keyColumn);
	}

	/** Runs plain SQL with ? for the values, for cleaning rows the jobs themselves wrote. */
	public static void sql(String sql, Object... values) throws Exception
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = prepare(connection, sql, values))
		{
			statement.execute();
		}
	}

	static PreparedStatement prepare(Connection connection, String sql, Object... values) throws Exception
	{
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
		{
			// JDBC parameters are 1-based: values[0] binds the first ?.
			statement.setObject(i + 1, values[i]);
		}
		return statement;
	}

	public void deleteAll() throws Exception
	{
		WritableDataObject dataObject = new WritableDataObject();
		for (Row row : added)
		{
			dataObject.deleteRow(row);
		}
		// If the update throws, the list is not cleared and the rows stay recorded.
		CommonUtil.getPersistence().update(dataObject);
		added.clear();
	}
}
