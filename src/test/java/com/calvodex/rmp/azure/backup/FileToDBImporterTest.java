/*
 * Drives FileToDBImporter against the per-tenant tables of a fixed tenant id. These tables are
 * created as copies of the base tables and dropped in each finally block. One test checks that
 * object records are buffered and written in batches of 5000 and that tabs and backslashes survive
 * the import. The other checks how the importer reports a missing table, both on commit and on the
 * final import.
 */
package com.calvodex.rmp.azure.backup;

import static com.calvodex.rmp.ADTestDomain.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.TestRows;
import com.calvodex.rmp.azure.AzureConstants.AzureObjectType;
import com.calvodex.rmp.azure.AzureConstants.ChangeType;
import com.calvodex.rmp.azure.ObjCurrentInfoRecord;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FileToDBImporterTest
{
	private static final long TENANT = 990011;

	@Test
	void flushAtFiveThousandRecords() throws Exception
	{
		try
		{
			createTables();
			FileToDBImporter importer = new FileToDBImporter(TENANT);
			assertTrue(importer.commitRelationCurrentInfo(7, 2, 1, 1, 1, "Sales", 2, "Ann", TENANT));
			// These 5000 commits are only buffered, so the table stays empty after them.
			for (int i = 1; i <= 5000; i++)
			{
				assertTrue(importer.commitObjectCurrentInfo(String.valueOf(i), 1, record("u" + i, "User " + i), 1, true, TENANT));
			}
			assertEquals(0L, value("SELECT COUNT(*) FROM AzureObjCurrentData_" + TENANT));
			// The 5001st commit flushes the 5000 before it. It stays buffered itself until
			// importBackupDataToDB runs.
			importer.commitObjectCurrentInfo("5001", 1, record("u5001", "Tab\tand \\ back"), 1, false, TENANT);
			assertEquals(5000L, value("SELECT COUNT(*) FROM AzureObjCurrentData_" + TENANT));
			assertEquals("Ann", value("SELECT BACKWARD_OBJECT_NAME FROM AzureRelationsCurrentData_" + TENANT + " WHERE UNIQUE_ID = ?", 7));
			importer.importBackupDataToDB();
			assertTrue(importer.isDBDumpSuccess());
			// The tab and backslash come back unchanged in OBJECT_NAME and in JSON-escaped form in
			// CHANGE_DATA, and IS_ENABLED holds the false passed in.
			assertEquals("u5001 Tab\tand \\ back false {\"displayName\":\"Tab\\tand \\\\ back\",\"id\":\"u5001\"}", value("SELECT OBJECT_GUID || ' ' || OBJECT_NAME || ' ' || IS_ENABLED || ' ' || CHANGE_DATA FROM AzureObjCurrentData_" + TENANT + " WHERE OBJECT_ID = ?", 5001));
		}
		finally
		{
			dropTables();
		}
	}

	@Test
	void tableWithoutMetadata() throws Exception
	{
		try
		{
			FileToDBImporter importer = new FileToDBImporter(TENANT);
			// With no table yet, the commit returns false.
			assertFalse(importer.commitObjectCurrentInfo("1", 1, record("u1", "Ann"), 1, true, TENANT));
			// The column order is looked up again on the next commit, once the table is there.
			createTables();
			assertTrue(importer.commitObjectCurrentInfo("1", 1, record("u1", "Ann"), 1, true, TENANT));
			// Dropping the tables before the import makes the dump report failure.
			dropTables();
			importer.importBackupDataToDB();
			assertFalse(importer.isDBDumpSuccess());
		}
		finally
		{
			dropTables();
		}
	}

	/**
	 * Builds a user record with change type ADDED whose changed attributes are its id and display
	 * name.
	 */
	private static ObjCurrentInfoRecord record(String guid, String name)
	{
		ObjCurrentInfoRecord record = new ObjCurrentInfoRecord(new JSONObject(), AzureObjectType.USER).objectGuid(guid).objectName(name).changeType(ChangeType.ADDED);
		record.addChangedAttribute("id", guid);
		record.addChangedAttribute("displayName", name);
		return record;
	}

	private static void createTables() throws Exception
	{
		// LIKE ... INCLUDING ALL copies the base table's columns, defaults, constraints and
		// indexes.
		TestRows.sql("CREATE TABLE AzureObjCurrentData_" + TENANT + " (LIKE AzureObjCurrentData INCLUDING ALL)");
		TestRows.sql("CREATE TABLE AzureRelationsCurrentData_" + TENANT + " (LIKE AzureRelationsCurrentData INCLUDING ALL)");
	}

	private static void dropTables() throws Exception
	{
		// IF EXISTS lets this run twice, as it does in tableWithoutMetadata.
		TestRows.sql("DROP TABLE IF EXISTS AzureObjCurrentData_" + TENANT + ", AzureRelationsCurrentData_" + TENANT);
	}
}
