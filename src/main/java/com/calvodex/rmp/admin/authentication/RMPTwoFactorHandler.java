package com.calvodex.rmp.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The product's two-factor sign-in: the enrolled users (TFAEnrolledUser) and their trusted browsers (TFATrustedBrowser).
 */
public class RMPTwoFactorHandler extends ADSTwoFactorHandler
{
	/** Stores the request's browser as trusted for the user and returns its new token. */
	public static String updateTrustedBrowser(HttpServletRequest request, String loginName, String domainName, String modeName) throws DataAccessException
	{
		// Each call adds a new row with a fresh random token. Earlier tokens of the user stay
		// stored.
		String token = UUID.randomUUID().toString();
		Row row = new Row("TFATrustedBrowser");	// No I18N
		row.set("LOGIN_NAME", loginName);	// No I18N
		row.set("DOMAIN_NAME", domainName);	// No I18N
		row.set("MODE_NAME", modeName);	// No I18N
		row.set("TFA_TRUST_TOKEN", token);	// No I18N
		// The address comes from the inherited getClientIpAddr.
		row.set("IP_ADDRESS", getClientIpAddr(request));	// No I18N
		WritableDataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
		return token;
	}

	/** IS_ENROLLED and, for an enrolled user, the PAMMODULE_ID of the user's second factor. */
	public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("TFAEnrolledUser", "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false)	// No I18N
			.and(Column.getColumn("TFAEnrolledUser", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);	// No I18N
		Row row = CommonUtil.getPersistence().get("TFAEnrolledUser", criteria).getRow("TFAEnrolledUser");	// No I18N
		JSONObject details = new JSONObject().put("IS_ENROLLED", row != null);	// No I18N
		// PAMMODULE_ID is present only when the user is enrolled.
		return row == null ? details : details.put("PAMMODULE_ID", row.get("PAMMODULE_ID"));	// No I18N
	}
}
