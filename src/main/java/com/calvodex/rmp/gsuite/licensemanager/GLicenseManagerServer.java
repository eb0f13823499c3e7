package com.calvodex.rmp.gsuite.licensemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Licensed Google Workspace users are the users (TYPE 0) that have backup objects.
 */
public class GLicenseManagerServer
{
	/**
	 * Criteria on RMPGSuiteUsers: users of the account (every account when accountId is null),
	 * without the deleted ones when excludeDeleted is set.
	 */
	public static Criteria getUsersCriteria(Long accountId, boolean excludeDeleted)
	{
		// TYPE 0 is always required, so other user types never match, whatever the arguments.
		Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteUsers", "TYPE"), 0, 0);
		if (accountId != null)
		{
			// Each condition is ANDed onto the previous ones, so both filters can apply together.
			criteria = criteria.and(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"), accountId, 0);
		}
		if (excludeDeleted)
		{
			criteria = criteria.and(Column.getColumn("RMPGSuiteUsers", "IS_DELETED"), false, 0);
		}
		return criteria;
	}

	/**
	 * The licensed users of ACCOUNT_ID; with NEED_TOTAL their count is given as TOTAL.
	 */
	public static GResponse getLicensedUsers(JSONObject params)
	{
		GResponse response = new GResponse();
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteUsers"));
			selectQuery.addJoin(new Join("RMPGSuiteUsers", "RMPGSuiteBackupObjects", new String[] {"USER_UNIQUE_ID"}, new String[] {"USER_UNIQUE_ID"}, 2));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"));
			// Grouped by USER_UNIQUE_ID so a user with many backup objects counts once.
			selectQuery.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"))));
			// optLong gives 0 when ACCOUNT_ID is missing, so 0 is passed as the account id, not
			// null.
			selectQuery.setCriteria(getUsersCriteria(params.optLong("ACCOUNT_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (params.optBoolean("NEED_TOTAL"))
			{
				// The number of grouped rows, that is, the number of distinct users.
				response.put("TOTAL", dataObject.size("RMPGSuiteUsers"));
			}
			response.success();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
}
