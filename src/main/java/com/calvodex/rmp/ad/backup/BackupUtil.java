package com.calvodex.rmp.ad.backup;

import java.util.UUID;

public class BackupUtil
{
	/** The parent GUID of a domain's root in RMPOUInfo. */
	public static final UUID emptyGuid = new UUID(0L, 0L);
}
