package com.calvodex.rmp.gsuite.util;

import org.json.JSONObject;

/**
 * A Google Workspace response: a JSON object that is marked successful once its data is complete.
 */
public class GResponse extends JSONObject
{
	/**
	 * Returns this so calls can chain. Nothing here clears SUCCESS once it is set.
	 */
	public GResponse success()
	{
		put("SUCCESS", true);	// No I18N
		return this;
	}
}
