// Replaces the shared framework's two-factor handler: the client's address and the trusted browsers (TFATrustedBrowser).
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;

public class ADSTwoFactorHandler
{
	public static String getClientIpAddr(HttpServletRequest request)
	{
		return request.getRemoteAddr();
	}

	/** The ID of the user's trusted browser whose column (ID or TFA_TRUST_TOKEN) holds the value, or null. */
	public static Long getTrustedBrowserID(String column, String value, String loginName, String domainName) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("TFATrustedBrowser", column), value, QueryConstants.EQUAL)	// No I18N
			.and(Column.getColumn("TFATrustedBrowser", "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false)	// No I18N
			.and(Column.getColumn("TFATrustedBrowser", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);	// No I18N
		Row row = CommonUtil.getPersistence().get("TFATrustedBrowser", criteria).getRow("TFATrustedBrowser");	// No I18N
		return row == null ? null : (Long) row.get("ID");	// No I18N
	}
}
