/*
 * Holds the current user and their token; the token is read from SharedPreferences when the
 * session is created, while the user stays null until setUser is called.
 */
package session;

import com.fenredor.core.utils.SharedPrefsUtil;
import com.cyvitec.fresh.App;
import com.cyvitec.fresh.bean.User;

/**
 * 当前登录用户的会话：用户信息和token
 */
public class Session {

	private User user;
	private String token;

	/**
	 * token取上次登录保存的值，App.logout先删除它再新建会话
	 */
	public Session() {
		token = SharedPrefsUtil.getString(App.getInstance(), "string.token", null);
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Only the in-memory token changes here; the stored value is left as it is.
	 */
	public void setToken(String token) {
		this.token = token;
	}
}
