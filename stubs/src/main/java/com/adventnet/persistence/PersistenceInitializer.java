// Replaces the persistence framework's initializer: reads the database settings and applies the schema on first use.
package com.adventnet.persistence;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class PersistenceInitializer
{
	private static final String SCHEMA = "/rmp_schema.sql";
	private static volatile boolean initialized;
	private static boolean coldStart;

	/** conf/database_params.conf under server.home, overridden by the system properties db.url, db.user and db.password. */
	public static Properties getDatabaseSettings()
	{
		Properties settings = new Properties();
		File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "database_params.conf");
		if (conf.exists())
		{
			try (InputStream in = new FileInputStream(conf))
			{
				settings.load(in);
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Cannot read " + conf, e);
			}
		}
		setFromSystem(settings, "url", "db.url");
		setFromSystem(settings, "username", "db.user");
		setFromSystem(settings, "password", "db.password");
		return settings;
	}

	private static void setFromSystem(Properties settings, String key, String property)
	{
		if (System.getProperty(property) != null)
		{
			settings.setProperty(key, System.getProperty(property));
		}
	}

	/** Applies the schema's missing tables once per process; the start that creates them is the cold start. */
	public static synchronized void initialize(Connection connection) throws SQLException
	{
		if (initialized)
		{
			return;
		}
		try (ResultSet rs = connection.getMetaData().getTables(null, connection.getSchema(), "systemparams", null))
		{
			coldStart = !rs.next();
		}
		try (InputStream in = PersistenceInitializer.class.getResourceAsStream(SCHEMA); Statement statement = connection.createStatement())
		{
			for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";"))
			{
				if (!ddl.isBlank())
				{
					statement.execute(ddl);
				}
			}
		}
		catch (java.io.IOException e)
		{
			throw new SQLException("Cannot read the schema " + SCHEMA, e);
		}
		initialized = true;
	}

	public static boolean isColdStart()
	{
		return coldStart;
	}
}
