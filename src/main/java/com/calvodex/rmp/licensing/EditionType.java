package com.calvodex.rmp.licensing;

import java.util.EnumSet;
import java.util.Set;

/**
 * The editions and the features each includes. ProductSubscriptionInfo.subscriptionType holds the
 * ordinal, so the order stays as it is. Expired is a licence whose term has ended: no feature.
 */
public enum EditionType
{
	/**
	 * Free and Standard include the same feature, so checkSubscription gives the same answers for
	 * both.
	 */
	Free(EnumSet.of(FunctionalityModel.InstantBackup)),
	Standard(EnumSet.of(FunctionalityModel.InstantBackup)),
	Expired(EnumSet.noneOf(FunctionalityModel.class));

	public final Set<FunctionalityModel> features;

	private EditionType(Set<FunctionalityModel> features)
	{
		this.features = features;
	}
}
