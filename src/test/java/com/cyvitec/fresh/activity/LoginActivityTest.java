/*
 * Exercises LoginActivity with ShopServer. A login first fetches a token and then signs in. On
 * success it goes to MainActivity, or to PWDActivity for an account that must change its password.
 * AccountHistory keeps remembered users with their passwords, newest first, and the arrow popup
 * lists, fills and deletes them. Empty fields and failed answers keep the screen open with a
 * toast, and the eye button switches the password field between hidden and plain text.
 */
package com.cyvitec.fresh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.User;

import org.codehaus.jackson.node.JsonNodeFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import session.AccountHistory;
import shopstub.ShopServer;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private LoginActivity activity;

	@Before
	public void setUp() {
		Backend.setUp();
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Types the account and password into their fields without pressing login.
	 */
	private void fill(String account, String pwd) {
		((EditText) activity.findViewById(R.id.activity_login_et_account)).setText(account);
		((EditText) activity.findViewById(R.id.activity_login_et_pwd)).setText(pwd);
	}

	/**
	 * Class name of the activity that from asked to start next; it throws NullPointerException if
	 * none was started.
	 */
	private String next(LoginActivity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Names of the users AccountHistory has stored, in the stored order.
	 */
	private List<String> savedNames() {
		List<String> names = new ArrayList<String>();
		for (User u : AccountHistory.loadUsers(RuntimeEnvironment.getApplication())) {
			names.add(u.getUserName());
		}
		return names;
	}

	@Test
	public void loginGetsTokenThenSignsInAndRemembers() {
		LoginActivity done = Backend.login("shop01", "abc123");
		assertEquals(MainActivity.class.getName(), next(done));
		// Exactly two requests are made, the token before the login.
		assertEquals(Arrays.asList("/v2/auth/token", "/v2/login"), ShopServer.calls());
		assertEquals(Arrays.asList("shop01"), savedNames());
		// The password is stored with the name, which lets a later pick from the popup refill both
		// fields.
		assertEquals("abc123", AccountHistory.loadUsers(done).get(0).getPwd());
	}

	@Test
	public void emptyFieldsToastWithoutRequest() {
		fill("", "abc123");
		activity.findViewById(R.id.activity_login_bt_login).performClick();
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		// A password of only a space counts as empty.
		fill("shop01", " ");
		activity.findViewById(R.id.activity_login_bt_login).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		Backend.waitUntil(() -> true);
		assertTrue(ShopServer.calls().isEmpty());
	}

	@Test
	public void modifyUserGoesToPasswordChangeAndUncheckedRememberForgets() {
		Backend.login("shop01", "abc123");
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill("shop01", "abc123");
		((CheckBox) activity.findViewById(R.id.activity_login_cb_remember)).setChecked(false);
		// With remember unchecked, a successful login removes the account saved by the earlier
		// login rather than keeping it.
		activity.findViewById(R.id.activity_login_bt_login).performClick();
		Backend.waitUntil(activity::isFinishing);
		assertTrue(savedNames().isEmpty());

		// shop02 with this password is sent to PWDActivity with the type extra 1 instead of to
		// MainActivity.
		LoginActivity done = Backend.login("shop02", "init12");
		Intent intent = shadowOf(done).getNextStartedActivity();
		assertEquals(PWDActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("type", 0));
	}

	@Test
	public void wrongPasswordOrATokenAnswerWithoutTokenShowsAMessageAndStays() {
		fill("shop01", "wrong1");
		activity.findViewById(R.id.activity_login_bt_login).performClick();
		// The wait needs both the login request and the error toast, so the checks run only after
		// the server has answered.
		Backend.waitUntil(() -> ShopServer.calls().contains("/v2/login") && "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// The next token answer is an empty object, so it carries no token and the login ends with
		// a data error toast.
		ShopServer.answerNext("/v2/auth/token", JsonNodeFactory.instance.objectNode());
		fill("shop01", "abc123");
		activity.findViewById(R.id.activity_login_bt_login).performClick();
		Backend.waitUntil(() -> "数据异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		// The wait dialog is dismissed on this failure as well.
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the wait ends
		assertFalse(activity.isFinishing());
	}

	@Test
	public void arrowListsSavedAccountsNewestFirstPickFillsDeleteRemoves() {
		// Two remembered logins; the later one, shop03, must come first in the popup.
		Backend.login("shop01", "abc123");
		Backend.login("shop03", "abc123");
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.activity_login_iv_arrow).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.pop_account_lv_account);
		Backend.waitUntil(() -> list.getChildCount() == 2);
		assertEquals("shop03", ((TextView) list.getChildAt(0).findViewById(R.id.adapter_account_tv_title)).getText().toString());
		assertEquals("shop01", ((TextView) list.getChildAt(1).findViewById(R.id.adapter_account_tv_title)).getText().toString());

		// Picking the second row, shop01, closes the popup and fills both fields from the saved
		// entry.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertFalse(popup.isShowing());
		assertEquals("shop01", ((EditText) activity.findViewById(R.id.activity_login_et_account)).getText().toString());
		assertEquals("abc123", ((EditText) activity.findViewById(R.id.activity_login_et_pwd)).getText().toString());

		activity.findViewById(R.id.activity_login_iv_arrow).performClick();
		PopupWindow again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list2 = (ListView) again.getContentView().findViewById(R.id.pop_account_lv_account);
		Backend.waitUntil(() -> list2.getChildCount() == 2);
		// Deleting the first row removes shop03 both from the popup list and from AccountHistory.
		list2.getChildAt(0).findViewById(R.id.adapter_account_iv_delete).performClick();
		Backend.waitUntil(() -> list2.getChildCount() == 1);
		assertEquals("shop01", ((TextView) list2.getChildAt(0).findViewById(R.id.adapter_account_tv_title)).getText().toString());
		assertEquals(Arrays.asList("shop01"), savedNames());
	}

	@Test
	public void eyeTogglesPasswordShownAndHidden() {
		EditText pwd = (EditText) activity.findViewById(R.id.activity_login_et_pwd);
		// The hidden state is the text class plus the password variation; the shown state drops
		// the variation.
		int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		assertEquals(hidden, pwd.getInputType());
		activity.findViewById(R.id.activity_login_iv_eye).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT, pwd.getInputType());
		activity.findViewById(R.id.activity_login_iv_eye).performClick();
		assertEquals(hidden, pwd.getInputType());
	}
}
