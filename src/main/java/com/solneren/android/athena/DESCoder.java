/*
 * Decodes Base64 text and decrypts it with DES using a key built from a string, returning the raw
 * plaintext bytes for the caller to interpret.
 */
package com.solneren.android.athena;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 解密（订单二维码）
 */
public class DESCoder {
	private static final String ALGORITHM = "DES";

	/**
	 * @param data Base64 编码的密文
	 * @param key 密钥，取其前8个字节
	 * @return 明文字节
	 */
	public static byte[] decrypt(String data, String key) throws Exception {
		// DESKeySpec uses the first 8 bytes of the UTF-8 key and throws if there are fewer than 8.
		SecretKey secretKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
		// The bare algorithm name uses the provider's default mode and padding, which must match
		// how the data was encrypted.
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		return cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
	}
}
