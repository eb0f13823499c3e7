package com.calvodex.rmp.licensing;

import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.Properties;

public class LicenseUtil
{
	/** The licensed count for the environment, -1 when unlimited. */
	public static int licenseSubscriptionCount(Environment environment)
	{
		return ProductSubscriptionInfo.getLimit(environment);
	}

	/** The domain's enabled user accounts, counted over LDAP on its controllers. */
	public static long getEnabledUsersCount(long domainId) throws Exception
	{
		Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
		return ADSNativeHandler.getObjectCount(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), domainDetails.getProperty("DOMAIN_NAME"), "(&(sAMAccountType=805306368)(!(isDeleted=TRUE))(!(userAccountControl:1.2.840.113556.1.4.803:=2)))");	// No I18N
	}
}
