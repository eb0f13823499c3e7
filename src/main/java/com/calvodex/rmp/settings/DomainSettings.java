package com.calvodex.rmp.settings;

import com.calvodex.rmp.util.RMPDomainHandler;

public class DomainSettings
{
	/** The domain's ADMIN_STATUS: 0 when it is disabled, -1 for an unknown domain. */
	public static int getDomainStatus(Long domainId)
	{
		String adminStatus = RMPDomainHandler.getDomainDetailsById(domainId).getProperty("ADMIN_STATUS");
		return adminStatus == null ? -1 : Integer.parseInt(adminStatus);
	}
}
