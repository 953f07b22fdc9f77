/*
 * Turns a Volley error into display text: a Chinese label for the error kind, then the error's own
 * message, then the HTTP status code in brackets when a response came back.
 */
package com.fenredor.core.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * Volley错误信息工具类
 */
public class ErrorMessageUtil {

	/**
	 * 获取错误的说明文字<br>
	 * The kind of error comes first, then its own message and the HTTP status when there is one.
	 */
	public static String getMessage(VolleyError error) {
		if (error == null) {
			// A null error gives empty text, not "null".
			return "";
		}
		// Example: a ServerError with no message and a 500 response gives "服务器错误 (500)".
		StringBuilder sb = new StringBuilder();
		if (error instanceof TimeoutError) {
			sb.append("连接超时");
		} else if (error instanceof NoConnectionError) {
			sb.append("无法连接");
		} else if (error instanceof AuthFailureError) {
			sb.append("认证失败");
		} else if (error instanceof ServerError) {
			sb.append("服务器错误");
		} else if (error instanceof ParseError) {
			sb.append("数据解析错误");
		} else {
			// Other kinds fall back to the class's simple name, so a plain VolleyError shows
			// "VolleyError".
			sb.append(error.getClass().getSimpleName());
		}
		if (error.getMessage() != null) {
			sb.append(": ").append(error.getMessage());
		}
		if (error.networkResponse != null) {
			sb.append(" (").append(error.networkResponse.statusCode).append(")");
		}
		return sb.toString();
	}
}
