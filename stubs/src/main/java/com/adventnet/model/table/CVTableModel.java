// Replaces the persistence framework's table model: the rows of a query, cells by row and column index.
package com.adventnet.model.table;

import java.util.List;

public class CVTableModel
{
	private final List<Object[]> rows;

	public CVTableModel(List<Object[]> rows)
	{
		this.rows = rows;
	}

	public int getRowCount()
	{
		return rows.size();
	}

	public Object getValueAt(int row, int column)
	{
		return rows.get(row)[column];
	}
}
