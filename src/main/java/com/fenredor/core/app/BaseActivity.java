/*
 * Base class for the app's activities that fixes the creation order: extras are read first, then
 * subclass hooks set up data, views, listeners and content in that sequence. Lifecycle callbacks
 * log through Logger and report to AnalyticsUtil, and they keep ActivityStack in step. Each resume
 * sets this activity as current and pushes it, and finish and onDestroy pop it. The back key goes
 * to exitActivity, one lazily created WaitingDialog is reused for every wait, and requests go to
 * HttpSender only when the network is available.
 */
package com.fenredor.core.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import net.HttpListener;
import net.HttpRequest;
import net.HttpSender;
import ui.dialog.WaitingDialog;

import com.fenredor.core.utils.ClassUtils;
import com.fenredor.core.utils.DeviceUtil;
import com.fenredor.core.utils.Logger;
import com.fenredor.core.utils.ToastUtil;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.utils.AnalyticsUtil;

public abstract class BaseActivity extends FragmentActivity {

	/** 提示用户等待框 */
	private WaitingDialog waitingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 读取上个页面传参过来获取参数
		if (getIntent() != null && getIntent().getExtras() != null) {
			readExtras(getIntent().getExtras());
		}
		initData(savedInstanceState);// 初始化数据
		initViews();// 初始化界面控件
		bindListeners();// 绑定控件监听事件
		loadContent();// 加载页面数据
	}

	/**
	 * 读取扩展参数
	 */
	protected abstract void readExtras(Bundle savedInstanceState);

	/**
	 * 初始化数据
	 */
	protected abstract void initData(Bundle savedInstanceState);

	/**
	 * 初始化View控件
	 */
	protected abstract void initViews();

	/**
	 * 绑定View事件
	 */
	protected abstract void bindListeners();

	/**
	 * @Title: loadContent
	 * @Description: 加载数据
	 */
	protected abstract void loadContent();

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsUtil.onResume(this);
		logEvent("onResume()");
		// 设置当前显示的Activtiy，用来判断程序的在前台还是在后台
		ActivityStack.setCurrentActivity(this);
		// Pushing on every resume moves this activity to the top of ActivityStack, so returning to
		// an older activity reorders the stack.
		ActivityStack.pushActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsUtil.onPause(this);
		logEvent("onPause()");
	}

	@Override
	protected void onStart() {
		logEvent("onStart()");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		logEvent("onRestart()");
		super.onRestart();
	}

	@Override
	public void finish() {
		logEvent("finish()");
		// Both finish and onDestroy pop; popping an activity that is no longer in the stack
		// returns without change, so the second call does nothing.
		removeFromStack();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		logEvent("onDestroy()");
		removeFromStack();
		super.onDestroy();
	}

	protected void exitActivity() {
		finish();
	}

	protected void logEvent(String message) {
		Logger.print(ClassUtils.getClassName(this), message);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the framework's default back handling never
		// runs; subclasses change back behaviour by overriding exitActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
			exitActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void removeFromStack() {
		ActivityStack.popActivity(this);// 这个页面结束,需要出栈
	}

	/**
	 * @Title: showWaitingDialog
	 * @Description: 显示等待框
	 */
	public void showWaitingDialog() {
		// One dialog per activity is created on first use and reused afterwards.
		if (waitingDialog == null) {
			waitingDialog = new WaitingDialog(this);
		}
		waitingDialog.show();
	}

	/**
	 * @Title: showWaitingDialogWithMessage
	 * @Description: 显示等待框
	 */
	public void showWaitingDialogWithMessage(String message) {
		if (waitingDialog == null) {
			waitingDialog = new WaitingDialog(this);
		}
		// show() triggers onCreate, which binds the view setMessage writes to; a message set
		// before it would be kept until then.
		waitingDialog.show();
		waitingDialog.setMessage(message);
	}

	/**
	 * @Title: dismissWaitingDialog
	 * @Description: 取消等待框
	 */
	public void dismissWaitingDialog() {
		// Does nothing if no dialog was ever created.
		if (waitingDialog != null) {
			waitingDialog.dismiss();
		}
	}

	/** 隐藏输入键盘 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 得到当前输入键盘是弹起状态
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * @Title: executeRequest
	 * @Description: 发送单个请求
	 */
	public void executeRequest(HttpRequest request, final HttpListener listener) {
		executeRequestWithAll(request, listener, false);
	}

	/**
	 * @Title: executeRequestWithAll
	 * @Description: 发送单个请求
	 */
	public void executeRequestWithAll(HttpRequest request,
			final HttpListener listener, boolean needAll) {
		if (DeviceUtil.isNetworkAvailable(this)) {
			HttpSender task = new HttpSender(this);
			task.sendRequest(request, listener, needAll);
		} else {
			ToastUtil.showToastRes(this, R.string.common_network_break);
			// When offline no request is sent and the listener receives only onFinish, so cleanup
			// placed there still runs.
			if (listener != null) {
				listener.onFinish();
			}
		}
	}

}
