package com.talrabex.insight.core.util;

import com.talrabex.insight.server.Debug;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Decrypts the passwords kept in configuration files: AES-128/ECB/PKCS5Padding, Base64 encoded,
 *  as made by <code>printf %s PASSWORD | openssl enc -aes-128-ecb -K 496e7369676874476174657761792121 -base64 -A</code>.
 */
public class CryptoHelper
{
	private static final byte[] KEY = "InsightGateway!!".getBytes(StandardCharsets.US_ASCII);

	/** Returns the decrypted value, or null when the value does not decrypt. */
	public String decrypt(String encrypted)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			Debug.debugOutAlways("CryptoHelper: value does not decrypt: " + e);
			return null;
		}
	}
}
