// Replaces the integrated ADAudit host's tab delegation: whether a tab is delegated to the session's technician, from its delegation table.
package com.calvodex.adap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.util.CommonUtil;

import javax.servlet.http.HttpSession;

public class TabDelegation
{
	public static boolean isTabDelegated(HttpSession session, String tabName) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("ADAPTechTabDelegation", "LOGIN_ID"), session.getAttribute("ADAP_SESSION_LOGIN_ID"), QueryConstants.EQUAL)
				.and(Column.getColumn("ADAPTechTabDelegation", "TAB_NAME"), tabName, QueryConstants.EQUAL);
		return !CommonUtil.getPersistence().get("ADAPTechTabDelegation", criteria).isEmpty();
	}
}
