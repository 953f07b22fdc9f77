/*
 * Turns text into its MD5 digest as lowercase hex.
 */
package com.fenredor.core.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具类
 */
public class DigestUtil {

	/**
	 * MD5摘要<br>
	 * 
	 * @param text 原文(UTF-8)
	 * @return 32位小写十六进制字符串
	 */
	public static String digest(String text) {
		try {
			// The text is encoded as UTF-8 before hashing, so the same text gives the same digest
			// on any device; null text throws NullPointerException.
			byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// & 0xf removes the sign bits that >> brings in for negative bytes: byte 0xA3
				// gives 'a' then '3'.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both exceptions are wrapped unchecked because MD5 and UTF-8 are required on every
			// Java platform.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
