/*
 * Buffers current-state rows for one domain's objects table and relations table and pushes them
 * into the database in bulk. The constructor binds one NoSqlWriterObject to each per-domain table
 * and reads each table's column names in column-index order. Each commit call first flushes both
 * writers when either holds 5000 or more records. It then builds a JSON row, flattens it into one
 * delimited line in column order and hands it to that table's writer. The commit methods are
 * synchronized on the instance, so concurrent callers append rows one at a time.
 */
package com.calvodex.rmp.azure.backup;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.rmp.azure.ObjCurrentInfoRecord;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.querygenerator.NoSqlWriterObject;
import com.calvodex.rmp.common.querygenerator.QueryGenerator;
import com.calvodex.rmp.common.querygenerator.QueryGeneratorFactory;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;
import com.calvodex.rmp.tables.AZURE_RELATIONS_CURRENT_DATA;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileToDBImporter
{
	/**
	 * Field separator from the query generator; it goes between the values of one row and never
	 * after the last one.
	 */
	private final String delimiter;
	private final String hexPrepender;
	
	private final QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
	/**
	 * Set to false in the constructor and never changed in this class, so every row is handed to
	 * writeData with batching off.
	 */
	private boolean isBatchEnabled;
	
	protected NoSqlWriterObject objectsCurrentInfoDumper, relationsInfoDumper ;
	/**
	 * Column names per table, each stored at its table column index; null when the lookup failed,
	 * in which case the commit methods retry it.
	 */
	private JSONArray objectsCurrentInfoTableColumns, relationsInfoTableColumns;
	
	public FileToDBImporter(long domainId)
	{
		this.delimiter = queryGenerator.getFieldDelimiter();
		this.hexPrepender = queryGenerator.getHexPrepender();
		
		this.objectsCurrentInfoDumper = new NoSqlWriterObject(AZURE_OBJ_CURRENT_DATA.getTableName(domainId));
		this.relationsInfoDumper = new NoSqlWriterObject(AZURE_RELATIONS_CURRENT_DATA.getTableName(domainId));

		this.isBatchEnabled = false;
		
		fillColumns(domainId);
	}

	private void fillColumns(Long tenantId)
	{
		if(objectsCurrentInfoTableColumns == null)
		{
			objectsCurrentInfoTableColumns = getTableColumnsSortedByIndex(AZURE_OBJ_CURRENT_DATA.getTableName(tenantId));
		}
		
		if(relationsInfoTableColumns == null)
		{
			relationsInfoTableColumns = getTableColumnsSortedByIndex(AZURE_RELATIONS_CURRENT_DATA.getTableName(tenantId));
		}	
	}

	/**
	 * Builds an array whose slot n holds the name of the column at index n; org.json pads any
	 * unfilled lower slots with nulls. Returns null when the table has no definition or the lookup
	 * throws, logging the stack trace in that case.
	 */
	private JSONArray getTableColumnsSortedByIndex(String tableName) 
	{
		try {
			TableDefinition tdef = MetaDataUtil.getTableDefinitionByName(tableName);
			if(tdef == null) {
				return null;
			}
			JSONArray columns = new JSONArray();
			List cols = tdef.getColumnNames();
			for(Object col : cols) {
				columns.put(tdef.getColumnIndex((String)col), col);
			}
			
			return columns;
		} catch (Exception e) {
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			return null;
		}
	}

	public synchronized Boolean commitObjectCurrentInfo(String objId, int azureObjectTypeInt, ObjCurrentInfoRecord objectData, long backupId, boolean accountEnabled, long tenantId)
	{
		try
		{
			// When either buffer has reached the threshold, buffered rows are pushed to the
			// database before this row is appended.
			if(fileToDBDump())
			{
				importBackupDataToDB();
			}
			
			JSONObject currData = new JSONObject();
			currData.put("OBJECT_ID",objId);
			currData.put("OBJECT_TYPE",azureObjectTypeInt);
			currData.put("CHANGE_TYPE",objectData.getChangeType().getId());
			currData.put("OBJECT_GUID",objectData.getObjectGuid());
			currData.put("OBJECT_NAME",queryGenerator.escapeImportString(objectData.getObjectDisplayName()));
			currData.put("CHANGE_DATA",queryGenerator.escapeImportString(objectData.getAggregatedChangeData().toString()));
			currData.put("BACKUP_ID",backupId);
			// The boolean becomes the text true or false when writeAttrInfo concatenates the row.
			currData.put("IS_ENABLED", accountEnabled);
			currData.put("DELETED_TIME", "-");

			// Retries the column lookup, since the constructor may have stored null here.
			if(objectsCurrentInfoTableColumns == null) {
				objectsCurrentInfoTableColumns = getTableColumnsSortedByIndex(AZURE_OBJ_CURRENT_DATA.getTableName(tenantId));
			}
			 
			// A table column with no matching key in currData makes writeAttrInfo fail and return
			// false.
			return writeAttrInfo(objectsCurrentInfoDumper, objectsCurrentInfoTableColumns, currData);
		}
		catch(Exception e)
		{
			LogWriter.azure.severe("FileToDBImporter.commitObjectCurrentInfo " + e);
			return false;
		}
	}
	
	public synchronized Boolean commitRelationCurrentInfo(long uniqueId, int relationType, int relationChangeType, long backupId, long parentObjectId, String parentObjDisplayName, long childObjectId, String childObjDisplayName, long tenantId)
	{
		try
		{
			if(fileToDBDump())
			{
				importBackupDataToDB();
			}
			
			JSONObject relationsCurrData = new JSONObject();
			relationsCurrData.put("UNIQUE_ID",uniqueId);
			relationsCurrData.put("RELATION_TYPE",relationType);
			relationsCurrData.put("RELATION_CHANGE_TYPE",relationChangeType);
			relationsCurrData.put("BACKUP_ID",backupId);
			relationsCurrData.put("FORWARD_OBJECT_ID",parentObjectId);
			relationsCurrData.put("FORWARD_OBJECT_NAME",queryGenerator.escapeImportString(parentObjDisplayName));
			relationsCurrData.put("BACKWARD_OBJECT_ID",childObjectId);
			relationsCurrData.put("BACKWARD_OBJECT_NAME",queryGenerator.escapeImportString(childObjDisplayName));
			
			if(relationsInfoTableColumns == null)
			{
				relationsInfoTableColumns = getTableColumnsSortedByIndex(AZURE_RELATIONS_CURRENT_DATA.getTableName(tenantId));
			}
			
			return writeAttrInfo(relationsInfoDumper, relationsInfoTableColumns, relationsCurrData);
		}
		catch(Exception e)
		{
			LogWriter.azure.severe("FileToDBImporter.commitRelationCurrentInfo " + e);
			return false;
		}
	}
	
	private Boolean writeAttrInfo(NoSqlWriterObject writerObject, JSONArray columns, JSONObject colsData) 
	{
		try
		{
			String data = "";
			
			int noOfCols = columns.length();
			
			// Reading starts at slot 1, so whatever sits at slot 0 is never written. Example:
			// columns [null, A, B, C] with data {A:1, B:2, C:3} gives noOfCols 4, so i runs 1 to
			// 3. A delimiter follows i=1 and i=2, which yields 1|2|3 when the delimiter is |.
			for(int i = 1; i < noOfCols ; ++i)
			{
				// JSONObject.get throws when the row lacks a column's key; the catch then returns
				// false and writeData is never reached, so no partial line is written.
				data = data + colsData.get(columns.get(i).toString());
				
				if(i+1 < noOfCols) {
					data = data + delimiter;
				}
			}
			
			writerObject.writeData(data, isBatchEnabled);
			
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			LogWriter.azure.severe("FileToDBImporter.writeAttrInfo Error while writing to file " + e);
			return false;
		}
	}
	
	public Boolean fileToDBDump()
	{
		// Either table reaching 5000 records triggers a flush of both.
		if(objectsCurrentInfoDumper.noOfRecords >= 5000 || relationsInfoDumper.noOfRecords >= 5000)
		{
			return true;
		}
		return false;
	}
	
	public void importBackupDataToDB()
	{
		try
		{
			// Objects are dumped before relations; if the first dump throws, the second is skipped
			// and the exception is only logged.
			objectsCurrentInfoDumper.dumpDataBase();
			relationsInfoDumper.dumpDataBase();
			
		}
		catch(Exception e)
		{
			LogWriter.azure.severe("FileToDBImporter.importBackupDataToDB" + e);
		}
	}

	public boolean isDBDumpSuccess()
	{
		// True only when both writers report a successful dump.
		return this.objectsCurrentInfoDumper.isDbdumpSuccess() && this.relationsInfoDumper.isDbdumpSuccess();
	}
}
