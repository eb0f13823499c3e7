// Replaces the persistence framework's criteria: renders SQL with parameters and evaluates on fetched rows.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Criteria implements QueryConstants
{
	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive = true;
	private Criteria left;
	private Criteria right;
	private String operator;

	public Criteria(Column column, Object value, int comparator)
	{
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
	{
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, String operator, Criteria right)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria criteria)
	{
		return criteria == null ? this : new Criteria(this, "AND", criteria);
	}

	public Criteria and(Column column, Object value, int comparator)
	{
		return and(new Criteria(column, value, comparator));
	}

	public Criteria and(Column column, Object value, int comparator, boolean caseSensitive)
	{
		return and(new Criteria(column, value, comparator, caseSensitive));
	}

	public Criteria or(Criteria criteria)
	{
		return criteria == null ? this : new Criteria(this, "OR", criteria);
	}

	public String toSQL(List<Object> params)
	{
		if (operator != null)
		{
			return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
		}
		String col = column.qualifiedName();
		if (comparator == IN || comparator == NOT_IN)
		{
			List<Object> values = values();
			if (values.isEmpty())
			{
				return comparator == IN ? "1=0" : "1=1";
			}
			StringBuilder sql = new StringBuilder(col).append(comparator == IN ? " IN (" : " NOT IN (");
			for (int i = 0; i < values.size(); i++)
			{
				sql.append(i == 0 ? "?" : ",?");
				params.add(values.get(i));
			}
			return sql.append(")").toString();
		}
		if (value == null)
		{
			return col + (comparator == NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
		}
		switch (comparator)
		{
			case ENDS_WITH:
				params.add("%" + value);
				return col + (caseSensitive ? " LIKE ?" : " ILIKE ?");
			case CONTAINS:
				params.add("%" + value + "%");
				return col + (caseSensitive ? " LIKE ?" : " ILIKE ?");
			case EQUAL_IGNORE_CASE:
				params.add(value);
				return "LOWER(CAST(" + col + " AS VARCHAR)) = LOWER(?)";
			// Any comparator not handled above renders as plain equality or inequality here, while
			// the framework's criteria also support ordering and pattern comparators.
			default:
				params.add(value);
				String op = comparator == NOT_EQUAL ? " <> ?" : " = ?";
				return caseSensitive || !(value instanceof String) ? col + op : "LOWER(" + col + ")" + op.replace("?", "LOWER(?)");
		}
	}

	/** Evaluates the criteria on a fetched row; columns of other tables are not checked. */
	public boolean matches(Row row)
	{
		if (operator != null)
		{
			return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		if (column.getTableName() != null && !column.getTableName().equalsIgnoreCase(row.getTableName()))
		{
			return true;
		}
		Object actual = row.get(column.getColumnName());
		switch (comparator)
		{
			case IN:
			case NOT_IN:
				boolean found = false;
				for (Object each : values())
				{
					found |= same(actual, each, true);
				}
				return comparator == IN ? found : !found;
			case NOT_EQUAL:
				return !same(actual, value, caseSensitive);
			case ENDS_WITH:
				return actual != null && text(actual, caseSensitive).endsWith(text(value, caseSensitive));
			case CONTAINS:
				return actual != null && text(actual, caseSensitive).contains(text(value, caseSensitive));
			case EQUAL_IGNORE_CASE:
				return same(actual, value, false);
			default:
				return same(actual, value, caseSensitive);
		}
	}

	private List<Object> values()
	{
		List<Object> values = new ArrayList<>();
		if (value != null && value.getClass().isArray())
		{
			for (int i = 0; i < Array.getLength(value); i++)
			{
				values.add(Array.get(value, i));
			}
		}
		else if (value instanceof List)
		{
			values.addAll((List<?>) value);
		}
		else
		{
			values.add(value);
		}
		return values;
	}

	private static String text(Object value, boolean caseSensitive)
	{
		return caseSensitive ? String.valueOf(value) : String.valueOf(value).toLowerCase();
	}

	private static boolean same(Object actual, Object expected, boolean caseSensitive)
	{
		if (actual == null || expected == null)
		{
			return actual == expected;
		}
		if (actual instanceof Number && expected instanceof Number)
		{
			return ((Number) actual).doubleValue() == ((Number) expected).doubleValue();
		}
		return caseSensitive ? Objects.equals(String.valueOf(actual), String.valueOf(expected)) : String.valueOf(actual).equalsIgnoreCase(String.valueOf(expected));
	}
}
