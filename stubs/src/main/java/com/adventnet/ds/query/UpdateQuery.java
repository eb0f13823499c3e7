// Replaces the persistence framework's update query.
package com.adventnet.ds.query;

public interface UpdateQuery extends Query
{
	void setUpdateColumn(String columnName, Object value);

	void setCriteria(Criteria criteria);
}
