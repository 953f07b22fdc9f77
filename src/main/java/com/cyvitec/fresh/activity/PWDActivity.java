/*
 * Changes the signed-in user's password. Three fields are checked locally, then a signed request
 * with the user name and the old and new passwords is sent. On success the returned user, carrying
 * the new password, replaces the current user and is added to the account history. The type extra
 * controls navigation: 1 hides the back button and opens MainActivity after a successful change;
 * any other value simply closes the screen.
 */
package com.cyvitec.fresh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.HttpListener;
import net.HttpRequest;
import net.RequestBuilder;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fenredor.core.app.BaseActivity;
import com.fenredor.core.utils.RegexUtil;
import com.fenredor.core.utils.ToastUtil;
import com.fenredor.core.view.TitleView;
import com.cyvitec.fresh.App;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.User;
import com.cyvitec.fresh.utils.ObjectMapperHelper;

import session.AccountHistory;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class PWDActivity extends BaseActivity implements View.OnClickListener {

	private TitleView titleView;
	private EditText oldPwdEdit, newPwdEdit, rePwdEdit;
	private Button confirmButton;

	/**
	 * Filled by validateInput on each submit. submitChange sends these values, so validation must
	 * run before the request is built.
	 */
	private String oldPwd, newPwd, rePwd;
	// 1：隐藏返回按钮，修改成功后进入主界面
	private int type = 0;

	@Override
	protected void readExtras(Bundle bundle) {
		// Defaults to 0 when the extra is absent, which keeps the back button and ends the flow
		// with a plain finish.
		type = bundle.getInt("type", 0);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_pwd);
	}

	@Override
	protected void initViews() {
		titleView = (TitleView) findViewById(R.id.common_titleView);
		titleView.setTitleTextColor(getResources().getColor(R.color.white));
		titleView.setTitle("修改密码");

		oldPwdEdit = (EditText) findViewById(R.id.activity_pwd_et_oldpwd);
		newPwdEdit = (EditText) findViewById(R.id.activity_pwd_et_newpwd);
		rePwdEdit = (EditText) findViewById(R.id.activity_pwd_et_repwd);
		confirmButton = (Button) findViewById(R.id.activity_pwd_bt_confirm);
	}

	@Override
	protected void bindListeners() {
		titleView.setButtonsClickListener(this);
		confirmButton.setOnClickListener(this);
	}

	@Override
	protected void loadContent() {
		if (type == 1) {
			// type == 1时不能返回
			titleView.setLeftHidden(true);
		} else {
			titleView.setLeftHidden(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lonn_titleView_left_id:
			finish();
			break;
		case R.id.activity_pwd_bt_confirm:
			submitChange();
			break;
		default:
			break;
		}
	}

	private void submitChange() {
		if (validateInput()) {
			// Sends the trimmed values captured by validateInput just before. This needs a current
			// user to be set in the user manager.
			changePassword(App.getInstance().getUserManager().getUser().getUserName(), oldPwd, newPwd);
		}
	}

	private void changePassword(String userName, String password, final String newPassword) {
		showWaitingDialog();
		executeRequest(buildChangePwdRequest(userName, password, newPassword), new HttpListener() {

			@Override
			public void onSuccess(String json) {
				try {
					// The new password and the remember flag are put on the returned user before
					// it is stored. The session and the account history therefore both hold the
					// password just chosen.
					User user = ObjectMapperHelper.getMapper().readValue(json, User.class);
					user.setPwd(newPassword);
					user.setRememberPwd(true);
					App.getInstance().getUserManager().setUser(user);
					AccountHistory.addUser(PWDActivity.this, user);
					ToastUtil.showToast(PWDActivity.this, "密码修改成功");
					// Reached only when parsing succeeded. A parse failure shows a toast and
					// leaves the screen open for another try.
					finishAfterChange();
				} catch (JsonParseException e) {
					e.printStackTrace();
					ToastUtil.showToast(PWDActivity.this, "数据异常，请稍后再试");
				} catch (JsonMappingException e) {
					e.printStackTrace();
					ToastUtil.showToast(PWDActivity.this, "数据异常，请稍后再试");
				} catch (IOException e) {
					e.printStackTrace();
					ToastUtil.showToast(PWDActivity.this, "数据异常，请稍后再试");
				}
			}

			@Override
			public void onError(VolleyError error) {
				ToastUtil.showToast(getApplicationContext(), error.getMessage());
			}

			@Override
			public void onFinish() {
				dismissWaitingDialog();
			}
		});
	}

	private HttpRequest buildChangePwdRequest(String userName, String password, String newPassword) {
		HttpRequest request = RequestBuilder.createSignedPostRequest("https://fresh.example/v2/user/chgPwd", Request.Method.POST);
		request.addParameter("userName", userName);
		request.addParameter("password", password);
		request.addParameter("newPassword", newPassword);
		return request;
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, showing one toast. The
	 * old password must be non-empty and equal to the stored password. The new one must be
	 * non-empty and match the pattern. The repeat must be non-empty and equal to the new one. All
	 * three are trimmed first, so surrounding spaces are ignored.
	 */
	private boolean validateInput() {
		boolean valid = false;
		oldPwd = oldPwdEdit.getText().toString().trim();
		newPwd = newPwdEdit.getText().toString().trim();
		rePwd = rePwdEdit.getText().toString().trim();

		if (TextUtils.isEmpty(oldPwd)) {
			ToastUtil.showToast(this, "请输入原始密码");
		} else if (!oldPwd.equals(App.getInstance().getUserManager().getUser().getPwd())) {
			ToastUtil.showToast(this, "原始密码输入错误");
		} else if (TextUtils.isEmpty(newPwd)) {
			ToastUtil.showToast(this, "请输入新的密码");
		} else if (!isPasswordValid(newPwd)) {
			ToastUtil.showToast(this, "密码长度为5-12位，必须同时包含字母和数字，不支持特殊字符");
		} else if (TextUtils.isEmpty(rePwd)) {
			ToastUtil.showToast(this, "请再次输入新的密码");
		} else if (!newPwd.equals(rePwd)) {
			ToastUtil.showToast(this, "两次输入的密码不一致");
		} else {
			valid = true;
		}
		return valid;
	}

	private void finishAfterChange() {
		// With type 1 there is no back button, so MainActivity is started before finishing.
		// Otherwise finishing returns to the previous screen.
		if (type == 1) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
		}
		finish();
	}

	private boolean isPasswordValid(String password) {
		// The password must be 5 to 12 ASCII letters or digits, and the two lookaheads reject
		// strings made only of digits or only of letters. "abc12" passes. "12345" and "abcde" fail
		// the lookaheads, "ab_12" fails on the underscore, and 13 characters is too long.
		String regex = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{5,12}$";
		return RegexUtil.matches(regex, password);
	}
}
