/*
 * Base class for the app's fragments that splits setup across two lifecycle callbacks.
 * onCreateView builds the layout and initialises its views, then onActivityCreated runs initData
 * and bindListeners. loadContent is declared for subclasses but not called here. The
 * waiting-dialog and request helpers mirror those of BaseActivity and use the host activity as
 * context.
 */
package com.fenredor.core.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.HttpListener;
import net.HttpRequest;
import net.HttpSender;
import ui.dialog.WaitingDialog;

import com.fenredor.core.utils.DeviceUtil;
import com.fenredor.core.utils.ToastUtil;
import com.cyvitec.fresh.R;

@SuppressLint("NewApi")
public abstract class BaseFragment extends Fragment {

	/** 提示用户等待框 */
	private WaitingDialog waitingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 此处创建页面直接进入到界面的初始化中
		View view = createContentView(inflater, container, savedInstanceState);
		// initViews gets the freshly created root view, so lookups must go through it: getView()
		// stays null until this method returns.
		initViews(view);
		return view;
	}

	/**
	 * 创建View布局文件内容
	 */
	protected abstract View createContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);

	/**
	 * 初始化数据
	 */
	protected abstract void initData();

	/**
	 * 初始化View控件
	 */
	protected abstract void initViews(View rootView);

	/**
	 * 绑定View事件
	 */
	protected abstract void bindListeners();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the host activity is created, so the views found in initViews already exist
		// when bindListeners attaches to them.
		initData();
		bindListeners();
	}

	/**
	 * @Title: loadContent
	 * @Description: 加载数据
	 */
	public abstract void loadContent();

	/**
	 * @Title: showWaitingDialog
	 * @Description: 显示等待框
	 */
	public void showWaitingDialog() {
		if (waitingDialog == null) {
			waitingDialog = new WaitingDialog(getActivity());
		}
		waitingDialog.show();
	}

	/**
	 * @Title: dismissWaitingDialog
	 * @Description: 取消等待框
	 */
	public void dismissWaitingDialog() {
		// isAdded guards against a dismiss that arrives after the fragment is detached, such as
		// one from a late request callback.
		if (isAdded() && waitingDialog != null) {
			waitingDialog.dismiss();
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
		if (DeviceUtil.isNetworkAvailable(getActivity())) {
			HttpSender task = new HttpSender(getActivity());
			task.sendRequest(request, listener, needAll);
		} else {
			// The application context goes to ToastUtil, whose shared Toast keeps the first
			// context it is given.
			ToastUtil.showToastRes(getActivity().getApplicationContext(),
					R.string.common_network_break);
			if (listener != null) {
				listener.onFinish();
			}
		}
	}
}
