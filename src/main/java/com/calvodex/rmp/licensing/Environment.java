package com.calvodex.rmp.licensing;

/**
 * The licensed counts of the product.
 */
public enum Environment
{
	/**
	 * Each constant is a key of the limits map in ProductSubscriptionInfo.
	 */
	gsuite_user, ad_user
}
