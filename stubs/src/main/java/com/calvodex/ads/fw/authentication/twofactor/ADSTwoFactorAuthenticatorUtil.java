// Replaces the shared framework's two-factor utility: the trusted-browser cookie's validity and name.
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class ADSTwoFactorAuthenticatorUtil
{
	/** Days a browser stays trusted: the system parameter TFA_COOKIE_VALIDITY, 0 (none trusted) when unset. */
	public static int getCookieValidity() throws DataAccessException
	{
		Row row = CommonUtil.getPersistence().get("SystemParams", new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "TFA_COOKIE_VALIDITY", QueryConstants.EQUAL)).getRow("SystemParams");	// No I18N
		return row == null ? 0 : Integer.parseInt((String) row.get("PARAM_VALUE"));	// No I18N
	}

	public static String getTwoFactorCookieName(String loginName, String domainName)
	{
		return "tfa_" + DigestUtils.sha1Hex((loginName + "@" + domainName).toLowerCase());	// No I18N
	}
}
