/*
 * Servlet filter that passes an API request on only if the session is delegated the "rmp" tab and
 * the domain named in the request is among the user's delegated domains; otherwise it writes a
 * JSON error body and does not call the chain. Both checks go through reflection: a static
 * isTabDelegated(HttpSession, String) on the class configured as HDT_AUDIT_HANDLER, and
 * Reflector.domainDelegationMethod for the domain list. getDomainName pulls the domain from the
 * "req" JSON parameter, lowercased to match the delegated names. /restoreAudit/save may also pass
 * for users delegated the "reports" tab.
 */
package com.calvodex.rmp.admin.filter;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.Reflector;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class APIFilter implements Filter{
	/**
	 * Keys that may hold a numeric domain id in the req JSON, in lookup order; getDomainName uses
	 * the first one present.
	 */
	public static final ArrayList<String> DOMAINIDLIST = new ArrayList<String>(Arrays.asList(
			new String[] { "DOMAIN_ID", "d", "domainId" }));
	
	/**
	 * Stays null when HDT_AUDIT_HANDLER is blank or the class or method cannot be loaded; doFilter
	 * invokes it with a null target, so the method must be static, and a null here sends every
	 * request to doFilter's catch.
	 */
	public static Method rmpDelegationMethod = null;

	static {
		try {
			String extHDTAuditHandlerClassname = GeneralUtil.getIntegrationParam("HDT_AUDIT_HANDLER", null);

			if (StringUtils.isNotBlank(extHDTAuditHandlerClassname)) {
				Class<?> extHDTAuditHandlerClass = Class.forName(extHDTAuditHandlerClassname);
				Class<?>[] argTypes = new Class<?>[] { HttpSession.class, String.class };

				rmpDelegationMethod = extHDTAuditHandlerClass.getMethod("isTabDelegated", argTypes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doFilter(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterChain) throws IOException, ServletException {
		try{
			HttpServletRequest request = (HttpServletRequest)servletrequest;
			HttpServletResponse response = (HttpServletResponse)servletresponse;
			
			response.setCharacterEncoding("UTF-8");
			HttpSession session=request.getSession();
			String domainName = getDomainName(request);
			String urlPath=request.getRequestURI();
			/** Restore audit save is also allowed for users delegated the reports tab **/
			boolean isRoleDelegateExcludeUrl = false;
			if(urlPath.equals("/restoreAudit/save"))
			{
				// The save payload names its domain under "domainName", a key getDomainName does
				// not read; it is lowercased to match isDomainDelegated's list.
				JSONObject reqData = new JSONObject(request.getParameter("req"));
				String reqDomainName = null;
				if(reqData.has("domainName")) 
					reqDomainName = reqData.get("domainName").toString().toLowerCase();
				// Reports-tab users pass only if that payload domain is delegated; without
				// domainName the check gets null, throws inside isDomainDelegated and yields
				// false.
				isRoleDelegateExcludeUrl = (boolean) rmpDelegationMethod.invoke(null,session,"reports") ? isDomainDelegated(request,reqDomainName):false;
			}
		    // When the save exception holds, the rmp-tab call is skipped by short-circuit; either
		    // way the domain from getDomainName must also be delegated.
		    if((isRoleDelegateExcludeUrl || (boolean) rmpDelegationMethod.invoke(null,session,"rmp")) && isDomainDelegated(request, domainName)){
		    	filterChain.doFilter(servletrequest, servletresponse);
		    }
		    else {
		    	JSONObject respData = new JSONObject();
				// The 401 code goes only into the JSON body; the HTTP status is not changed here.
				respData.put("errorCode", HttpServletResponse.SC_UNAUTHORIZED);
				respData.put("errorMsg", "rmp.common.noAuthorization");
				LogWriter.general.info("API Filter : NO Authorization | URL ->" + urlPath + " | domainName ->"+domainName);
				response.getWriter().print(respData);
			}
		}
		catch (Exception e){
			// Any exception ends the request here without calling the chain.
			e.printStackTrace();
			LogWriter.general.info("APIFiler Exception : "+((HttpServletRequest)servletrequest).getServletPath()+e);
		}
	}
	
	private boolean isDomainDelegated(HttpServletRequest request,String domainName){
		try{
			HttpSession session = request.getSession();
			// A request naming no domain has nothing to restrict, so it passes.
			if(domainName.isEmpty() || domainName.equals("")) {
				return true;
			}
			Long sessionLoginId = (Long)session.getAttribute("ADAP_SESSION_LOGIN_ID");
			ArrayList domainList = (ArrayList)Reflector.domainDelegationMethod.invoke(null,sessionLoginId);
			// An all-domains entry first in the list, as a message key or plain text, means every
			// domain is delegated. An empty list throws here and gives false.
			boolean isdomainlist = !String.valueOf(domainList.get(0)).startsWith("adap.common.text.All_Domains") && !String.valueOf(domainList.get(0)).startsWith("All Domains");
			if(!isdomainlist){
				return true;
			}
			ArrayList<String> domainFQNList = new ArrayList<>();
			Iterator itr = domainList.iterator();
			while(itr.hasNext()){
				String domainDeleg = (String) itr.next();
				String domainfqdn = RMPDomainHandler.getDomainNameFromFlatName(domainDeleg);
				// Each flat name becomes its FQDN when one is found, else it is kept; both are
				// lowercased to match the lowercased domainName.
				domainFQNList.add(!domainfqdn.isEmpty() ? domainfqdn.toLowerCase() : domainDeleg.toLowerCase());
			}
			if(! domainFQNList.contains(domainName)){
				return false;
			}
		}catch (Exception ex)
        {
			ex.printStackTrace();
            return false;
        }
		
		return true;
	}
	
	private String getDomainName(HttpServletRequest request){
		String domainName="";
		 try{
	        	// Without a req parameter the domain stays empty, which isDomainDelegated lets
	        	// through.
	        	if(request.getParameterMap().containsKey("req")){
					JSONObject req=new JSONObject(request.getParameter("req"));
					if(req.has("domain")) {
						domainName = req.get("domain").toString();
					}
					else if(req.has("filter") && req.get("filter") instanceof JSONObject){
						JSONObject filter=req.getJSONObject("filter");
						if(filter.has("domain")) {
							Long domainId=filter.getLong("domain");
							// Id 0 leaves the name empty; otherwise the name is the domain
							// record's DOMAIN_NAME.
							domainName = domainId==null || domainId==0 ? domainName : RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME");
						}
					}
					else{
						Long domainId=0L;
						for(int i=0;i<DOMAINIDLIST.size();i++){
							// Only the first key present is used, even when its id is 0:
							// {"DOMAIN_ID":0,"d":5} yields an empty name.
							if(req.has(DOMAINIDLIST.get(i))){
								domainId=req.getLong(DOMAINIDLIST.get(i));
								domainName = domainId!=0 ? RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME") :domainName;
								break;
							}
						}
					}
				}
	        }catch (Exception ex) {
	            ex.printStackTrace();
	        }

		// Lowercased for comparison; an exception while parsing leaves whatever was found before
		// it, usually the empty string.
		return domainName.toLowerCase();
	}
}
