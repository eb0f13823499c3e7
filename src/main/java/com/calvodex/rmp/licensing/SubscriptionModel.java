package com.calvodex.rmp.licensing;

public class SubscriptionModel
{
	/** Whether the edition in force includes the feature. */
	public static boolean checkSubscription(FunctionalityModel feature)
	{
		// An ordinal outside EditionType throws ArrayIndexOutOfBoundsException.
		return EditionType.values()[ProductSubscriptionInfo.subscriptionType].features.contains(feature);
	}
}
