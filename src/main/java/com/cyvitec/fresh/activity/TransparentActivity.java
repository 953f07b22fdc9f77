/*
 * Runs the app-update flow in a window with no layout of its own. It takes a Version from the
 * extras, shows an update dialog, downloads the package through the system DownloadManager and
 * offers to install it. A download-complete receiver is registered in loadContent and unregistered
 * in onDestroy. When the receiver fires, it replaces the waiting dialog with the install dialog
 * and starts installation at once. Declining the update sends LaunchActivity's update broadcast
 * and closes; a missing package reopens the update dialog so the user can download again.
 */
package com.cyvitec.fresh.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Window;

import ui.dialog.TitleMsgDialog;

import com.fenredor.core.app.BaseActivity;
import com.fenredor.core.bean.Version;
import com.fenredor.core.utils.DeviceUtil;
import com.fenredor.core.utils.ToastUtil;
import com.fenredor.core.utils.ValueCallback;
import com.cyvitec.fresh.R;

import java.io.File;

public class TransparentActivity extends BaseActivity {

	private TitleMsgDialog updateDialog;
	private TitleMsgDialog installDialog;

	private Version version;
	private DownloadManager downloadManager;
	/**
	 * Set by enqueue. installApk uses it to look up the downloaded file when there is no SD card,
	 * and it is 0 before any download starts.
	 */
	private long downloadId;

	@Override
	protected void readExtras(Bundle bundle) {
		version = (Version) bundle.getSerializable("bean_version");
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void bindListeners() {
	}

	@Override
	protected void loadContent() {
		registerDownloadReceiver();
		// requestWindowFeature must come before any content is set. initData sets no content view,
		// so this call is still allowed here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A null version shows no dialog, leaving only the empty window.
		showUpdateDialog(version);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterDownloadReceiver();
	}

	private void showUpdateDialog(final Version v) {
		if (v != null) {
			int type = 1;
			int dismiss = 0;
			// A mustUpdate of 1 changes the dialog type from 1 to 2 and the dismiss argument from
			// 0 to 1. Any other value keeps 1 and 0.
			if (1 == v.getMustUpdate()) {
				type = 2;
				dismiss = 1;
			}
			updateDialog = new TitleMsgDialog(this, type, new ValueCallback<Boolean>() {

				@Override
				public void onCallback(Boolean confirmed) {
					// Declining sends the update broadcast with true and closes this screen.
					if (!confirmed) {
						LaunchActivity.sendUpdateBroadcast(TransparentActivity.this, true);
						finish();
					} else {
						// A download starts only when the DownloadManager is enabled and the
						// network is available. A disabled manager opens the download provider's
						// app-details settings page with a toast. No network shows a toast and
						// starts no download.
						if (DeviceUtil.isDownloadManagerEnabled(TransparentActivity.this)) {
							if (DeviceUtil.isNetworkAvailable(TransparentActivity.this)) {
								startDownload(v.getUrl());
							} else {
								ToastUtil.showToastRes(TransparentActivity.this, R.string.common_network_break);
							}
						} else {
							openDownloadSettings();
							ToastUtil.showToast(TransparentActivity.this, "请先启用下载管理程序");
						}
					}
				}
			}, dismiss);

			updateDialog.show();
			if (TextUtils.isEmpty(v.getVersionName())) {
				updateDialog.setTitleText("发现新版本");
			} else {
				updateDialog.setTitleText("发现新版本:" + v.getVersionName());
			}
			if (TextUtils.isEmpty(v.getLogMsg())) {
				updateDialog.setMessageText("请点击按钮进行升级");
			} else {
				updateDialog.setMessageText(v.getLogMsg());
			}
			updateDialog.setRightText("升级");
			// The dialog cannot be cancelled, so the back key cannot bypass the choice.
			updateDialog.setCancelable(false);
		}
	}

	private void dismissUpdateDialog() {
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
		}
	}

	private void showInstallDialog() {
		// The callback ignores the answer and always calls installApk.
		installDialog = new TitleMsgDialog(this, 2, new ValueCallback<Boolean>() {

			@Override
			public void onCallback(Boolean confirmed) {
				installApk();
			}
		}, 1);

		installDialog.show();
		installDialog.setMessageText("下载完成，请点击按钮进行安装");
		installDialog.setRightText("安装新版本");
		installDialog.setCancelable(false);
	}

	private void dismissInstallDialog() {
		if (installDialog != null && installDialog.isShowing()) {
			installDialog.dismiss();
		}
	}

	private void openDownloadSettings() {
		String packageName = "com.android.providers.downloads";
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + packageName));
		startActivity(intent);
	}

	private void startDownload(String url) {
		// Replaces the update dialog with a waiting dialog that stays until the completion
		// receiver closes it.
		dismissUpdateDialog();
		showWaitingDialogWithMessage("请稍等");
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setMimeType("application/vnd.android.package-archive");
		request.setTitle(getResources().getString(R.string.app_name));

		if (DeviceUtil.isSdCardAvailable()) {
			// An old fresh.apk is deleted first, so the new download takes that exact name.
			// installApk looks for the package at this fixed path.
			File file = new File(Environment.getExternalStorageDirectory() + "/download/fresh.apk");
			if (file != null) {
				if (file.exists()) {
					file.delete();
				} else {
					file.getParentFile().mkdirs();
				}
			}
			// Without an SD card no destination is set and DownloadManager picks the location.
			// installApk then finds that location by downloadId.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "fresh.apk");
		}

		downloadId = downloadManager.enqueue(request);
	}

	private void installApk() {
		File file = null;
		// Chooses where to look for the package in the same way startDownload chose where to save
		// it.
		if (DeviceUtil.isSdCardAvailable()) {
			file = new File(Environment.getExternalStorageDirectory() + "/download/fresh.apk");
		} else {
			String path = null;

			DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
			Cursor cursor = downloadManager.query(query);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// COLUMN_LOCAL_FILENAME holds the path of the file DownloadManager wrote for
					// this id.
					path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				}
				cursor.close();
			}
			if (path != null) {
				file = new File(path);
			}
		}

		if (file != null && file.exists()) {
			// Hands the package to the system installer through ACTION_VIEW. NEW_TASK sets it
			// apart from this screen's task.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			startActivity(intent);
		} else {
			if (version != null) {
				// When the package is not found, the install dialog is replaced by the update
				// dialog with a retry message, so confirming downloads again.
				dismissInstallDialog();
				showUpdateDialog(version);
				updateDialog.setMessageText("未找到安装包，请点击按钮重新下载");
			} else {
				ToastUtil.showToast(getApplicationContext(), "Update file can not found!");
			}
		}
	}

	private void registerDownloadReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReceiver, myIntentFilter);
	}

	private void unregisterDownloadReceiver() {
		unregisterReceiver(downloadReceiver);
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On completion the waiting dialog closes, the install dialog appears and installation
			// starts immediately. The dialog stays up so the user can start installation again.
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				dismissWaitingDialog();
				showInstallDialog();
				installApk();
			}
		}
	};
}
