package com.calvodex.rmp.ad.gpo.policies;

import java.io.File;

public class PolicySettingUtil
{
	/** The files of the folder with the extension; null when the folder is missing. */
	public static File[] finder(String dir, String extension)
	{
		// The suffix match is case-sensitive, so "txt" matches "a.txt" but not "a.TXT".
		return new File(dir).listFiles((folder, name) -> name.endsWith("." + extension));
	}
}
