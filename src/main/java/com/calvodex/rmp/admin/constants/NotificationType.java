package com.calvodex.rmp.admin.constants;

/**
 * The operations a mail notification is sent for. RMPNotificationSettings.NOTIFICATION_TYPE holds
 * the ordinal, so the order stays as it is.
 */
public enum NotificationType
{
	/**
	 * A new type goes last, since inserting one shifts the ordinal of every type after it.
	 */
	ADBackup, ADRestore, ADRecycle, ADRollback, VMWareBackup, HyperVBackup, VMWareRestore, HyperVRestore
}
