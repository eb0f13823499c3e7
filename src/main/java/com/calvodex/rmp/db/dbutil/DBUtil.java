package com.calvodex.rmp.db.dbutil;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBUtil
{
	/** Every row. */
	public static final Range FULL_RANGE = new Range(0, 0);

	public static void closeDataSetAndConnection(DataSet dataSet, Connection connection)
	{
		try
		{
			// The null checks let callers pass whatever was opened before a failure; the data set
			// closes before its connection.
			if (dataSet != null)
			{
				dataSet.close();
			}
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (Exception e)
		{
			// Logged, not thrown, so a close failure in a finally cannot replace the caller's own
			// exception.
			LogWriter.general.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * The query's result as a table model, its columns in the query's select order.
	 */
	public static CVTableModel getCVTableModel(SelectQuery query) throws Exception
	{
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			// All rows are read into memory before the connection closes, since the model outlives
			// it.
			List<Object[]> rows = new ArrayList<>();
			int columnCount = dataSet.getColumnCount();
			while (dataSet.next())
			{
				Object[] row = new Object[columnCount];
				for (int i = 0; i < columnCount; i++)
				{
					// DataSet columns count from 1, as in JDBC.
					row[i] = dataSet.getValue(i + 1);
				}
				rows.add(row);
			}
			return new CVTableModel(rows);
		}
		finally
		{
			closeDataSetAndConnection(dataSet, connection);
		}
	}

	public static boolean isTableExists(String tableName) throws Exception
	{
		return MetaDataUtil.getTableDefinitionByName(tableName) != null;
	}

	/** Runs the statement with its ? values; the number of rows it changed, -1 when it fails (logged). */
	public static int executeUpdate(String sql, Object... values)
	{
		// A successful update never returns -1, so callers can tell a failure from zero rows
		// changed.
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = RelationalAPI.prepare(connection, sql, Arrays.asList(values)))
		{
			return statement.executeUpdate();
		}
		catch (Exception e)
		{
			LogWriter.general.severe(sql + " " + LogWriter.getStackTrace(e));
			return -1;
		}
	}

	/** The query's first row, its column labels in upper case; null when it has none or fails (logged). */
	public static JSONObject getFirstRow(String sql, Object... values)
	{
		JSONArray rows = getRows(sql, values);
		return rows.isEmpty() ? null : rows.getJSONObject(0);
	}

	/** The query's rows, their column labels in upper case; empty when it fails (logged). */
	public static JSONArray getRows(String sql, Object... values)
	{
		JSONArray rows = new JSONArray();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = RelationalAPI.prepare(connection, sql, Arrays.asList(values)); ResultSet rs = statement.executeQuery())
		{
			while (rs.next())
			{
				JSONObject row = new JSONObject();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				{
					// Upper-casing lets callers read PostgreSQL's lower-case names, domain_id as
					// DOMAIN_ID; a null value leaves its key out, and a repeated label keeps the
					// last column.
					row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
				}
				rows.put(row);
			}
		}
		catch (Exception e)
		{
			LogWriter.general.severe(sql + " " + LogWriter.getStackTrace(e));
		}
		return rows;
	}
}
