// Replaces the persistence framework's union query: column names come from the first query, the sort resolves by name.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl implements UnionQuery
{
	private final Query first;
	private final Query second;
	private final boolean retainDuplicates;
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Range range;

	public UnionQueryImpl(Query first, Query second, boolean retainDuplicates)
	{
		this.first = first;
		this.second = second;
		this.retainDuplicates = retainDuplicates;
	}

	public void setRange(Range range)
	{
		this.range = range;
	}

	public void addSortColumn(SortColumn sortColumn)
	{
		sortColumns.add(sortColumn);
	}

	public String toSQL(List<Object> params)
	{
		StringBuilder sql = new StringBuilder("SELECT * FROM ((").append(first.toSQL(params)).append(retainDuplicates ? ") UNION ALL (" : ") UNION (").append(second.toSQL(params)).append(")) union_result");
		SelectQueryImpl.appendOrderAndRange(sql, sortColumns, range, true, params);
		return sql.toString();
	}
}
