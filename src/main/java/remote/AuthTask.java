/*
 * Requests an access token by building an unsigned POST with two fixed parameters and sending it
 * through HttpSender; the outcome reaches the caller's HttpListener.
 */
package remote;

import android.content.Context;

import com.android.volley.Request;

import net.HttpListener;
import net.HttpRequest;
import net.HttpSender;
import net.RequestBuilder;

/**
 * 获取token(不签名)
 */
public class AuthTask {

	private Context context;

	public AuthTask(Context context) {
		this.context = context;
	}

	/**
	 * 成功时data为 {"token": "..."}
	 */
	public void authenticate(HttpListener listener) {
		// The unsigned builder is used here, while StoreInfoTask uses the signed one.
		HttpRequest request = RequestBuilder.createPostRequest("http://shop.example/v2/auth/token", Request.Method.POST);
		request.addParameter("appType", "1");
		request.addParameter("appCode", "10001");
		// Each call makes a new HttpSender with the stored context.
		new HttpSender(context).send(request, listener);
	}
}
