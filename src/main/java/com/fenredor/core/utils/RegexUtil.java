/*
 * Checks that a whole string matches a regex, compiling the pattern on every call.
 */
package com.fenredor.core.utils;

import java.util.regex.Pattern;

/**
 * 正则表达式工具类
 */
public class RegexUtil {

	/**
	 * 整个字符串是否匹配正则表达式<br>
	 * 
	 * @param regex 正则表达式
	 * @param input 待检查字符串，null 不匹配
	 */
	public static boolean matches(String regex, String input) {
		// Pattern.matches needs the entire input to match, so "12a" does not match "\d+".
		return input != null && Pattern.matches(regex, input);
	}
}
