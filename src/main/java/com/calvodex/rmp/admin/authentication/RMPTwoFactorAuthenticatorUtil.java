/*
 * Marks a browser as trusted for a two-factor-enrolled user with a per-user cookie, and later
 * checks that cookie. createADSTFACookie registers the browser through RMPTwoFactorHandler and
 * stores login, domain, trust token and client IP as encrypted JSON in a cookie, which addCookie
 * attaches to the response. isCookieAuthenticated reads it back through getBrowserEnrollmentId,
 * which decrypts it, matches login and domain, and resolves a stored token to a trusted-browser
 * id. A cookie validity of 0 days turns off both issuing and checking. Failures are logged and
 * yield null or false.
 */
package com.calvodex.rmp.admin.authentication;

import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.security.spec.AlgorithmParameterSpec;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class RMPTwoFactorAuthenticatorUtil extends ADSTwoFactorAuthenticatorUtil {
	private static Logger logger=Logger.getLogger("ADSLogger");
	public static void addCookie(HttpServletRequest request, HttpServletResponse response, String loginName,
			String domainName, String modeName) {
		// A null cookie means the feature is off (validity 0) or creation failed, so nothing is
		// added.
		Cookie cookie = createADSTFACookie(request, loginName, domainName, modeName);

		if (cookie != null) {
			cookie.setSecure(request.isSecure());
			response.addCookie(cookie);
		}
	 }
	
	public static Cookie createADSTFACookie(HttpServletRequest request, String loginName, String domainName, String modeName) 
	{
		try
		{
			// Validity is in days; isCookieAuthenticated checks the same value before reading any
			// cookie.
			if (getCookieValidity() == 0) 
			{
				return null;
			}
			else 
			{
				// Registers this browser server-side and returns the token that the cookie
				// carries; getBrowserEnrollmentId later looks the browser up by this token.
				String tfaTrustToken = RMPTwoFactorHandler.updateTrustedBrowser(request, loginName, domainName, modeName);
								
				JSONObject cookieParams = new JSONObject();
				cookieParams.put("loginName", loginName);
				cookieParams.put("domainName", domainName);
				cookieParams.put("tfa_token", tfaTrustToken);
				cookieParams.put("ip", RMPTwoFactorHandler.getClientIpAddr(request));
				
				// The name depends on login and domain, so each user on one browser gets a
				// separate cookie; the value is the encrypted JSON string.
				Cookie cookie = new Cookie(getTwoFactorCookieName(loginName, domainName), CipherUtil.encrypt(cookieParams.toString()));
				cookie.setPath("/");
				if(request.isSecure())
				{
					cookie.setSecure(true);
			    }
				// Max age is in seconds: a validity of 30 days gives 60*60*24*30 = 2,592,000.
				cookie.setMaxAge(60 * 60 * 24 * getCookieValidity());
				return cookie;
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return null;
	}
	
	
	/**
	 * Returns true only when validity is non-zero, the user is enrolled, the user's PAMMODULE_ID
	 * is among the request's CURRENT_AUTHDOS and the cookie resolves to a trusted browser; a
	 * missing key or a null attribute throws and ends in false.
	 */
	public static boolean isCookieAuthenticated(HttpServletRequest request, String loginName, String domainName) 
	{
		try
		{
			
			if (getCookieValidity() == 0) 
			{
				return false;
			}
			
			JSONObject tfaUserJson = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
			if (tfaUserJson.has("IS_ENROLLED") && tfaUserJson.getBoolean("IS_ENROLLED")) 
			{
				Long pamModuleId = tfaUserJson.getLong("PAMMODULE_ID");
				boolean isPamEnabled = false;
				List<ADSAuthDO> authDOs = (List<ADSAuthDO>) request.getAttribute("CURRENT_AUTHDOS");
				for (int i=0; i<authDOs.size(); i++) 
				{
					if (pamModuleId.equals(authDOs.get(i).getId())) 
					{
						isPamEnabled = true;
						break;
					}
				}
				if (isPamEnabled) 
				{
					Long enrollmentId = getBrowserEnrollmentId(request, loginName, domainName);
					if(enrollmentId!=null)
					{
						return true;
					}
				}
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return false;
	}

	public static Long getBrowserEnrollmentId(HttpServletRequest request, String loginName, String domainName)
	{
		Long enrollmentId = null;
		try
		{
			String tfaCookie = CommonUtil.getCookie(request, getTwoFactorCookieName(loginName, domainName));
			JSONObject cookieParams = null;
			if (tfaCookie != null && !tfaCookie.equals(""))
			{
				try {
						// CipherUtil is tried first; if it throws, the local decrypt below is
						// used, and if that also fails the outer catch returns null.
						cookieParams = new JSONObject(CipherUtil.decrypt(tfaCookie));
					} catch (Exception e) {
						cookieParams = new JSONObject(RMPTwoFactorAuthenticatorUtil.decrypt(tfaCookie));
					}
				
				// optString gives null for absent keys and equalsIgnoreCase(null) is false, so a
				// cookie without login or domain never matches.
				if (loginName.equalsIgnoreCase(cookieParams.optString("loginName", null)) && domainName.equalsIgnoreCase(cookieParams.optString("domainName", null))) 
				{
					// The enrollment_id lookup is used only when the cookie's IP equals the
					// current client IP; otherwise the trust token written by createADSTFACookie
					// is looked up.
					if (cookieParams.has("enrollment_id") && ADSTwoFactorHandler.getClientIpAddr(request).equalsIgnoreCase(cookieParams.optString("ip", null))) 
					{
						enrollmentId = ADSTwoFactorHandler.getTrustedBrowserID("ID", cookieParams.get("enrollment_id").toString(), loginName, domainName);
					}
					else if (cookieParams.has("tfa_token")) 
					{
						enrollmentId = ADSTwoFactorHandler.getTrustedBrowserID("TFA_TRUST_TOKEN", cookieParams.get("tfa_token").toString(), loginName, domainName);
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
		return enrollmentId;
	}
	
	/**
	 * Fallback decoder: Base64-decodes the value, then decrypts it with AES/CBC and PKCS5 padding,
	 * and turns the bytes into a String with the platform charset for the caller to parse as JSON.
	 * Exceptions reach getBrowserEnrollmentId's catch.
	 */
	private static String decrypt(String tfaCookie) throws Exception {
		
			Cipher decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			String password = "CHANGE_ME_16BYTE";
	
			SecretKeySpec secretKey =  new SecretKeySpec(password.getBytes(), "AES");
			AlgorithmParameterSpec paramSpec =  new IvParameterSpec(password.getBytes());
	
			decryptionCipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
	
			byte[] decodedData = Base64.decodeBase64(tfaCookie.getBytes());
	
			byte[] decryptedData = decryptionCipher.doFinal(decodedData);
	
			return new String(decryptedData);
	}
	

}
