/*
 * Drives the password-change screen under Robolectric against the stub shop server. One test feeds
 * each invalid combination of old, new and repeated password and expects the matching toast, with
 * no change request sent. The other logs in a user whose login leads straight to this screen,
 * survives one server failure, then succeeds. Both tests share the activity field, filled after
 * login, and the submit helper.
 */
package com.cyvitec.fresh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.cyvitec.fresh.App;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import session.AccountHistory;
import shopstub.ShopServer;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class PWDActivityTest {

	private PWDActivity activity;

	@Before
	public void setUp() {
		Backend.setUp();
	}

	/**
	 * Sets all three fields every time, so a case never inherits text from the one before. The
	 * caller reads the latest toast right after the click, so the validation toasts are expected
	 * without waiting.
	 */
	private void submit(String oldPwd, String newPwd, String rePwd) {
		((EditText) activity.findViewById(R.id.activity_pwd_et_oldpwd)).setText(oldPwd);
		((EditText) activity.findViewById(R.id.activity_pwd_et_newpwd)).setText(newPwd);
		((EditText) activity.findViewById(R.id.activity_pwd_et_repwd)).setText(rePwd);
		activity.findViewById(R.id.activity_pwd_bt_confirm).performClick();
	}

	@Test
	public void eachRuleHasItsToastAndNothingIsSent() {
		Backend.login("shop01", "abc123");
		activity = Robolectric.buildActivity(PWDActivity.class).setup().get();
		// Each row is old password, new password, repeat, then the expected toast. Rows are
		// ordered so that all earlier rules pass and exactly one rule fails. The length rows are 4
		// and 13 characters against the 5-12 range, then letters only, digits only, and an
		// underscore as a special character.
		String[][] cases = {
				{ "", "abc456", "abc456", "请输入原始密码" },
				{ "abc124", "abc456", "abc456", "原始密码输入错误" },
				{ "abc123", "", "abc456", "请输入新的密码" },
				{ "abc123", "abcd", "abcd", "密码长度为5-12位，必须同时包含字母和数字，不支持特殊字符" },
				{ "abc123", "abc4567890123", "abc4567890123", "密码长度为5-12位，必须同时包含字母和数字，不支持特殊字符" },
				{ "abc123", "abcdef", "abcdef", "密码长度为5-12位，必须同时包含字母和数字，不支持特殊字符" },
				{ "abc123", "123456", "123456", "密码长度为5-12位，必须同时包含字母和数字，不支持特殊字符" },
				{ "abc123", "abc_456", "abc_456", "密码长度为5-12位，必须同时包含字母和数字，不支持特殊字符" },
				{ "abc123", "abc456", "", "请再次输入新的密码" },
				{ "abc123", "abc456", "abc457", "两次输入的密码不一致" } };
		for (String[] c : cases) {
			submit(c[0], c[1], c[2]);
			// The message joins the three inputs, so a failing row can be told apart.
			assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], ShadowToast.getTextOfLatestToast());
		}
		Backend.waitUntil(() -> true);
		// None of the rejected submits may reach the change endpoint on the stub.
		assertFalse(ShopServer.calls().contains("/v2/user/chgPwd"));

		// 不是必须修改时有返回按钮
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lonn_view_title_layout_left).getVisibility());
		activity.findViewById(R.id.lonn_titleView_left_id).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mustChangeUserChangesPasswordThenGoesToMain() {
		// Logging in as shop02 starts the next activity from the login itself. Its intent is
		// reused, so the screen opens in must-change mode, where the back control is invisible.
		Intent intent = shadowOf(Backend.login("shop02", "init12")).getNextStartedActivity();
		activity = Robolectric.buildActivity(PWDActivity.class, intent).setup().get();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.lonn_view_title_layout_left).getVisibility());

		// The first change request fails with a server message. That message must appear as a
		// toast while the screen stays open.
		ShopServer.failNext("/v2/user/chgPwd", "系统繁忙");
		submit("init12", "new123", "new123");
		Backend.waitUntil(() -> "系统繁忙".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());

		submit("init12", "new123", "new123");
		Backend.waitUntil(activity::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// After success the stub holds the new password and the last account-history entry carries
		// it. The session user's must-modify flag is cleared before MainActivity is started.
		assertEquals("new123", ShopServer.user("shop02").path("password").asText());
		assertTrue(ShopServer.httpsCalls().contains("/v2/user/chgPwd")); // the passwords travel over https
		List<User> saved = AccountHistory.loadUsers(activity);
		User last = saved.get(saved.size() - 1);
		assertEquals("shop02", last.getUserName());
		assertEquals("new123", last.getPwd());
		assertFalse(App.getInstance().getUserManager().getUser().isModify());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
