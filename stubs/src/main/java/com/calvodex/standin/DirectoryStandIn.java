// Replaces an Active Directory domain controller: an in-memory LDAP server on 127.0.0.1 holding the sample domain of sample-domain.ldif.
package com.calvodex.standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Start with main (the port is the system property standin.ldap.port, 3890 when unset) or with
 * start(port) from a test (0 picks a free port, see getListenPort()). The server checks no schema,
 * so entries carry Active Directory attributes as they are. Filters with the bitwise AND matching rule
 * of Active Directory, such as (userAccountControl:1.2.840.113556.1.4.803:=2), are answered too.
 */
public class DirectoryStandIn
{
	public static final String BASE_DN = "DC=sample,DC=local";

	private static final String BIT_AND = "1.2.840.113556.1.4.803";

	public static void main(String[] args) throws Exception
	{
		InMemoryDirectoryServer server = start(Integer.getInteger("standin.ldap.port", 3890));
		System.out.println("Directory stand-in for " + BASE_DN + " on ldap://127.0.0.1:" + server.getListenPort());
	}

	public static InMemoryDirectoryServer start(int port) throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), port, null));
		BitwiseFilters bitwiseFilters = new BitwiseFilters();
		config.addInMemoryOperationInterceptor(bitwiseFilters);
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		bitwiseFilters.server = server;
		server.importFromLDIF(true, new LDIFReader(DirectoryStandIn.class.getResourceAsStream("/sample-domain.ldif")));
		server.startListening();
		return server;
	}

	/**
	 * The in-memory server has no extensible matching. Each bitwise component becomes an OR of
	 * equality filters over the attribute's stored values that satisfy it, so the server evaluates
	 * the rest of the filter as usual.
	 */
	private static class BitwiseFilters extends InMemoryOperationInterceptor
	{
		private InMemoryDirectoryServer server;

		@Override
		public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException
		{
			SearchRequest searchRequest = request.getRequest().duplicate();
			searchRequest.setFilter(rewrite(searchRequest.getFilter()));
			request.setRequest(searchRequest);
		}

		private Filter rewrite(Filter filter) throws LDAPException
		{
			switch (filter.getFilterType())
			{
				case Filter.FILTER_TYPE_AND:
					return Filter.createANDFilter(rewrite(filter.getComponents()));
				case Filter.FILTER_TYPE_OR:
					return Filter.createORFilter(rewrite(filter.getComponents()));
				case Filter.FILTER_TYPE_NOT:
					return Filter.createNOTFilter(rewrite(filter.getNOTComponent()));
				case Filter.FILTER_TYPE_EXTENSIBLE_MATCH:
					// Only the bitwise AND rule is handled, and other rules are refused here,
					// unlike Active Directory, which also answers the bitwise OR rule and
					// LDAP_MATCHING_RULE_IN_CHAIN.
					if (!BIT_AND.equals(filter.getMatchingRuleID()))
					{
						throw new LDAPException(ResultCode.INAPPROPRIATE_MATCHING, "Unsupported matching rule " + filter.getMatchingRuleID());
					}
					long mask = Long.parseLong(filter.getAssertionValue());
					TreeSet<String> values = new TreeSet<>();
					for (SearchResultEntry entry : server.search(BASE_DN, SearchScope.SUB, Filter.createPresenceFilter(filter.getAttributeName()), filter.getAttributeName()).getSearchEntries())
					{
						for (String value : entry.getAttributeValues(filter.getAttributeName()))
						{
							values.add(value);
						}
					}
					List<Filter> matches = new ArrayList<>();
					for (String value : values)
					{
						if ((Long.parseLong(value) & mask) == mask)
						{
							matches.add(Filter.createEqualityFilter(filter.getAttributeName(), value));
						}
					}
					return Filter.createORFilter(matches);
				default:
					return filter;
			}
		}

		private Filter[] rewrite(Filter[] filters) throws LDAPException
		{
			Filter[] rewritten = new Filter[filters.length];
			for (int i = 0; i < filters.length; i++)
			{
				rewritten[i] = rewrite(filters[i]);
			}
			return rewritten;
		}
	}
}
