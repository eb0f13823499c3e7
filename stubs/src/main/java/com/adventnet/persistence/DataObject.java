// Replaces the persistence framework's data object: fetched rows per table, and the rows to add, update or delete.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject
{
	boolean isEmpty();

	int size(String tableName);

	Iterator getRows(String tableName);

	Iterator getRows(String tableName, Criteria criteria);

	Row getRow(String tableName);

	Row getRow(String tableName, Criteria criteria);

	Row getFirstRow(String tableName);

	void addRow(Row row);

	void updateRow(Row row);

	void deleteRow(Row row);
}
