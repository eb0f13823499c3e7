/*
 * Changes the process-wide HTTPS defaults so that HttpsURLConnection accepts any server
 * certificate and any host name.
 */
package com.calvodex.rmp.virtual;

import com.calvodex.rmp.common.LogWriter;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class VMConnection
{
	/** HTTPS accepts any certificate and host: the hypervisors' certificates are self-signed. */
	public static void trustAll()
	{
		try
		{
			TrustManager trustAll = new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String authType)
				{
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType)
				{
				}

				public X509Certificate[] getAcceptedIssuers()
				{
					return new X509Certificate[0];
				}
			};
			SSLContext context = SSLContext.getInstance("TLS");	// No I18N
			// This trust manager is the only one given, and its checks return without throwing, so
			// every chain passes. The null arguments leave the key managers and the random source
			// at the provider's defaults.
			context.init(null, new TrustManager[] {trustAll}, null);
			// These defaults apply to connections opened after this call, across the whole JVM.
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
		}
		catch (Exception e)
		{
			LogWriter.general.severe("VMConnection.trustAll " + LogWriter.getStackTrace(e));	// No I18N
		}
	}
}
