package com.calvodex.rmp.settings;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import org.json.JSONObject;

public class DomainSettings
{
	/** The domain's ADMIN_STATUS: 0 when it is disabled, -1 for an unknown domain. */
	public static int getDomainStatus(Long domainId)
	{
		String adminStatus = RMPDomainHandler.getDomainDetailsById(domainId).getProperty("ADMIN_STATUS");
		// -1 only when the property is absent. Otherwise it must be numeric text.
		return adminStatus == null ? -1 : Integer.parseInt(adminStatus);
	}

	/**
	 * Adds the Active Directory domain this machine belongs to (USERDNSDOMAIN, set on a Windows
	 * member of a domain) when no domain is configured yet, its controllers found by its DNS name.
	 */
	public static void checkForDomainDiscovery()
	{
		String domainName = System.getenv("USERDNSDOMAIN");	// No I18N
		if (domainName == null || !RMPDomainHandler.getRMPDomainDetails().isEmpty())
		{
			LogWriter.general.info("No domain to discover: " + (domainName == null ? "this machine is in no domain" : "domains are configured"));	// No I18N
			return;
		}
		// Lower-cased before both inserts. Example: CORP.EXAMPLE.COM becomes corp.example.com,
		// with naming context DC=corp,DC=example,DC=com.
		domainName = domainName.toLowerCase();
		JSONObject domain = DBUtil.getFirstRow("INSERT INTO RMPDomainConfiguration (DOMAIN_NAME, DEFAULT_NAMING_CONTEXT) VALUES (?, ?) RETURNING DOMAIN_ID", domainName, "DC=" + domainName.replace(".", ",DC="));	// No I18N
		if (domain != null)
		{
			// The domain's DNS name is stored as its controller, so controllers are found through
			// that name. This only runs when the insert returned a DOMAIN_ID.
			DBUtil.executeUpdate("INSERT INTO RMPDomainControllers (DOMAIN_ID, DC_NAME) VALUES (?, ?)", domain.get("DOMAIN_ID"), domainName);	// No I18N
			LogWriter.general.info("Discovered the domain " + domainName + ": " + domain);	// No I18N
		}
	}
}
