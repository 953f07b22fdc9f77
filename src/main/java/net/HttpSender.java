/*
 * Sends HttpRequest objects through one shared Volley queue and turns each reply into HttpListener
 * callbacks. sendRequest picks GET with parameters in the query string, POST as a form, or POST
 * with a JSON body. Each of the three senders rejects non-http(s) addresses, applies a
 * single-attempt 30-second policy and feeds replies into handleResponse. handleResponse expects a
 * result object whose success field is "1", hands either the whole reply or its data field to
 * onSuccess, and reports anything else through onError. Each dispatched call ends with onFinish;
 * connection failures also go to analytics, and server codes starting with W open the login
 * screen.
 */
package net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenredor.core.app.ActivityStack;
import com.fenredor.core.utils.DateUtil;
import com.fenredor.core.utils.DeviceUtil;
import com.fenredor.core.utils.ErrorMessageUtil;
import com.fenredor.core.utils.Logger;
import com.cyvitec.fresh.App;
import com.cyvitec.fresh.activity.LoginActivity;
import com.cyvitec.fresh.utils.AnalyticsUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpSender {

	/**
	 * Static, so every HttpSender shares one queue, created lazily from the Context of the first
	 * sender that sends a valid request.
	 */
	private static RequestQueue requestQueue = null;
	private Context context = null;
	
	
	public HttpSender(Context context) {
		this.context = context;
	}

	public void send(HttpRequest request, HttpListener listener) {
		sendRequest(request, listener, false);
	}
	
	/**
	 * GET goes to sendGet; POST goes to sendPostJson when the commit type is POST and to sendPost
	 * otherwise. Any other method value matches no case, so nothing is sent and neither callback
	 * runs. needAll is carried through to handleResponse.
	 */
	public void sendRequest(HttpRequest request, final HttpListener listener, final boolean needAll) {
		if (request != null && listener != null) {
			switch (request.getMethod()) {
			case Request.Method.GET:
				sendGet(request, listener, needAll);
				break;
			case Request.Method.POST:
				if (request.getCommitType() == Request.Method.POST) {
					sendPostJson(request, listener, needAll);
				} else {
					sendPost(request, listener, needAll);
				}
				break;
			}
		} else {
			Logger.log(HttpSender.class,"request或者listener为null");
		}
	}

	private void sendGet(HttpRequest request, final HttpListener listener, final boolean needAll) {

		// A rejected address never reaches the queue, but the listener still gets onError followed
		// by onFinish, like any other failure.
		if (!isValidUrl(request.getUrl())) {
			listener.onError(new VolleyError("请求地址不合法！"));
			listener.onFinish();
			return;
		}
		
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		
		// Parameters travel only in the query string built by buildGetUrl; the reply must parse as
		// a JSON object, which Volley hands straight to handleResponse.
		Request jor = new JsonObjectRequest(request.getMethod(),
				buildGetUrl(request.getUrl(), request.getParameters()),
				"", new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jso) {
						handleResponse(jso, listener, needAll);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The Volley error is replaced by a fixed user-facing message before
						// reaching the listener; the original only goes to the stack trace and
						// trackConnectFailed.
						error.printStackTrace();
						if (listener != null) {
							listener.onError(new VolleyError("无法连接服务器，请稍后再试"));
							listener.onFinish();
 						}
						trackConnectFailed(error);
					}
				});
		requestQueue.add(applyRetryPolicy(jor));
	}

	private void sendPost(final HttpRequest request, final HttpListener listener, final boolean needAll) {
		
		if (!isValidUrl(request.getUrl())) {
			listener.onError(new VolleyError("请求地址不合法！"));
			listener.onFinish();
			return;
		}
		Logger.log(HttpSender.class,"Post地址：" + request.getUrl());

		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		
		StringRequest sr = new StringRequest(request.getMethod(),
				request.getUrl(),
				new Listener<String>() {
					@Override
					public void onResponse(String result) {
						parseResponse(result, listener, needAll);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						if (listener != null) {
							listener.onError(new VolleyError("无法连接服务器，请稍后再试"));
							listener.onFinish();
						}
						trackConnectFailed(error);
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> newMap = new HashMap<String, String>();
				
				Map<String, Object> map = request.getParameters();
				if (map != null) {
					Iterator<Entry<String, Object>> iter = map.entrySet().iterator();
					Entry<String, Object> entry;
					while (iter.hasNext()) {
						entry = iter.next();
						// values may hold the token or signature, so only the key is logged
						Logger.log(HttpSender.class, "Post参数：" + entry.getKey());
						newMap.put(entry.getKey(), entry.getValue() + "");
					}
					return newMap;
				} else {
					return newMap;
				}
			}
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> newMap = new HashMap<String, String>();
				
				Map<String, String> map = request.getHeaders();
				if (map != null) {
					Iterator<Entry<String, String>> iter = map.entrySet().iterator();
					Entry<String, String> entry;
					while (iter.hasNext()) {
						entry = iter.next();
						newMap.put(entry.getKey(), entry.getValue());
						Logger.log(HttpSender.class, "Headers：" + entry.getKey() + ": " +  entry.getValue());
					}
				}
				// Set after the caller's headers are copied, so it overrides any Content-Type the
				// request carried.
				newMap.put("Content-Type", "application/x-www-form-urlencoded");
				return newMap;
			}
			
		};
		requestQueue.add(applyRetryPolicy(sr));
		
	}

	private void sendPostJson(HttpRequest request, final HttpListener listener, final boolean needAll) {
		
		if (!isValidUrl(request.getUrl())) {
			listener.onError(new VolleyError("请求地址不合法！"));
			listener.onFinish();
			return;
		}
		Logger.log(HttpSender.class,"Post JSON地址：" + request.getUrl());

		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}

		// The parameter map becomes the JSON body as it stands, so signed fields added by
		// RequestBuilder travel as JSON members next to the caller's own keys.
		JSONObject params = new JSONObject(request.getParameters());
		
		JsonObjectRequest sr = new JsonObjectRequest(
			request.getMethod(), request.getUrl(), params,
			new Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject result) {
					handleResponse(result, listener, needAll);
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					if (listener != null) {
						listener.onError(new VolleyError("无法连接服务器，请稍后再试"));
						listener.onFinish();
					}
					trackConnectFailed(error);
				}
			}) {};
	requestQueue.add(applyRetryPolicy(sr));
		
	}
	
	/**
	 * Form POST replies arrive as raw text; text that is not a JSON object ends the call here with
	 * a generic error and onFinish, and only parsed objects reach handleResponse.
	 */
	private void parseResponse(String result, HttpListener listener, boolean needAll) {
		
		JSONObject jso = null;
		try {
			jso = new JSONObject(result);
		} catch (Exception e) {
			listener.onError(new VolleyError("访问出错，请稍后再试"));
			listener.onFinish();
			e.printStackTrace();
			return;
		}
		handleResponse(jso, listener, needAll);
		
	}

	/**
	 * The expected reply shape is {"result":{"success":"1","msg":...,"code":...},"data":...}. Each
	 * early return still passes through the finally block, so onFinish runs exactly once after
	 * whichever onSuccess or onError fired.
	 */
	private void handleResponse(JSONObject jso, HttpListener listener, boolean needAll) {
		Logger.log(HttpSender.class,"返回数据：" + jso);
		try {
			if (jso == null || TextUtils.isEmpty(jso.toString())) { // 没有返回结果
				listener.onError(new VolleyError("网络不稳定，请稍后再试"));
				return;
			}
			if (!jso.has("result")) {
				listener.onError(new VolleyError("数据异常，请稍后再试"));
				return;
			}
			// If result is present but not a JSON object, getJSONObject throws and the catch below
			// reports a generic error.
			JSONObject jso_result = jso.getJSONObject("result");
			if (jso_result == null || !jso_result.has("success")) {
				listener.onError(new VolleyError("数据异常，请稍后再试"));
				return;
			}
				
			// For a failure such as {"success":"0","msg":"","code":"W01"}, the empty msg becomes
			// the unknown-error text, the W code opens the login screen, and then onError fires.
			if (!jso_result.getString("success").equals("1")) {
				String s_msg = jso_result.getString("msg");
				if (TextUtils.isEmpty(s_msg)) {
					s_msg = "未知错误";
				}
				if (jso_result.has("code")) {
					handleLoginRequired(jso_result.getString("code"));
				}
				listener.onError(new VolleyError(s_msg));
				return;
			}
			// needAll hands the caller the whole reply text; otherwise only data is passed, as
			// text, and a successful reply without data yields onSuccess(null).
			if (needAll) {
				listener.onSuccess(jso.toString());
				return;
			}
			if (jso.has("data")) {
				listener.onSuccess(jso.getString("data"));
				return;
			}
			listener.onSuccess(null);
		} catch (JSONException e) {
			listener.onError(new VolleyError("访问出错，请稍后再试"));
			e.printStackTrace();
		} finally {
			listener.onFinish();
		}
		
	}
	
	/**
	 * 为Request应用RetryPolicy
	 */
	private Request applyRetryPolicy(Request request) {
		// 30-second timeout with zero retries and a backoff multiplier of 1, so each call gets a
		// single attempt.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
		return request;
	}
	
	/**
	 * 检查请求地址的合法性
	 * @param requestURL 请求地址
	 */
	private boolean isValidUrl(String requestURL) {
		return !TextUtils.isEmpty(requestURL)
				&& (requestURL.startsWith("http://") || requestURL
						.startsWith("https://"));
	}
	
	/**
	 * 生成GetUrl
	 */
	private static String buildGetUrl(String uri, HashMap<String, Object> map) {
		// the query may hold the token or signature, so only the base address is logged
		String baseUri = uri;
		// For example, uri X with {a=1, b=2} gives X?a=1&b=2, and HashMap order decides which pair
		// comes first. Values are URL-encoded. A null or empty map leaves uri unchanged.
		if (map != null && map.size() > 0) {
			uri = uri + "?";
			Iterator<Entry<String, Object>> iter = map.entrySet().iterator();
			Entry<String, Object> entry;
			while (iter.hasNext()) {
				entry = iter.next();
				if (iter.hasNext()) {
					uri = uri + entry.getKey() + "=" + Uri.encode(String.valueOf(entry.getValue())) + "&";
				} else {
					uri = uri + entry.getKey() + "=" + Uri.encode(String.valueOf(entry.getValue()));
				}
			}
		}
		Logger.log(HttpSender.class,"Get地址：" + baseUri);
		return uri;
	}
	
	private void handleLoginRequired(String errorCode) {
		if (TextUtils.isEmpty(errorCode) || !needsReLogin(errorCode)) {
			return;
		}
		// Skipped when the login screen is already in front, so repeated W errors from parallel
		// calls don't stack several login screens.
		if (!ActivityStack.getCurrentActivity().getClass().equals(LoginActivity.class)) {
			Intent intent = new Intent();
			// Needed because the stored Context may not be an Activity, and starting an activity
			// from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(context, LoginActivity.class);
			context.startActivity(intent);
			ActivityStack.finishActivitiesUntil(LoginActivity.class);
		}
	}

	private boolean needsReLogin(String errorCode) {
		boolean needReLogin = false;
		if (!TextUtils.isEmpty(errorCode)) {
			// For example "W102" needs a new login, while "E102", "w102" or an empty code do not.
			needReLogin = errorCode.startsWith("W");
		}
		return needReLogin;
	}
	
	
	/**
	 * Two analytics events are sent from the same map. The first is sent before the user name,
	 * device model and release are added, and the user name goes in only while a user is logged
	 * in.
	 */
	private void trackConnectFailed(VolleyError error) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("message", ErrorMessageUtil.getMessage(error));
		map.put("time", DateUtil.format(System.currentTimeMillis(), DateUtil.DateStyle.YYYY_MM_DD_HH_MM_SS));
		AnalyticsUtil.onEventWithMap(context, "TrackingConnectFailed", map);
		
		if (App.getInstance().isLoggedIn()) {
			map.put("userName", App.getInstance().getUserManager().getUser().getUserName());
		}
		map.put("model", DeviceUtil.getModel());
		map.put("release", DeviceUtil.getRelease());
		AnalyticsUtil.onEventWithMap(context, "TrackingTest", map);
	}
}
