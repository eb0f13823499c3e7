// Replaces the persistence framework's update query, rendered as one parameterised UPDATE.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery
{
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	public void setUpdateColumn(String columnName, Object value)
	{
		values.put(columnName, value);
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public String toSQL(List<Object> params)
	{
		StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
		int i = 0;
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			sql.append(i++ == 0 ? "" : ", ").append(entry.getKey()).append(" = ?");
			params.add(entry.getValue());
		}
		if (criteria != null)
		{
			sql.append(" WHERE ").append(criteria.toSQL(params));
		}
		return sql.toString();
	}
}
