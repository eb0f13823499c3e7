// Replaces the persistence framework's join: INNER_JOIN is 2, a left join 1.
package com.adventnet.ds.query;

public class Join
{
	public static final int INNER_JOIN = 2;

	final String baseTable;
	final String referencedTable;
	final String[] baseColumns;
	final String[] referencedColumns;
	final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
	{
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.joinType = joinType;
	}

	String toSQL()
	{
		StringBuilder sql = new StringBuilder(joinType == INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ").append(referencedTable).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++)
		{
			sql.append(i == 0 ? "" : " AND ").append(baseTable).append('.').append(baseColumns[i]).append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
		}
		return sql.toString();
	}
}
