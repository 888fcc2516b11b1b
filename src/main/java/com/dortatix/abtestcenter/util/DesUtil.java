package com.dortatix.abtestcenter.util;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesUtil {

	/**
	 * The app's cfg_commerce_ab_key replaces it; DES takes its first 8 bytes in UTF-8.
	 */
	public static String key = "abtestcenter";

	/**
	 * Decrypts a Base64 body of DES/ECB/PKCS5Padding cipher text into UTF-8 text.
	 */
	public static String decrypt(String data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// copyOf keeps the first 8 UTF-8 bytes and pads shorter keys with zeros. For example,
		// "test-des-key" becomes "test-des".
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 8), "DES"));
		return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
	}
}
