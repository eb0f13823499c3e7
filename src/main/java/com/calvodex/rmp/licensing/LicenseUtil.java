package com.calvodex.rmp.licensing;

public class LicenseUtil
{
	/** The licensed count for the environment, -1 when unlimited. */
	public static int licenseSubscriptionCount(Environment environment)
	{
		return ProductSubscriptionInfo.getLimit(environment);
	}
}
