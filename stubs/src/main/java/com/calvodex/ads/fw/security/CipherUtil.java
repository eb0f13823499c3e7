// Replaces the shared framework's cipher: AES-GCM under the product's key, made on first use and kept in SystemParams.
package com.calvodex.ads.fw.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil
{
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The text encrypted, as URL-safe Base64 of the 12-byte IV and the cipher text. */
	public static String encrypt(String text) throws Exception
	{
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
	}

	public static String decrypt(String text) throws Exception
	{
		byte[] data = Base64.getUrlDecoder().decode(text);
		return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 12)).doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}

	private static synchronized Cipher cipher(int mode, byte[] iv) throws Exception
	{
		Criteria name = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "CIPHER_KEY", QueryConstants.EQUAL);	// No I18N
		Row row = CommonUtil.getPersistence().get("SystemParams", name).getRow("SystemParams");	// No I18N
		if (row == null)
		{
			byte[] key = new byte[16];
			RANDOM.nextBytes(key);
			row = new Row("SystemParams");	// No I18N
			row.set("PARAM_NAME", "CIPHER_KEY");	// No I18N
			row.set("PARAM_VALUE", Base64.getEncoder().encodeToString(key));	// No I18N
			WritableDataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");	// No I18N
		cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode((String) row.get("PARAM_VALUE")), "AES"), new GCMParameterSpec(128, iv));	// No I18N
		return cipher;
	}
}
