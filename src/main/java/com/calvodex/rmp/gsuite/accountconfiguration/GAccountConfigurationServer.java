package com.calvodex.rmp.gsuite.accountconfiguration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Google Workspace accounts: USER_ID an admin's address (TYPE 0) or a domain (TYPE 1). */
public class GAccountConfigurationServer
{
	/** Adds the account of USER_ID, or updates its service account when it is there; its ACCOUNT_ID. */
	public static GResponse addNewAccount(JSONObject params)
	{
		// SUCCESS is set only when a row comes back, so a missing SUCCESS means the account was
		// not saved.
		GResponse response = new GResponse();
		String userId = params.getString("USER_ID");	// No I18N
		// Missing optional fields go in as empty strings (optString) or null (opt). The insert
		// reuses the first three entries.
		Object[] details = {params.optString("SERVICE_ACCOUNT_USER_ID"), params.optString("CREDENTIALS_FILE_LOCATION"), params.opt("ADMP_ID"), userId};	// No I18N
		// The update runs first, so an existing USER_ID in any letter case keeps its ACCOUNT_ID
		// and TYPE. A null row means none matched.
		JSONObject row = DBUtil.getFirstRow("UPDATE RMPGSuiteAccountConfiguration SET SERVICE_ACCOUNT_USER_ID = ?, CREDENTIALS_FILE_LOCATION = ?, ADMP_ID = ? WHERE LOWER(USER_ID) = LOWER(?) RETURNING ACCOUNT_ID", details);	// No I18N
		if (row == null)
		{
			// TYPE comes from the value: one containing '@' gives 0, one without gives 1.
			row = DBUtil.getFirstRow("INSERT INTO RMPGSuiteAccountConfiguration (SERVICE_ACCOUNT_USER_ID, CREDENTIALS_FILE_LOCATION, ADMP_ID, USER_ID, TYPE) VALUES (?, ?, ?, ?, ?) RETURNING ACCOUNT_ID", details[0], details[1], details[2], userId, userId.contains("@") ? 0 : 1);	// No I18N
		}
		// Null only if the insert returns no row. The response then has neither ACCOUNT_ID nor
		// SUCCESS.
		if (row != null)
		{
			response.put("ACCOUNT_ID", row.getLong("ACCOUNT_ID"));	// No I18N
			response.success();
		}
		return response;
	}

	/** ACCOUNTS of ACCOUNT_TYPE (-1 all), SIZE from the FROM-th (from 0); with NEED_TOTAL, TOTAL. */
	public static GResponse getConfiguredAccounts(JSONObject params)
	{
		GResponse response = new GResponse();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPGSuiteAccountConfiguration"));	// No I18N
			query.addSelectColumn(Column.getColumn("RMPGSuiteAccountConfiguration", "*"));	// No I18N
			// -1 leaves the query without criteria, so both types are listed.
			if (params.getInt("ACCOUNT_TYPE") != -1)
			{
				query.setCriteria(new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "TYPE"), params.getInt("ACCOUNT_TYPE"), 0));	// No I18N
			}
			// A fixed order by ACCOUNT_ID keeps successive pages from overlapping.
			query.addSortColumn(new SortColumn("RMPGSuiteAccountConfiguration", "ACCOUNT_ID", true));	// No I18N
			// The range starts at 1: FROM 0 with SIZE 10 asks for rows 1 to 10. A negative FROM is
			// taken as 0.
			query.setRange(new Range(Math.max(params.getInt("FROM"), 0) + 1, params.getInt("SIZE")));	// No I18N
			JSONArray accounts = new JSONArray();
			for (Iterator rows = CommonUtil.getPersistence().get(query).getRows("RMPGSuiteAccountConfiguration"); rows.hasNext();)	// No I18N
			{
				Row row = (Row) rows.next();
				accounts.put(new JSONObject().put("ACCOUNT_ID", row.get("ACCOUNT_ID")).put("USER_ID", row.get("USER_ID")).put("TYPE", row.get("TYPE")));	// No I18N
			}
			response.put("ACCOUNTS", accounts);	// No I18N
			if (params.optBoolean("NEED_TOTAL"))
			{
				// Counted apart from the page with the same type filter. A first parameter of -1
				// makes every row match.
				response.put("TOTAL", DBUtil.getFirstRow("SELECT COUNT(*) AS TOTAL FROM RMPGSuiteAccountConfiguration WHERE ? = -1 OR TYPE = ?", params.getInt("ACCOUNT_TYPE"), params.getInt("ACCOUNT_TYPE")).getLong("TOTAL"));	// No I18N
			}
			response.success();
		}
		catch (Exception e)
		{
			// A failure leaves out SUCCESS, but whatever was put before stays in the response.
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}

	/** The account's users from the Directory API into RMPGSuiteUsers; those it no longer lists marked deleted. */
	public static GResponse refreshAccount(long accountId, String sessionId)
	{
		GResponse response = new GResponse();
		try
		{
			// An unknown ACCOUNT_ID gives a null row, which ends in the catch below.
			JSONObject account = DBUtil.getFirstRow("SELECT USER_ID, API_URL FROM RMPGSuiteAccountConfiguration WHERE ACCOUNT_ID = ?", accountId);	// No I18N
			String userId = account.getString("USER_ID");	// No I18N
			// The domain is the text after '@'. A USER_ID without '@' is used whole, since indexOf
			// gives -1 and substring(0) returns all of it.
			URL url = new URL(account.getString("API_URL") + "/admin/directory/v1/users?domain=" + userId.substring(userId.indexOf('@') + 1));	// No I18N
			JSONObject page;
			try (InputStream in = url.openStream())
			{
				page = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			// getJSONArray throws when the response has no users key, so nothing is written then.
			JSONArray users = page.getJSONArray("users");	// No I18N
			List<String> addresses = new ArrayList<>();
			for (int i = 0; i < users.length(); i++)
			{
				JSONObject user = users.getJSONObject(i);
				String address = user.getString("primaryEmail");	// No I18N
				// A user with no name, or no fullName, is shown by address.
				String name = user.has("name") ? user.getJSONObject("name").optString("fullName", address) : address;	// No I18N
				addresses.add(address);
				// Update first, insert only when no row matched. A user seen again loses its
				// deleted mark.
				if (DBUtil.executeUpdate("UPDATE RMPGSuiteUsers SET DISPLAY_NAME = ?, IS_DELETED = FALSE WHERE ACCOUNT_ID = ? AND PRIMARY_EMAIL = ?", name, accountId, address) == 0)	// No I18N
				{
					DBUtil.executeUpdate("INSERT INTO RMPGSuiteUsers (ACCOUNT_ID, DISPLAY_NAME, PRIMARY_EMAIL) VALUES (?, ?, ?)", accountId, name, address);	// No I18N
				}
			}
			// Runs after the loop so it can compare against every address read. With an empty
			// list, NOT = ANY holds for every row, so all the account's users are marked deleted.
			DBUtil.executeUpdate("UPDATE RMPGSuiteUsers SET IS_DELETED = TRUE WHERE ACCOUNT_ID = ? AND NOT PRIMARY_EMAIL = ANY(?)", accountId, addresses.toArray(new String[0]));	// No I18N
			GUtil.getLogger().logInfo("Google Workspace account " + accountId + " refreshed by " + sessionId + ": " + addresses.size() + " users");	// No I18N
			response.put("USERS", addresses.size());	// No I18N
			response.success();	// No I18N
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
}
