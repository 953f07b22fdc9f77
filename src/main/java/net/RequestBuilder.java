/*
 * Factory for HttpRequest objects in four variants: plain or signed, each with or without the JSON
 * commit type. Signing adds token, timestamp and signature parameters taken from the logged-in
 * user's token, and the method argument still decides between GET and POST.
 */
package net;

import android.text.TextUtils;

import com.android.volley.Request;
import com.fenredor.core.utils.DigestUtil;
import com.cyvitec.fresh.App;

import java.util.HashMap;

public class RequestBuilder {
	
	/**
	 * 普通request
	 * @param url 地址
	 * @param method 模式
	 */
	public static HttpRequest createRequest(String url, int method) {
        return new HttpRequest(url, method);
	}
	
	/**
	 * 已签名的request
	 * @param url 地址
	 * @param method 模式
	 */
	public static HttpRequest createSignedRequest(String url, int method) {
        HttpRequest request = createRequest(url, method);
        // buildSignedParameters fills and returns the request's own map, so this assignment keeps
        // the same map, and parameters added later sit next to the signed fields.
        request.setParameters(buildSignedParameters(request));
        return request;
	}
	
	public static HttpRequest createSignedPostRequest(String url, int method) {
        HttpRequest request = createSignedRequest(url, method);
        // The JSON commit type only matters when the method is POST; a GET made here still sends
        // its parameters in the query string.
        request.setCommitType(Request.Method.POST);
        return request;
	}
	
	public static HttpRequest createPostRequest(String url, int method) {
        HttpRequest request = createRequest(url, method);
        request.setCommitType(Request.Method.POST);
        return request;
	}
	
	public static HashMap<String, Object> buildSignedParameters(HttpRequest request) {
		HashMap<String, Object> parameters = request.getParameters();
		if (parameters == null) {
			parameters = new HashMap<>();
		}
		// Without a user manager or a non-empty token nothing is added, and the request goes out
		// unsigned, with no error.
		if (App.getInstance().getUserManager() != null 
				&& !TextUtils.isEmpty(App.getInstance().getUserManager().getToken())) {
			String token = App.getInstance().getUserManager().getToken();
			String timestamp = "" + System.currentTimeMillis();
			parameters.put("token", token);
			parameters.put("timestamp", timestamp);
			// The signature digests token, a fixed key and the same millisecond timestamp joined
			// in that order, so the server can rebuild it from the token and timestamp it
			// receives.
			parameters.put("signature", createSignature(token, "YOUR_SIGNATURE_KEY", timestamp));
		}
		return parameters;
	}
	
	private static String createSignature(String token, String signkey, String timestamp) {
		return DigestUtil.digest(token + signkey + timestamp);
	}
	

}
