// Replaces the authentication framework's credential of a signed-in technician.
package com.adventnet.authentication;

public class Credential
{
	private final String loginName;
	private final Long loginId;

	public Credential(String loginName, Long loginId)
	{
		this.loginName = loginName;
		this.loginId = loginId;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public Long getLoginId()
	{
		return loginId;
	}
}
