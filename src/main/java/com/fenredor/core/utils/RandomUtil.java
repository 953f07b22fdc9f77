/*
 * Builds random strings from the 62 digits and ASCII letters, using one java.util.Random shared by
 * all calls.
 */
package com.fenredor.core.utils;

import java.util.Random;

/**
 * 随机数工具类
 */
public class RandomUtil {

	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static final Random random = new Random();

	/**
	 * 生成随机字符串(数字和大小写字母)<br>
	 * 
	 * @param length 长度
	 */
	public static String randomString(int length) {
		// Length 0 gives ""; a negative length throws from the StringBuilder constructor.
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
