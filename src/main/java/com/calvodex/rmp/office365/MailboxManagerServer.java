package com.calvodex.rmp.office365;

import com.calvodex.rmp.util.GeneralUtil;

public class MailboxManagerServer
{
	/** Whether the mailboxes are to be refreshed once after the product is installed or patched (system parameter). */
	public static void setMailboxPPMRefreshStatusFlag(boolean flag)
	{
		// Only sets the flag. Nothing here starts a refresh.
		GeneralUtil.setSystemParamsValue("MAILBOX_PPM_REFRESH_STATUS", flag);	// No I18N
	}
}
