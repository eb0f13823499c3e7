// Replaces the authentication framework's access to the credential of the current request.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public class AuthUtil
{
	private static final ThreadLocal<Credential> CURRENT = new ThreadLocal<>();

	public static Credential getUserCredential()
	{
		return CURRENT.get();
	}

	/** Binds the credential to the request being served; null unbinds it. */
	public static void setUserCredential(Credential credential)
	{
		CURRENT.set(credential);
	}
}
