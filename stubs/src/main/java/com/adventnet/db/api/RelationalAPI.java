// Replaces the persistence framework's relational API: JDBC connections to PostgreSQL and raw query execution.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RelationalAPI
{
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	/** A new connection; the schema is applied on the first one. */
	public Connection getConnection() throws SQLException
	{
		Properties settings = PersistenceInitializer.getDatabaseSettings();
		Properties props = new Properties();
		props.setProperty("user", settings.getProperty("username", "postgres"));
		props.setProperty("password", settings.getProperty("password", ""));
		// Strings are sent untyped, so PostgreSQL converts them to the column's type.
		props.setProperty("stringtype", "unspecified");
		Connection connection = DriverManager.getConnection(settings.getProperty("url"), props);
		PersistenceInitializer.initialize(connection);
		return connection;
	}

	public DataSet executeQuery(Query query, Connection connection) throws SQLException
	{
		List<Object> params = new ArrayList<>();
		PreparedStatement statement = prepare(connection, query.toSQL(params), params);
		return new DataSet(statement, statement.executeQuery());
	}

	public static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException
	{
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++)
		{
			statement.setObject(i + 1, params.get(i));
		}
		return statement;
	}
}
