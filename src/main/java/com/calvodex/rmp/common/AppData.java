package com.calvodex.rmp.common;

/**
 * The product's URLs, set at start from conf/server.xml's connector.
 */
public class AppData
{
	/** http://localhost:PORT */
	public static String appUrl;
	/** http://HOST:PORT, with the connector's address or this machine's name. */
	public static String appUrlHostAddress;
}
