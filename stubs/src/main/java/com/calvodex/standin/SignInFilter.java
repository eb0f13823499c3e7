// Replaces the authentication framework's sign-in: every session is signed in as a technician of AAALogin.
package com.calvodex.standin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Signs each new session in as the technician that the system property signin.technician names
 * (the admin by default) and binds its credential for the request.
 */
public class SignInFilter implements Filter
{
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		HttpSession session = ((HttpServletRequest) request).getSession();
		if (session.getAttribute("CREDENTIAL") == null)
		{
			String name = System.getProperty("signin.technician", "admin");	// No I18N
			Credential credential = new Credential(name, loginId(name));
			session.setAttribute("LOGIN_NAME", name);
			session.setAttribute("CREDENTIAL", credential);
			if (GeneralUtil.isRMPIntegratedToADAP())
			{
				session.setAttribute("ADAP_SESSION_LOGIN_ID", credential.getLoginId());
			}
			if (GeneralUtil.isRMPIntegratedToADAP() || GeneralUtil.isRMPIntegratedToADMP())
			{
				session.setAttribute("username", name);	// No I18N
			}
		}
		AuthUtil.setUserCredential((Credential) session.getAttribute("CREDENTIAL"));
		try
		{
			chain.doFilter(request, response);
		}
		finally
		{
			AuthUtil.setUserCredential(null);
		}
	}

	private static Long loginId(String name) throws ServletException
	{
		try
		{
			Row login = CommonUtil.getPersistence().get("AAALogin", new Criteria(Column.getColumn("AAALogin", "NAME"), name, QueryConstants.EQUAL)).getRow("AAALogin");
			if (login != null)
			{
				return (Long) login.get("LOGIN_ID");
			}
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}
		throw new ServletException("No technician " + name + " in AAALogin");	// No I18N
	}
}
