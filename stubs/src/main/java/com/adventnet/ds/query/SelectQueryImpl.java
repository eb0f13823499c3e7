// Replaces the persistence framework's select query, rendered as one parameterised SELECT.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
	private final Table table;
	private final List<Column> columns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;
	private Range range;
	private GroupByClause groupByClause;

	public SelectQueryImpl(Table table)
	{
		this.table = table;
	}

	public void addSelectColumn(Column column)
	{
		columns.add(column);
	}

	public void addSelectColumns(List columns)
	{
		this.columns.addAll(columns);
	}

	public List<Column> getSelectColumns()
	{
		return columns;
	}

	public void addJoin(Join join)
	{
		joins.add(join);
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public void addSortColumn(SortColumn sortColumn)
	{
		sortColumns.add(sortColumn);
	}

	public void setRange(Range range)
	{
		this.range = range;
	}

	public void setGroupByClause(GroupByClause groupByClause)
	{
		this.groupByClause = groupByClause;
	}

	public GroupByClause getGroupByClause()
	{
		return groupByClause;
	}

	public String toSQL(List<Object> params)
	{
		return toSQL(columns, params);
	}

	/** Renders the query with the given select list (the persistence layer widens it to whole rows). */
	public String toSQL(List<Column> selectColumns, List<Object> params)
	{
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < selectColumns.size(); i++)
		{
			Column column = selectColumns.get(i);
			sql.append(i == 0 ? "" : ", ").append("*".equals(column.getColumnName()) ? column.getTableName() + ".*" : column.toSQL(params));
		}
		sql.append(" FROM ").append(table.getTableName());
		for (Join join : joins)
		{
			sql.append(join.toSQL());
		}
		if (criteria != null)
		{
			sql.append(" WHERE ").append(criteria.toSQL(params));
		}
		if (groupByClause != null && !groupByClause.columns.isEmpty())
		{
			sql.append(" GROUP BY ");
			for (int i = 0; i < groupByClause.columns.size(); i++)
			{
				sql.append(i == 0 ? "" : ", ").append(groupByClause.columns.get(i).qualifiedName());
			}
		}
		appendOrderAndRange(sql, sortColumns, range, false, params);
		return sql.toString();
	}

	static void appendOrderAndRange(StringBuilder sql, List<SortColumn> sortColumns, Range range, boolean byName, List<Object> params)
	{
		for (int i = 0; i < sortColumns.size(); i++)
		{
			Column column = sortColumns.get(i).column;
			sql.append(i == 0 ? " ORDER BY " : ", ").append(byName ? column.getColumnName() : column.qualifiedName()).append(sortColumns.get(i).ascending ? " ASC" : " DESC");
		}
		if (range != null)
		{
			sql.append(range.toSQL(params));
		}
	}
}
