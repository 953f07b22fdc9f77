/*
 * Splash screen that waits for two independent events, a fixed 3000 ms delay and an update-result
 * broadcast, before moving to the login screen. Each event sets its flag and calls proceedToLogin,
 * which moves on only once both flags are true, so whichever event arrives second performs the
 * switch. A failed update result instead shows a toast and closes all activities three seconds
 * later. The receiver and timer are created in loadContent and released in onDestroy.
 */
package com.cyvitec.fresh.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.fenredor.core.app.ActivityStack;
import com.fenredor.core.app.BaseActivity;
import com.fenredor.core.utils.ToastUtil;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.service.UpdateService;

import java.util.Timer;
import java.util.TimerTask;

public class LaunchActivity extends BaseActivity {
	private boolean splashDone = false;
	private boolean updateReady = false;

	/**
	 * Splash length in milliseconds, used when scheduling the timer.
	 */
	private final int splashDelay = 3000;

	private Timer timer;

	@Override
	protected void readExtras(Bundle bundle) {

	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_launch);
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void bindListeners() {

	}

	@Override
	protected void loadContent() {
		registerUpdateReceiver();
		startSplashTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 启动版本更新服务
		startService(new Intent(this, UpdateService.class));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Paired with the registration made in loadContent; the splash timer ends with the screen.
		unregisterUpdateReceiver();
		timer.cancel();
	}
	
	// 启动画面结束且更新就绪后进入登录页
	private void proceedToLogin() {
		if (canProceed()) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private boolean canProceed() {
		return splashDone && updateReady;
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the update action is handled; it is the only action added to this receiver's
			// filter.
			if (LaunchActivity.action_update.equals(action)) {
				// A broadcast without the extra counts as failure, because of the false default.
				updateReady = intent.getBooleanExtra(extra_update, false);
				if (updateReady) {
					// 更新数据成功
					proceedToLogin();
				} else {
					// 更新数据失败，延迟一定时间退出程序
					ToastUtil.showToast(context, "连接服务器失败，应用程序将在3秒内退出");
					// Waits 3000 ms so the toast's three-second warning can be read before every
					// activity is finished.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ActivityStack.finishAllActivities();
						}
					}, 3000);
				}
			}
		}
	};

	/**
	 * Bound to the main thread's looper because the activity is created there; both the timer task
	 * and the failure exit post their work through it.
	 */
	private Handler handler = new Handler();

	private void startSplashTimer() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, so it hands the flag and the move to the main
				// thread, where the update broadcast is handled too.
				handler.post(new Runnable() {
					@Override
					public void run() {
						splashDone = true;
						proceedToLogin();
					}
				});
			}
		}, splashDelay);
	}

	private static final String action_update = "LaunchActivity.action.update";
	private static final String extra_update = "LaunchActivity.extra.update";

	/**
	 * Builds the broadcast that updateReceiver listens for; the boolean carries whether the update
	 * succeeded.
	 */
	public static void sendUpdateBroadcast(Context context, boolean update) {
		Intent mIntent = new Intent(LaunchActivity.action_update);
		mIntent.putExtra(LaunchActivity.extra_update, update);
		// 发送广播
		context.sendBroadcast(mIntent);
	}

	private void registerUpdateReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(LaunchActivity.action_update);
		// 注册广播
		registerReceiver(updateReceiver, myIntentFilter);
	}

	private void unregisterUpdateReceiver() {
		unregisterReceiver(updateReceiver);
	}
}
