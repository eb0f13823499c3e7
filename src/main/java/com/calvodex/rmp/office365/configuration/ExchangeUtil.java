/*
 * Holds a Runnable that opens an LDAP context for each configured domain, lists its Exchange
 * organization containers and stores names not yet seen.
 */
package com.calvodex.rmp.office365.configuration;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class ExchangeUtil
{
	/**
	 * Finds the Exchange organizations in each configured domain's configuration partition (over
	 * LDAP) and adds those not yet known to ExchangeOrganizations.
	 */
	public static class DiscoveryHandler implements Runnable
	{
		public void run()
		{
			// Searches one level below the container, with no count or time limit (0), returning
			// only the name attribute and not following links.
			SearchControls controls = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0, new String[] {"name"}, false, false);	// No I18N
			for (Properties domain : RMPDomainHandler.getRMPDomainDetails())
			{
				try
				{
					DirContext context = RMPDomainHandler.getLdapContext(domain);
					NamingEnumeration<SearchResult> results = context.search("CN=Microsoft Exchange,CN=Services,CN=Configuration," + domain.getProperty("DEFAULT_NAMING_CONTEXT"), "(objectClass=msExchOrganizationContainer)", controls);	// No I18N
					while (results.hasMore())
					{
						String name = results.next().getAttributes().get("name").get().toString();	// No I18N
						// The NOT EXISTS guard skips names already stored, so repeated discovery
						// adds no duplicate rows.
						DBUtil.executeUpdate("INSERT INTO ExchangeOrganizations (ORGANIZATION_NAME) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM ExchangeOrganizations WHERE ORGANIZATION_NAME = ?)", name, name);	// No I18N
					}
					context.close();
				}
				catch (Exception e)
				{
					// Any failure, including a domain without the Exchange container, is logged at
					// info level, and the loop goes on to the next domain.
					LogWriter.office365.info("No Exchange organization found in " + domain.getProperty("DOMAIN_NAME") + ": " + e);	// No I18N
				}
			}
		}
	}
}
