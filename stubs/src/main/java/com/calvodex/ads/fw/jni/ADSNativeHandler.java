// Replaces the maker's native directory calls: the object count is an LDAP search against the domain's controllers.
package com.calvodex.ads.fw.jni;

import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

public class ADSNativeHandler
{
	/** The number of entries under namingContext (subtree) that match ldapFilter. */
	public static long getObjectCount(Properties domainDetails, String namingContext, String domainName, String ldapFilter) throws NamingException
	{
		DirContext context = RMPDomainHandler.getLdapContext(domainDetails);
		try
		{
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[0]);
			NamingEnumeration results = context.search(namingContext, ldapFilter, controls);
			long count = 0;
			while (results.hasMore())
			{
				results.next();
				count++;
			}
			return count;
		}
		finally
		{
			context.close();
		}
	}
}
