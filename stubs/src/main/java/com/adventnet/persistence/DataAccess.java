// Replaces the persistence framework's static data access.
package com.adventnet.persistence;

import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.bean.BeanUtil;

public class DataAccess
{
	public static DataObject get(SelectQuery query) throws DataAccessException
	{
		return ((Persistence) BeanUtil.lookup("Persistence")).get(query);
	}

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		return ((Persistence) BeanUtil.lookup("Persistence")).get(tableName, criteria);
	}

	public static void alterTable(AlterTableQueryImpl query) throws DataAccessException
	{
		PersistenceImpl.execute(query);
	}
}
