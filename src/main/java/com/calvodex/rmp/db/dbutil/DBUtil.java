package com.calvodex.rmp.db.dbutil;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class DBUtil
{
	/** Every row. */
	public static final Range FULL_RANGE = new Range(0, 0);

	public static void closeDataSetAndConnection(DataSet dataSet, Connection connection)
	{
		try
		{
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
			List<Object[]> rows = new ArrayList<>();
			int columnCount = dataSet.getColumnCount();
			while (dataSet.next())
			{
				Object[] row = new Object[columnCount];
				for (int i = 0; i < columnCount; i++)
				{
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
}
