/*
 * Checks how PWDActivity handles a refused signed call. setUp logs in and fills the old, new and
 * repeated password fields, so the confirm click sends /v2/user/chgPwd. In one test the server has
 * forgotten every token, and LoginActivity must open with the server's message. In the other an
 * ordinary refusal must leave the screen open with no activity started.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.cyvitec.fresh.R;
import com.cyvitec.fresh.activity.LoginActivity;
import com.cyvitec.fresh.activity.PWDActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;
import testsupport.Backend;

/** Forced re-login: a signed call answered with a "W" code opens LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class HttpSenderTest {

	private PWDActivity screen;

	@Before
	public void setUp() {
		Backend.setUp();
		Backend.login("shop01", "abc123");
		// Clears the MainActivity start left by the login, so the started-activity queue holds
		// only what each test causes.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // MainActivity
		screen = Robolectric.buildActivity(PWDActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.activity_pwd_et_oldpwd)).setText("abc123");
		((EditText) screen.findViewById(R.id.activity_pwd_et_newpwd)).setText("abc1234");
		((EditText) screen.findViewById(R.id.activity_pwd_et_repwd)).setText("abc1234");
	}

	@Test
	public void staleTokenOpensLogin() {
		// reset empties the server's token map, so the saved token fails the check in signed with
		// code W001.
		ShopServer.reset(); // the server forgets its tokens: the saved one is stale
		screen.findViewById(R.id.activity_pwd_bt_confirm).performClick();
		Backend.waitUntil(() -> screen.isFinishing());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherFailureStaysOnScreen() {
		// A non-null message gives success "0" with an empty code, so the token stays valid and no
		// re-login follows.
		ShopServer.failNext("/v2/user/chgPwd", "密码修改失败");
		screen.findViewById(R.id.activity_pwd_bt_confirm).performClick();
		Backend.waitUntil(() -> "密码修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		// null means nothing was queued to start after setUp cleared the queue.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
