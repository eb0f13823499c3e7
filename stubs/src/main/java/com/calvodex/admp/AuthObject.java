// Replaces the integrated ADManager host's authorization object that its session keeps as ADMP_AUTH_OBJECT.
package com.calvodex.admp;

public class AuthObject
{
	private final Long loginId;

	public AuthObject(Long loginId)
	{
		this.loginId = loginId;
	}

	public Long getLoginId()
	{
		return loginId;
	}
}
