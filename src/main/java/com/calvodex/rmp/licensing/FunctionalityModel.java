package com.calvodex.rmp.licensing;

/**
 * The licensed features that SubscriptionModel checks.
 */
public enum FunctionalityModel
{
	/**
	 * The EditionType feature sets list these constants. Expired's set is empty.
	 */
	InstantBackup
}
