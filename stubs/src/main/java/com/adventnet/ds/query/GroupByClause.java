// Replaces the persistence framework's group-by clause; an empty list groups the whole result into one row.
package com.adventnet.ds.query;

import java.util.List;

public class GroupByClause
{
	final List<Column> columns;

	public GroupByClause(List columns)
	{
		this.columns = columns;
	}
}
