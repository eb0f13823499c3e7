// Replaces the persistence framework's select query.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query
{
	void addSelectColumn(Column column);

	void addSelectColumns(List columns);

	List<Column> getSelectColumns();

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	void addSortColumn(SortColumn sortColumn);

	void setRange(Range range);

	void setGroupByClause(GroupByClause groupByClause);

	GroupByClause getGroupByClause();
}
