package com.calvodex.rmp.office365.flowhandler;

/**
 * Calling registerExchangeServers any number of times changes nothing.
 */
public class ExchangeServerManager
{
	/** Nothing to register: the organizations are read from ExchangeOrganizations where needed. */
	public static void registerExchangeServers()
	{
	}
}
