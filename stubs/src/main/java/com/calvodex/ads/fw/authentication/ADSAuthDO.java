// Replaces the shared framework's authentication module: a sign-in module (such as a PAM module) by its id.
package com.calvodex.ads.fw.authentication;

public class ADSAuthDO
{
	private final Long id;

	public ADSAuthDO(Long id)
	{
		this.id = id;
	}

	public Long getId()
	{
		return id;
	}
}
