// Replaces the persistence framework's query: something that renders as parameterised SQL.
package com.adventnet.ds.query;

import java.util.List;

public interface Query
{
	String toSQL(List<Object> params);
}
