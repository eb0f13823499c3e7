// Replaces the persistence framework's metadata lookup with JDBC metadata.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MetaDataUtil
{
	/** Returns null when the database has no such table. */
	public static TableDefinition getTableDefinitionByName(String tableName) throws SQLException
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			DatabaseMetaData metaData = connection.getMetaData();
			String name = tableName.toLowerCase();
			List<String> columns = new ArrayList<>();
			try (ResultSet rs = metaData.getColumns(null, connection.getSchema(), name, null))
			{
				while (rs.next())
				{
					columns.add(rs.getString("COLUMN_NAME").toUpperCase());
				}
			}
			if (columns.isEmpty())
			{
				return null;
			}
			List<String> primaryKey = new ArrayList<>();
			try (ResultSet rs = metaData.getPrimaryKeys(null, connection.getSchema(), name))
			{
				while (rs.next())
				{
					primaryKey.add(rs.getString("COLUMN_NAME").toUpperCase());
				}
			}
			return new TableDefinition(columns, primaryKey);
		}
	}
}
