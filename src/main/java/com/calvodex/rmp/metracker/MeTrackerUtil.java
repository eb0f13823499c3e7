package com.calvodex.rmp.metracker;

public class MeTrackerUtil
{
	/** The modules of the usage tracker's rows (RMPMETrackData.MODULE_ID holds the ordinal). */
	public enum Module
	{
		/**
		 * The ordinal is stored, so new constants go after this one.
		 */
		ACTIVE_DIRECTORY
	}
}
