// Replaces the persistence framework's Persistence service: query objects turned into parameterised SQL over JDBC.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersistenceImpl implements Persistence
{
	/**
	 * Fills every selected table's rows, one row per primary key. Without a group-by the primary
	 * key columns are selected too, so the rows can be updated later.
	 */
	public DataObject get(SelectQuery query) throws DataAccessException
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			boolean grouped = query.getGroupByClause() != null;
			Map<String, TableDefinition> definitions = new HashMap<>();
			List<Column> columns = new ArrayList<>();
			for (Column column : query.getSelectColumns())
			{
				String table = column.getTableName();
				if (table == null || column.getColumnAlias() != null && !column.getColumnAlias().equalsIgnoreCase(column.getColumnName()))
				{
					continue;
				}
				TableDefinition definition = definitions.computeIfAbsent(table.toLowerCase(), key -> definition(table));
				List<String> names = "*".equals(column.getColumnName()) ? definition.getColumnNames() : List.of(column.getColumnName());
				if (!grouped)
				{
					names = new ArrayList<>(names);
					names.addAll(definition.getPrimaryKeyColumns());
				}
				for (String name : names)
				{
					addOnce(columns, new Column(table, name));
				}
			}
			List<Object> params = new ArrayList<>();
			String sql = ((SelectQueryImpl) query).toSQL(columns, params);
			WritableDataObject dataObject = new WritableDataObject();
			Map<String, Set<List<Object>>> seen = new HashMap<>();
			try (PreparedStatement statement = RelationalAPI.prepare(connection, sql, params); ResultSet rs = statement.executeQuery())
			{
				while (rs.next())
				{
					Map<String, Row> rows = new LinkedHashMap<>();
					for (int i = 0; i < columns.size(); i++)
					{
						rows.computeIfAbsent(columns.get(i).getTableName(), Row::new).load(columns.get(i).getColumnName(), rs.getObject(i + 1));
					}
					for (Row row : rows.values())
					{
						List<String> key = definitions.get(row.getTableName().toLowerCase()).getPrimaryKeyColumns();
						List<Object> keyValues = new ArrayList<>();
						for (String column : key.isEmpty() || grouped ? row.values.keySet() : key)
						{
							keyValues.add(row.get(column));
						}
						if (keyValues.stream().allMatch(v -> v == null) || !seen.computeIfAbsent(row.getTableName(), t -> new HashSet<>()).add(keyValues))
						{
							continue;
						}
						dataObject.load(row);
					}
				}
			}
			return dataObject;
		}
		catch (SQLException | RuntimeException e)
		{
			throw new DataAccessException("Query failed: " + e.getMessage(), e);
		}
	}

	private static void addOnce(List<Column> columns, Column column)
	{
		for (Column each : columns)
		{
			if (each.getTableName().equalsIgnoreCase(column.getTableName()) && each.getColumnName().equalsIgnoreCase(column.getColumnName()))
			{
				return;
			}
		}
		columns.add(column);
	}

	private static TableDefinition definition(String tableName)
	{
		try
		{
			TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
			if (definition == null)
			{
				throw new IllegalArgumentException("Unknown table " + tableName);
			}
			return definition;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	/** Inserts the added rows and fills each with what the database stored, generated keys included. */
	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		return update(dataObject);
	}

	/** Writes added, changed and deleted rows; changed and deleted rows are found by primary key. */
	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		WritableDataObject data = (WritableDataObject) dataObject;
		Map<String, TableDefinition> definitions = new HashMap<>();
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			for (Row row : data.addedRows)
			{
				insert(connection, row);
			}
			for (Row row : data.updatedRows)
			{
				if (!row.changedColumns.isEmpty())
				{
					List<Object> params = new ArrayList<>();
					StringBuilder sql = new StringBuilder("UPDATE ").append(row.getTableName()).append(" SET ");
					for (String column : row.changedColumns)
					{
						sql.append(params.isEmpty() ? "" : ", ").append(column).append(" = ?");
						params.add(row.get(column));
					}
					execute(connection, sql.append(keyCondition(row, params, definitions)).toString(), params);
					row.changedColumns.clear();
				}
			}
			for (Row row : data.deletedRows)
			{
				List<Object> params = new ArrayList<>();
				execute(connection, "DELETE FROM " + row.getTableName() + keyCondition(row, params, definitions), params);
			}
			data.addedRows.clear();
			data.updatedRows.clear();
			data.deletedRows.clear();
			return dataObject;
		}
		catch (SQLException | RuntimeException e)
		{
			throw new DataAccessException("Update failed: " + e.getMessage(), e);
		}
	}

	private static void insert(Connection connection, Row row) throws SQLException
	{
		List<Object> params = new ArrayList<>(row.values.values());
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(row.getTableName()).append(" (").append(String.join(", ", row.values.keySet())).append(") VALUES (");
		for (int i = 0; i < params.size(); i++)
		{
			sql.append(i == 0 ? "?" : ", ?");
		}
		try (PreparedStatement statement = RelationalAPI.prepare(connection, sql.append(") RETURNING *").toString(), params); ResultSet rs = statement.executeQuery())
		{
			rs.next();
			ResultSetMetaData metaData = rs.getMetaData();
			for (int i = 1; i <= metaData.getColumnCount(); i++)
			{
				row.load(metaData.getColumnName(i), rs.getObject(i));
			}
		}
		row.changedColumns.clear();
	}

	/** The row's primary key as a WHERE clause; definitions keeps each table's definition for the rows that follow. */
	private static String keyCondition(Row row, List<Object> params, Map<String, TableDefinition> definitions)
	{
		List<String> key = definitions.computeIfAbsent(row.getTableName().toLowerCase(), table -> definition(table)).getPrimaryKeyColumns();
		StringBuilder sql = new StringBuilder(" WHERE ");
		for (String column : key.isEmpty() ? row.values.keySet() : key)
		{
			sql.append(sql.length() > 7 ? " AND " : "").append(column).append(" = ?");
			params.add(row.get(column));
		}
		return sql.toString();
	}

	private static int execute(Connection connection, String sql, List<Object> params) throws SQLException
	{
		try (PreparedStatement statement = RelationalAPI.prepare(connection, sql, params))
		{
			return statement.executeUpdate();
		}
	}

	public int update(UpdateQuery query) throws DataAccessException
	{
		return execute(query);
	}

	/** Runs an update or DDL query and returns the rows it changed. */
	static int execute(Query query) throws DataAccessException
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			List<Object> params = new ArrayList<>();
			return execute(connection, query.toSQL(params), params);
		}
		catch (SQLException e)
		{
			throw new DataAccessException("Update failed: " + e.getMessage(), e);
		}
	}
}
