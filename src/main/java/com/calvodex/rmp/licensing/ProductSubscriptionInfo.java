package com.calvodex.rmp.licensing;

import java.util.EnumMap;
import java.util.Map;

/**
 * The edition in force and its limits. Without a licence file it is the Free edition.
 */
public class ProductSubscriptionInfo
{
	/** The ordinal of the EditionType in force. */
	public static int subscriptionType = EditionType.Free.ordinal();

	/** The licensed Active Directory user objects, -1 for no limit; the tracked ones; whether they are more. */
	public static long subscribedObjectCt = -1;
	/**
	 * Stays 0 until setLicenseData sums the tracked users.
	 */
	public static long trackedObjectCt;
	public static boolean isObjectLimitExceeded;

	/** -1 means no limit. */
	private static final Map<Environment, Integer> FREE_LIMITS = new EnumMap<>(Map.of(Environment.gsuite_user, 10, Environment.ad_user, 10));

	/**
	 * An environment absent from the map gets 0.
	 */
	public static int getLimit(Environment environment)
	{
		return FREE_LIMITS.getOrDefault(environment, 0);
	}
}
