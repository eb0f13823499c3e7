// Replaces the persistence framework's union query.
package com.adventnet.ds.query;

public interface UnionQuery extends Query
{
	void setRange(Range range);

	void addSortColumn(SortColumn sortColumn);
}
