package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.common.LogWriter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * The configured domains (RMPDomainConfiguration with its controllers in RMPDomainControllers) and
 * the LDAP connection to a domain's controllers.
 */
public class RMPDomainHandler
{
	/**
	 * The domain's details: each column of RMPDomainConfiguration as a string property (DOMAIN_ID,
	 * DOMAIN_NAME, DEFAULT_NAMING_CONTEXT, IS_BACKUP_CONFIGURED, IS_AUTHENTICATION_REQUIRED,
	 * ADMIN_STATUS, USER_NAME, PASSWORD, LDAP_PORT, ...) and DOMAIN_CONTROLLER_LIST, an ArrayList
	 * of the controller names in order. Empty for an unknown domain.
	 */
	public static Properties getDomainDetailsById(long domainId)
	{
		return getDomainDetails(new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
	}

	/** The details (as getDomainDetailsById) of every configured domain, in the order of their ids. */
	public static ArrayList<Properties> getRMPDomainDetails()
	{
		ArrayList<Properties> domains = new ArrayList<>();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
			query.addSelectColumn(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"));
			query.addSortColumn(new SortColumn("RMPDomainConfiguration", "DOMAIN_ID", true));
			for (Iterator rows = CommonUtil.getPersistence().get(query).getRows("RMPDomainConfiguration"); rows.hasNext();)
			{
				// Each domain runs its own configuration and controller queries.
				domains.add(getDomainDetailsById((Long) ((Row) rows.next()).get("DOMAIN_ID")));
			}
		}
		catch (Exception e)
		{
			LogWriter.general.severe("RMPDomainHandler.getRMPDomainDetails " + LogWriter.getStackTrace(e));	// No I18N
		}
		return domains;
	}

	/** DOMAIN_CONTROLLER_LIST: the addresses the domain's controllers resolve to, those that resolve. */
	public static Properties getDNSDetails(Long domainId)
	{
		ArrayList<String> addresses = new ArrayList<>();
		// An unknown domain has no list, so the result holds an empty list rather than failing.
		for (Object controller : (List) getDomainDetailsById(domainId).getOrDefault("DOMAIN_CONTROLLER_LIST", new ArrayList<>()))	// No I18N
		{
			try
			{
				// Controller order is kept; names that do not resolve are skipped, so the list can
				// be shorter or empty.
				addresses.add(InetAddress.getByName(controller.toString()).getHostAddress());
			}
			catch (Exception e)
			{
				// left out
			}
		}
		Properties dnsDetails = new Properties();
		dnsDetails.put("DOMAIN_CONTROLLER_LIST", addresses);	// No I18N
		return dnsDetails;
	}

	/** Reads the domain's OU tree over LDAP into RMPOUInfo, as a backup does, through the DNS details' controllers. */
	public static void getInitialOUList(Long domainId, Properties domainDetails, Properties dnsDetails)
	{
		Properties details = new Properties();
		// dnsDetails goes in last so its DOMAIN_CONTROLLER_LIST of addresses replaces the
		// controller names of domainDetails.
		details.putAll(domainDetails);
		details.putAll(dnsDetails);
		try
		{
			DirContext context = getLdapContext(details);
			try
			{
				BackupInitiator.backupOUTree(context, domainId, details.getProperty("DEFAULT_NAMING_CONTEXT"), details.getProperty("DOMAIN_NAME"));
			}
			finally
			{
				// Closed even when the OU backup throws; errors of both are only logged.
				context.close();
			}
		}
		catch (Exception e)
		{
			LogWriter.general.severe("RMPDomainHandler.getInitialOUList " + LogWriter.getStackTrace(e));	// No I18N
		}
	}

	/** As getDomainDetailsById, for the domain name compared ignoring case. */
	public static Properties getDomainDetailsByName(String domainName)
	{
		return getDomainDetails(new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_NAME"), domainName, 22));
	}

	/** The NetBIOS name (DOMAIN_FLAT_NAME) of the domain with this name, null when it has none. */
	public static String getDomainFlatName(String domainName)
	{
		return getDomainDetailsByName(domainName).getProperty("DOMAIN_FLAT_NAME");
	}

	/** The name of the domain whose NetBIOS name (DOMAIN_FLAT_NAME) this is, compared ignoring case; "" when none has it. */
	public static String getDomainNameFromFlatName(String flatName)
	{
		return getDomainDetails(new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_FLAT_NAME"), flatName, 22)).getProperty("DOMAIN_NAME", "");
	}

	private static Properties getDomainDetails(Criteria criteria)
	{
		Properties domainDetails = new Properties();
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get("RMPDomainConfiguration", criteria);
			// An unknown domain gives empty Properties, with no DOMAIN_CONTROLLER_LIST.
			if (dataObject.isEmpty())
			{
				return domainDetails;
			}
			// When the criteria matches several rows only the first is used.
			Row row = dataObject.getFirstRow("RMPDomainConfiguration");
			for (String column : new String[] { "DOMAIN_ID", "DOMAIN_NAME", "DOMAIN_FLAT_NAME", "DEFAULT_NAMING_CONTEXT", "USER_NAME", "PASSWORD", "LDAP_PORT", "IS_BACKUP_CONFIGURED", "IS_AUTHENTICATION_REQUIRED", "ADMIN_STATUS" })	// No I18N
			{
				// Null columns are left out, because Properties rejects null values; getProperty
				// then gives null or the given default.
				if (row.get(column) != null)
				{
					domainDetails.setProperty(column, row.get(column).toString());
				}
			}

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDomainControllers"));
			query.addSelectColumn(Column.getColumn("RMPDomainControllers", "*"));
			// The row's own DOMAIN_ID is used, so the lookups by name and flat name find their
			// controllers too.
			query.setCriteria(new Criteria(Column.getColumn("RMPDomainControllers", "DOMAIN_ID"), row.get("DOMAIN_ID"), QueryConstants.EQUAL));
			// Ascending DC_ID is the order getLdapContext later tries them in.
			query.addSortColumn(new SortColumn("RMPDomainControllers", "DC_ID", true));
			ArrayList<String> controllers = new ArrayList<>();
			Iterator rows = CommonUtil.getPersistence().get(query).getRows("RMPDomainControllers");
			while (rows.hasNext())
			{
				controllers.add(((Row) rows.next()).get("DC_NAME").toString());
			}
			// put rather than setProperty, as the value is a list; getProperty returns null for
			// it, so read it with get.
			domainDetails.put("DOMAIN_CONTROLLER_LIST", controllers);
		}
		catch (Exception e)
		{
			// Columns copied before the failure are still returned, without the controller list.
			LogWriter.general.severe("RMPDomainHandler.getDomainDetails " + LogWriter.getStackTrace(e));	// No I18N
		}
		return domainDetails;
	}

	/**
	 * An LDAP connection (JNDI) to the domain, bound with its USER_NAME and PASSWORD. The
	 * controllers of DOMAIN_CONTROLLER_LIST are tried in order on LDAP_PORT. Names given to the
	 * context are full DNs, for example the DEFAULT_NAMING_CONTEXT.
	 */
	public static DirContext getLdapContext(Properties domainDetails) throws NamingException
	{
		List<String> urls = new ArrayList<>();
		// DOMAIN_CONTROLLER_LIST must be present; without it this loop throws
		// NullPointerException.
		for (Object controller : (List) domainDetails.get("DOMAIN_CONTROLLER_LIST"))
		{
			urls.add("ldap://" + controller + ":" + domainDetails.getProperty("LDAP_PORT"));	// No I18N
		}
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");	// No I18N
		// The JNDI LDAP provider takes space-separated URLs and tries them in order until one
		// connects.
		env.put(Context.PROVIDER_URL, String.join(" ", urls));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");	// No I18N
		// USER_NAME and PASSWORD must be set: Hashtable.put throws NullPointerException on a null
		// value.
		env.put(Context.SECURITY_PRINCIPAL, domainDetails.getProperty("USER_NAME"));
		env.put(Context.SECURITY_CREDENTIALS, domainDetails.getProperty("PASSWORD"));
		// Connecting and binding happen here, throwing NamingException when no controller accepts;
		// the caller closes the context.
		return new InitialDirContext(env);
	}
}
