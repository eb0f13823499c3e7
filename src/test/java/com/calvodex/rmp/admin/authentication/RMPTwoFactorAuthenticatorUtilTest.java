/*
 * Checks the trusted-browser cookie of two-factor sign-in against the database rows the code reads
 * and writes. Each test runs between enroll, which stores a cookie validity of 30 and enrolls ann
 * and bob in d.local, and clean, which also removes the TFATrustedBrowser rows the code under test
 * adds. Requests are dynamic proxies that fix the client address, the one cookie sent and the
 * signed-in module id. A test can therefore change one of these and check whether the cookie still
 * holds.
 */
package com.calvodex.rmp.admin.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.rmp.ADTestDomain;
import com.calvodex.rmp.TestRows;

import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RMPTwoFactorAuthenticatorUtilTest
{
	@BeforeEach
	void enroll() throws Exception
	{
		TestRows.sql("INSERT INTO SystemParams (PARAM_NAME, PARAM_VALUE) VALUES (?, ?)", "TFA_COOKIE_VALIDITY", "30");
		TestRows.sql("INSERT INTO TFAEnrolledUser VALUES (?, ?, ?), (?, ?, ?)", "ann", "d.local", 7, "bob", "d.local", 7);
	}

	@AfterEach
	void clean() throws Exception
	{
		TestRows.sql("DELETE FROM SystemParams WHERE PARAM_NAME = ?", "TFA_COOKIE_VALIDITY");
		TestRows.sql("DELETE FROM TFAEnrolledUser WHERE DOMAIN_NAME = ?", "d.local");
		TestRows.sql("DELETE FROM TFATrustedBrowser WHERE DOMAIN_NAME = ?", "d.local");
	}

	/** From 10.0.0.N, signed in through the PAM module. */
	static HttpServletRequest request(int n, Cookie cookie, long pam)
	{
		// Answers only four methods. Any other returns null, which ends in a NullPointerException
		// from the proxy for a method that returns a primitive.
		return (HttpServletRequest) Proxy.newProxyInstance(Cookie.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) -> switch (m.getName())
		{
			case "getRemoteAddr" -> "10.0.0." + n;
			case "isSecure" -> false;
			case "getCookies" -> new Cookie[] { cookie };
			// Whatever attribute name is asked for, the answer is a list holding one ADSAuthDO
			// built from the module id.
			case "getAttribute" -> List.of(new ADSAuthDO(pam));
			default -> null;
		});
	}

	static Cookie trust() throws Exception
	{
		return RMPTwoFactorAuthenticatorUtil.createADSTFACookie(request(5, new Cookie("x", ""), 7), "ann", "d.local", "PAM");
	}

	@Test
	void trustedBrowserHoldsForItsUserAndModuleWhileValidityLasts() throws Exception
	{
		Cookie cookie = trust();
		// The validity of 30 days comes back as 30 × 24 × 3600 = 2,592,000 seconds of cookie
		// lifetime.
		assertEquals(30 * 24 * 3600, cookie.getMaxAge());
		// Login and domain names in a different case still match.
		assertTrue(RMPTwoFactorAuthenticatorUtil.isCookieAuthenticated(request(5, cookie, 7), "Ann", "D.local"));
		// Module 8 instead of 7 rejects the same cookie.
		assertFalse(RMPTwoFactorAuthenticatorUtil.isCookieAuthenticated(request(5, cookie, 8), "ann", "d.local"));
		Cookie bob = new Cookie(RMPTwoFactorAuthenticatorUtil.getTwoFactorCookieName("bob", "d.local"), cookie.getValue());
		// The value copied under bob's cookie name does not authenticate bob.
		assertFalse(RMPTwoFactorAuthenticatorUtil.isCookieAuthenticated(request(5, bob, 7), "bob", "d.local"));
		// With a validity of 0, no cookie is created, and the one issued before stops holding.
		TestRows.sql("UPDATE SystemParams SET PARAM_VALUE = ? WHERE PARAM_NAME = ?", "0", "TFA_COOKIE_VALIDITY");
		assertNull(trust());
		assertFalse(RMPTwoFactorAuthenticatorUtil.isCookieAuthenticated(request(5, cookie, 7), "ann", "d.local"));
	}

	@Test
	void olderCookieHoldsForItsAddressOnly() throws Exception
	{
		trust();
		// The ID of the trusted-browser row that trust just wrote, which the older cookie refers
		// to.
		long id = (Long) ADTestDomain.value("SELECT ID FROM TFATrustedBrowser WHERE LOGIN_NAME = ?", "ann");
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] key = "CHANGE_ME_16BYTE".getBytes();
		// Builds a cookie value in the older form: the JSON is encrypted with
		// AES/CBC/PKCS5Padding, with the same 16 bytes as key and IV, and the result is
		// Base64-encoded.
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
		byte[] json = ("{loginName:ann,domainName:'d.local',ip:'10.0.0.5',enrollment_id:" + id + "}").getBytes();
		Cookie cookie = new Cookie(RMPTwoFactorAuthenticatorUtil.getTwoFactorCookieName("ann", "d.local"), Base64.getEncoder().encodeToString(aes.doFinal(json)));
		assertEquals(id, RMPTwoFactorAuthenticatorUtil.getBrowserEnrollmentId(request(5, cookie, 7), "ann", "d.local"));
		assertNull(RMPTwoFactorAuthenticatorUtil.getBrowserEnrollmentId(request(6, cookie, 7), "ann", "d.local"));
	}
}
