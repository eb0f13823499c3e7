package com.calvodex.rmp.licensing;

import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.File;
import java.util.Properties;

import org.json.JSONObject;

public class LicenseUtil
{
	/** The licensed count for the environment, -1 when unlimited. */
	public static int licenseSubscriptionCount(Environment environment)
	{
		// Both environments give 10 from ProductSubscriptionInfo's map.
		return ProductSubscriptionInfo.getLimit(environment);
	}

	/** The domain's enabled user accounts, counted over LDAP on its controllers. */
	public static long getEnabledUsersCount(long domainId) throws Exception
	{
		Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
		return ADSNativeHandler.getObjectCount(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), domainDetails.getProperty("DOMAIN_NAME"), "(&(sAMAccountType=805306368)(!(isDeleted=TRUE))(!(userAccountControl:1.2.840.113556.1.4.803:=2)))");	// No I18N
	}

	/**
	 * Sets the edition and its counts (tracked: the users backed up). No key ships to verify a
	 * licence file (conf/license.xml), so the edition is Free with or without one.
	 */
	public static void setLicenseData()
	{
		// Without server.home, the file is looked for under the working directory.
		File licenseFile = new File(System.getProperty("server.home", "."), "conf" + File.separator + "license.xml");	// No I18N
		LogWriter.general.info(licenseFile.exists() ? "The licence file " + licenseFile + " cannot be verified: Free edition" : "No licence file: Free edition");	// No I18N
		ProductSubscriptionInfo.subscriptionType = EditionType.Free.ordinal();
		// The subscribed count is the Active Directory user limit, 10.
		ProductSubscriptionInfo.subscribedObjectCt = ProductSubscriptionInfo.getLimit(Environment.ad_user);
		// COALESCE turns a sum over no rows into 0 rather than null.
		JSONObject tracked = DBUtil.getFirstRow("SELECT COALESCE(SUM(COUNT_TRACKED), 0) AS TRACKED FROM RMPObjectsCount WHERE OBJECT_TYPE = ?", ObjectType.User.id);	// No I18N
		// A null row also gives 0.
		ProductSubscriptionInfo.trackedObjectCt = tracked == null ? 0 : tracked.getLong("TRACKED");
	}

	/** Records the edition and its object counts for the usage tracker (SystemParams METRACK_LICENSE_DETAILS). */
	public static void updateLicenseDetailsToMetracker()
	{
		// subscriptionType indexes EditionType.values(), so it must be a valid ordinal or this
		// throws.
		GeneralUtil.setSystemParamsValue("METRACK_LICENSE_DETAILS", new JSONObject().put("EDITION", EditionType.values()[ProductSubscriptionInfo.subscriptionType].name())	// No I18N
				.put("SUBSCRIBED_OBJECTS", ProductSubscriptionInfo.subscribedObjectCt).put("TRACKED_OBJECTS", ProductSubscriptionInfo.trackedObjectCt));	// No I18N
	}
}
