package com.calvodex.rmp.common.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.postgresql.PGConnection;

/**
 * Collects a table's rows as import lines and loads them with PostgreSQL's COPY, each loaded row
 * replacing the table's row of the same primary key.
 */
public class NoSqlWriterObject
{
	private final String tableName;
	private StringBuilder lines = new StringBuilder();
	public int noOfRecords;
	private boolean dumpSuccess = true;

	public NoSqlWriterObject(String tableName)
	{
		this.tableName = tableName;
	}

	/** The lines wait for dumpDataBase whether or not the caller batches. */
	public void writeData(String line, boolean isBatchEnabled)
	{
		// The line must already be COPY text with escaped fields, or a tab or newline inside a
		// value splits the row.
		lines.append(line).append('\n');
		noOfRecords++;
	}

	/** Loads the waiting lines in one transaction and empties the buffer; a failure stays reported by isDbdumpSuccess. */
	public void dumpDataBase() throws Exception
	{
		// Emptied before the load, so a later call never sends these lines again, whether or not
		// this load succeeds.
		String data = lines.toString();
		lines = new StringBuilder();
		noOfRecords = 0;
		if (data.isEmpty())
		{
			return;
		}
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement())
		{
			// One transaction: the delete and the insert commit together, and ON COMMIT DROP
			// removes the temp table at that commit.
			connection.setAutoCommit(false);
			List<String> key = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKeyColumns();
			String match = key.stream().map(column -> "t." + column + " = s." + column).collect(Collectors.joining(" AND "));	// No I18N
			// LIKE copies the column order, so each line's fields follow the table's columns.
			statement.execute("CREATE TEMP TABLE import_rows (LIKE " + tableName + ") ON COMMIT DROP");	// No I18N
			connection.unwrap(PGConnection.class).getCopyAPI().copyIn("COPY import_rows FROM STDIN", new StringReader(data));	// No I18N
			// Deleting the matching keys first turns the insert into a replacement rather than a
			// duplicate-key failure.
			statement.execute("DELETE FROM " + tableName + " t USING import_rows s WHERE " + match);	// No I18N
			// Where a key comes twice, the line written last wins.
			statement.execute("INSERT INTO " + tableName + " SELECT DISTINCT ON (" + String.join(", ", key) + ") * FROM import_rows ORDER BY " + String.join(", ", key) + ", ctid DESC");	// No I18N
			connection.commit();
		}
		catch (Exception e)
		{
			dumpSuccess = false;
			throw e;
		}
	}

	public boolean isDbdumpSuccess()
	{
		return dumpSuccess;
	}
}
