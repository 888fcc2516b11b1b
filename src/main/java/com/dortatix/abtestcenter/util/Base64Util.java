/*
 * Converts strings to and from Base64 with the platform default charset, so text round-trips only
 * when both sides share that charset.
 */
package com.dortatix.abtestcenter.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Util {

	private static final Charset CHARSET = Charset.defaultCharset();

	public static String encode(String src) {
		byte[] bytes = src.getBytes(CHARSET);
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	public static String decode(String base64) {
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return new String(bytes, CHARSET);
	}

}
