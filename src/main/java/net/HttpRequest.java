/*
 * Holds one call's address, Volley method code, commit type and parameter map, which
 * RequestBuilder fills in and HttpSender reads when it builds the Volley request. The parameter
 * map starts empty at construction, and putting a key that is already present replaces its earlier
 * value.
 */
package net;

import java.util.HashMap;

public class HttpRequest {
	
	/** 请求的地址 */
	private String url;
	/** 请求的方法 */
	private int method;
	/** 远程通信的格式，普通post格式或者post json格式 */
	private int commitType;
	/** 请求的参数  */
	private HashMap<String, Object> parameters;
	/** 请求的头部参数  */
	private HashMap<String, String> headers;
	
	protected HttpRequest(String url, int method) {
		this.url = url;
		this.method = method;
		parameters = new HashMap<String, Object>();
	}
	
	public void addParameter(String key, Object value) {
		if (parameters == null) {
			try {
				throw new Exception("HttpRequest.parameters is null");
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		parameters.put(key, value);
	}
	
	public String getUrl() {
		return url;
	}
	
	public int getMethod() {
		return method;
	}

	public int getCommitType() {
		return commitType;
	}

	/**
	 * HttpSender only compares this with Request.Method.POST, and only for POST calls, so the
	 * default 0 means a form-encoded POST.
	 */
	public void setCommitType(int commitType) {
		this.commitType = commitType;
	}

	void setParameters(HashMap<String, Object> parameters) {
		this.parameters = parameters;
	}

	public HashMap<String, Object> getParameters() {
		return parameters;
	}
	
	public HashMap<String, String> getHeaders() {
		return headers;
	}
	
}
