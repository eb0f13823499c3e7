package com.calvodex.rmp.es.security;

import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

public class CertificateGenerator
{
	/** The node's TLS key and certificate by keytool in ES_CONF_PATH/NODE.p12; the password is in SystemParams. */
	public static void generateAllCertificates(NodeConfiguration node, boolean replace) throws Exception
	{
		File keyStore = new File(RmpPaths.ES_CONF_PATH, node.nodeName + ".p12");	// No I18N
		// An existing keystore is kept unless replace is set, so the password already stored still
		// opens it.
		if (keyStore.exists() && !replace)
		{
			return;
		}
		keyStore.getParentFile().mkdirs();
		// keytool will not add an alias that already exists in the keystore, so the old file goes
		// first.
		keyStore.delete();
		// 130 random bits in base 32 give at most 26 characters.
		String password = new BigInteger(130, new SecureRandom()).toString(32);
		LogWriter.elasticsearch.info(String.join("\n", ProcessUtil.executeAndGetOutput(true, System.getProperty("java.home") + "/bin/keytool", "-genkeypair",	// No I18N
				"-alias", node.nodeName, "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=" + node.nodeName,	// No I18N
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", password)));	// No I18N
		// The password is kept only in SystemParams, and it must match the keystore just written.
		GeneralUtil.setSystemParamsValue("ES_KEYSTORE_PASSWORD", password);	// No I18N
	}
}
