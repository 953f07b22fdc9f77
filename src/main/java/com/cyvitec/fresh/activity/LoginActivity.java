/*
 * Collects an account and password, checks them, then runs two chained network calls: an
 * authentication request whose token is stored in the user manager and shared preferences,
 * followed by a signed POST login. The parsed User from the login becomes the current user and
 * decides whether the password-change screen or the main screen opens next. The waiting dialog is
 * shown once before the chain starts and is dismissed by whichever step ends it. A dropdown popup
 * lists the accounts kept in AccountHistory; picking one makes it the current user and refills the
 * inputs, and deleting one reloads the list. Each time the screen loads, the shopping cart and
 * MainActivity.editOrderId are cleared.
 */
package com.cyvitec.fresh.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fenredor.core.app.BaseActivity;
import com.fenredor.core.bean.SelectItem;
import com.fenredor.core.utils.DateUtil;
import com.fenredor.core.utils.ToastUtil;
import com.fenredor.core.utils.ValueCallback;
import com.cyvitec.fresh.App;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.User;
import com.cyvitec.fresh.utils.AnalyticsUtil;
import com.cyvitec.fresh.utils.ObjectMapperHelper;
import com.cyvitec.fresh.utils.ShoppingCartUtil;

import adapter.AccountAdapter;

import net.HttpListener;
import net.HttpRequest;
import net.RequestBuilder;

import remote.AuthTask;

import session.AccountHistory;
import com.fenredor.core.utils.SharedPrefsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText accountInput;
	private EditText passwordInput;
	private CheckBox rememberCheckBox;
	private Button loginButton;
	
	private ImageView arrowImage;
	private ImageView eyeImage;
	/**
	 * Trimmed input captured by validateInput; the login request and the stored User read these
	 * fields, so they hold the text as it was when login was tapped.
	 */
	private String account;
	private String password;
	/**
	 * One list instance, created lazily and refilled by loadAccountItems every time the popup
	 * opens or an account is deleted.
	 */
	private List<SelectItem> accountItems;
	private PopupWindow accountPopup;
	private ImageView lineImage;
	private AccountAdapter accountAdapter;
	
	@Override
	protected void readExtras(Bundle data) {
		
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_login);
	}

	@Override
	protected void initViews() {
		accountInput = (EditText)findViewById(R.id.activity_login_et_account);
		passwordInput = (EditText)findViewById(R.id.activity_login_et_pwd);
		rememberCheckBox = (CheckBox)findViewById(R.id.activity_login_cb_remember);
		loginButton = (Button)findViewById(R.id.activity_login_bt_login);
		
		arrowImage = (ImageView)findViewById(R.id.activity_login_iv_arrow);
		lineImage = (ImageView)findViewById(R.id.activity_login_iv_line);
		eyeImage = (ImageView)findViewById(R.id.activity_login_iv_eye);
	}
	
	@Override
	protected void bindListeners() {
		loginButton.setOnClickListener(this);
		
		arrowImage.setOnClickListener(this);
		eyeImage.setOnClickListener(this);
	}

	@Override
	protected void loadContent() {
		fillRememberedAccount();
		// Runs on every load of this screen, so the next session always starts with an empty cart
		// and no order being edited.
		ShoppingCartUtil.clearCart(this);
		MainActivity.editOrderId = null;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_login_iv_arrow:
			showAccountPopup();
			break;
		case R.id.activity_login_iv_eye:
			togglePasswordVisibility();
			break;
		case R.id.activity_login_bt_login:
			attemptLogin();
			break;
		default:
			break;
		}
	}
	
	private void togglePasswordVisibility() {
		// Only the exact plain-text type counts as visible; that one is masked, and any other
		// type, including the masked one, becomes plain text.
		if(passwordInput.getInputType() == InputType.TYPE_CLASS_TEXT) {
			passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		// Moves the caret after the last character, so typing continues at the end after the type
		// change.
		int length = passwordInput.getText().toString().length();
		passwordInput.setSelection(length);
	}
	
	private void attemptLogin() {
		// 先校验，再登录
		if(validateInput()) {
			showWaitingDialog();
			// The token step runs first; loginWithAccount is started only from its success branch.
			loginWithToken();
		}
	}
	
	private void loginWithAccount() {
		executeRequest(buildLoginRequest(), new HttpListener() {

			@Override
			public void onSuccess(String result) {
				try {
					User user = ObjectMapperHelper.getMapper().readValue(result, User.class);
					// If mapping yields no user, nothing navigates, and the dialog still closes in
					// onFinish.
					if(user != null) {
						// The typed password and the checkbox state are stored on the user before
						// it becomes current, so fillRememberedAccount can refill both fields
						// later.
						user.setPwd(password);
						user.setRememberPwd(rememberCheckBox.isChecked());
						App.getInstance().getUserManager().setUser(user);
						
						// A checked box adds the user to the saved history; an unchecked one
						// removes this id, so the account drops out of the dropdown.
						if(user.isRememberPwd()) {
							AccountHistory.addUser(LoginActivity.this, user);
						} else {
							AccountHistory.removeUser(LoginActivity.this, user.getId());
						}
						openNextScreen(user);
					}
					
				} catch (JsonParseException e) {
					// All three parse failures show the same toast and leave the user on this
					// screen.
					e.printStackTrace();
					ToastUtil.showToast(getApplicationContext(), "数据异常，请稍后再试");
				} catch (JsonMappingException e) {
					e.printStackTrace();
					ToastUtil.showToast(getApplicationContext(), "数据异常，请稍后再试");
				} catch (IOException e) {
					e.printStackTrace();
					ToastUtil.showToast(getApplicationContext(), "数据异常，请稍后再试");
				}
			}

			@Override
			public void onError(VolleyError error) {
				ToastUtil.showToast(getApplicationContext(), error.getMessage());
				// Failure analytics event: the "userId" entry carries the typed account name,
				// alongside the error message and a formatted timestamp.
				HashMap<String,String> hashMap = new HashMap<String,String>();
				hashMap.put("userId", account);
				hashMap.put("message", error.getMessage());
				hashMap.put("time", DateUtil.format(System.currentTimeMillis(),DateUtil.DateStyle.YYYY_MM_DD_HH_MM_SS));
				AnalyticsUtil.onEventWithMap(LoginActivity.this,
						"TrackingLoginFailed", hashMap);
			}

			@Override
			public void onFinish() {
				// Closes the dialog after either outcome of the login step, which is the last step
				// of the chain.
				dismissWaitingDialog();
			}
			
		});
	}
	
	private void loginWithToken() {
		AuthTask authTask = new AuthTask(getApplicationContext());
		
		authTask.authenticate(new HttpListener() {

			@Override
			public void onSuccess(String result) {
					try {
						JSONObject object = new JSONObject(result);
						// getString throws JSONException when "token" is absent, which the catch
						// below handles like an empty token.
						String token = object.getString("token");
						
						if(!TextUtils.isEmpty(token)) {
							App.getInstance().getUserManager().setToken(token);
							SharedPrefsUtil.putString(LoginActivity.this, "string.token", token);
							loginWithAccount();
						} else {
							// This listener's onFinish does nothing, so every branch that ends the
							// chain must close the dialog itself.
							dismissWaitingDialog();
							ToastUtil.showToast(getApplicationContext(), "数据异常，请稍后再试");
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						dismissWaitingDialog();
						ToastUtil.showToast(getApplicationContext(), "数据异常，请稍后再试");
					}
			
				
			}

			@Override
			public void onError(VolleyError error) {
				dismissWaitingDialog();
				ToastUtil.showToast(getApplicationContext(), error.getMessage());
			}

			// Left empty so the dialog stays up while loginWithAccount runs after a successful
			// token.
			@Override
			public void onFinish() {
			}
			
		});
	}
	
	private HttpRequest buildLoginRequest() {
		// Signed POST carrying the userName and password parameters.
		HttpRequest request = RequestBuilder.createSignedPostRequest("https://api.shop.example/v2/login", Request.Method.POST);
		request.addParameter("userName", account);
		request.addParameter("password", password);
		return request;
	}
	
	private boolean validateInput() {
		boolean result = false;
		// Both values are trimmed, so whitespace-only input counts as empty: "  " becomes "" and
		// triggers the prompt.
		account = accountInput.getEditableText().toString().trim();
		password = passwordInput.getEditableText().toString().trim();
		// Only the first failing check shows a prompt; a missing account hides a missing password.
		if(TextUtils.isEmpty(account)) {
			ToastUtil.showToast(getApplicationContext(), "请输入账号");
		} else if(TextUtils.isEmpty(password)) {
			ToastUtil.showToast(getApplicationContext(), "请输入密码");
		} else {
			result = true;
		}
		
		return result;
	}
	
	private void openNextScreen(User user) {
		if(user != null) {
			Intent intent = new Intent();
			
			// A user flagged by isModify goes to PWDActivity with type 1; otherwise MainActivity
			// opens. finish() removes this screen from the back stack in both cases.
			if(user.isModify()) {
				intent.setClass(this, PWDActivity.class);
				intent.putExtra("type", 1);
			} else {
				intent.setClass(this, MainActivity.class);
			}
			
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * 显示账户下拉框
	 */
	private void showAccountPopup() {
		// 显示账户下拉框前隐藏软键盘
		hideKeyboard();
		
		// 生成账户列表
		View contentView = LayoutInflater.from(this).inflate(R.layout.pop_account, null);
		ListView lv_account = (ListView)contentView.findViewById(R.id.pop_account_lv_account);
		
		lv_account.setOnItemClickListener(onAccountClick);
		
		// Reloads from AccountHistory on every open, so additions and deletions made since the
		// last open are shown.
		loadAccountItems();
		
		// With no saved accounts no popup appears and the arrow image is left unchanged.
		if(accountItems == null || accountItems.size() == 0) {
			return;
		}
		accountAdapter = new AccountAdapter(this, deleteAccountCallback);
		accountAdapter.setItems(accountItems);
		lv_account.setAdapter(accountAdapter);
		
		// 显示浮动窗口
		accountPopup = new PopupWindow(contentView, lineImage.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// The popup is as wide as lineImage and focusable; dismissing it for any reason fires
		// onPopupDismiss, which restores the down arrow.
		accountPopup.setOnDismissListener(onPopupDismiss);
		accountPopup.setTouchable(true);
		accountPopup.setOutsideTouchable(true);
		accountPopup.setBackgroundDrawable(new BitmapDrawable());
		accountPopup.showAsDropDown(lineImage);
		
		// Up arrow while the popup is open.
		arrowImage.setImageResource(R.drawable.arrow_up);
	}
	
	/**
	 * 加载所有账户
	 */
	private List<SelectItem> loadAccountItems() {
		if(accountItems == null)
			accountItems = new ArrayList<SelectItem>();
		accountItems.clear();
		
		List<User> users = AccountHistory.loadUsers(this);
		
		if(users == null || users.size() <= 0)
			return accountItems;
		
		User u;
		SelectItem item;
		// Walks backwards so the most recently stored user is listed first; each item's id is its
		// original index. Example: users [a, b, c] become c "2", b "1", a "0".
		for(int i=users.size()-1; i>=0; i--) {
			u = users.get(i);
			item = new SelectItem(i+"", u.getUserName(), u, false);
			accountItems.add(item);
		}
		return accountItems;
	}
	
	/**
	 * 读取上次记住的账号，填入输入框
	 */
	private void fillRememberedAccount() {
		// Fills both fields only when a user is logged in and that user has rememberPwd set;
		// otherwise it clears them. INVISIBLE hides the arrow while keeping its layout space.
		if(App.getInstance().isLoggedIn() && App.getInstance().getUserManager().getUser().isRememberPwd()) {
			accountInput.setText(App.getInstance().getUserManager().getUser().getUserName());
			passwordInput.setText(App.getInstance().getUserManager().getUser().getPwd());
			arrowImage.setVisibility(View.VISIBLE);
		} else {
			accountInput.setText("");
			passwordInput.setText("");
			arrowImage.setVisibility(View.INVISIBLE);
		}
	}
	
	private void dismissEmptyPopup() {
		// Called after a deletion; once the refreshed list is empty, the open popup is closed.
		if((accountItems == null || accountItems.size() == 0)
				&& accountPopup != null) 
			accountPopup.dismiss();
	}
	
	private AdapterView.OnItemClickListener onAccountClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(accountPopup != null)
				accountPopup.dismiss();
			// The selected user replaces the current one, and fillRememberedAccount then decides
			// from its rememberPwd flag whether to fill the fields.
			SelectItem item = (SelectItem) parent.getAdapter().getItem(position);
			User u = (User) item.getObject();
			if (u != null) {
				App.getInstance().getUserManager().setUser(u);
				fillRememberedAccount();
			}
		}
		
	};
	
	private PopupWindow.OnDismissListener onPopupDismiss = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			arrowImage.setImageResource(R.drawable.arrow_down);
		}
		
	};
	
	private ValueCallback<User> deleteAccountCallback = new ValueCallback<User>() {

		@Override
		public void onCallback(User user) {
			// 移除账户
			AccountHistory.removeUser(LoginActivity.this, user.getId());
			// 重新加载账户数据
			App.getInstance().loadLastUser();
			fillRememberedAccount();
			loadAccountItems();
			accountAdapter.notifyDataSetChanged();
			dismissEmptyPopup();
		}
		
	};
}
