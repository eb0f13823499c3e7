package com.calvodex.rmp.jni;

/**
 * The native calls of the file-mounter driver (Windows only); nothing calls them at run time here.
 */
public class RMPMountManager
{
	/**
	 * The native library must be loaded before any call, or it throws UnsatisfiedLinkError.
	 */
	public static native int deleteRMPDriver();

	public static native int uninstallVdk(String vdkPath);
}
