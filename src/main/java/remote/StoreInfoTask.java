/*
 * Asks for the store details of the user behind the current token by sending a signed POST through
 * HttpSender; the outcome reaches the caller's HttpListener.
 */
package remote;

import android.content.Context;

import com.android.volley.Request;

import net.HttpListener;
import net.HttpRequest;
import net.HttpSender;
import net.RequestBuilder;

/**
 * 查询当前token用户的门店信息(签名)
 */
public class StoreInfoTask {

	private Context context;

	public StoreInfoTask(Context context) {
		this.context = context;
	}

	/**
	 * 成功时data为最新的User
	 */
	public void queryStoreInfo(HttpListener listener) {
		// No parameters are added, so the signed request alone says whose store details are asked
		// for.
		HttpRequest request = RequestBuilder.createSignedPostRequest("http://shop.example/v2/store/info", Request.Method.POST);
		new HttpSender(context).send(request, listener);
	}
}
