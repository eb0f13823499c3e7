package com.calvodex.rmp.office365.configuration;

/**
 * Its one method has an empty body, so calling it changes nothing.
 */
public class TenantConfigurationServer
{
	/** Nothing to register: the tenants are read from AzureTenantConfiguration where needed. */
	public static void registerAllO365AccountObjects()
	{
	}
}
