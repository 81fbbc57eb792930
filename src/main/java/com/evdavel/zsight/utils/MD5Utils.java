package com.evdavel.zsight.utils;

import java.security.MessageDigest;

/**
 * MD5 digest of a text as 32 lowercase hex digits, the form the account server compares for
 * passwords and ImageLoader uses for cache file names.
 */
public final class MD5Utils {
	private MD5Utils(){}

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * The text is taken as UTF-8; a null text gives "".
	 */
	public static String MD5(String aText) {
		if (aText == null) {
			return "";
		}
		try {
			byte[] nDigest = MessageDigest.getInstance("MD5").digest(aText.getBytes("UTF-8"));
			char[] nHex = new char[nDigest.length * 2];
			for (int i = 0; i < nDigest.length; i++) {
				nHex[i * 2] = HEX[(nDigest[i] >> 4) & 0x0F];
				nHex[i * 2 + 1] = HEX[nDigest[i] & 0x0F];
			}
			return new String(nHex);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
