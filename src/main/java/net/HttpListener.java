/*
 * Callback contract for one HTTP call: success or error, then finish.
 */
package net;

import com.android.volley.VolleyError;

public interface HttpListener {

	public void onSuccess(String result);
	public void onError(VolleyError error);
	public void onFinish();
	
}
