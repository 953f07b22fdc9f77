/*
 * Tests the upgrade prompt raised when the stub server advertises a newer version. Each test
 * launches LaunchActivity, runs the UpdateService it asked for by hand, then builds the
 * TransparentActivity that the service starts and works its dialog. The open helper fixes that
 * order: set mustUpdate, build the launch screen, start the service, wait for the activity intent,
 * then build from it. The launch field lets tests check whether the launch screen moves on once
 * the prompt is answered.
 */
package com.cyvitec.fresh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvitec.fresh.R;
import com.cyvitec.fresh.service.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import shopstub.ShopServer;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class TransparentActivityTest {

	private Application app;
	private LaunchActivity launch;

	@Before
	public void setUp() {
		Backend.setUp();
		app = RuntimeEnvironment.getApplication();
		// The advertised version name 1.3.0 is what the dialog title must echo.
		ShopServer.version().put("versionCode", 4);
		ShopServer.version().put("versionName", "1.3.0");
	}

	/** Launch with a newer version on the server: the UpdateService opens TransparentActivity. */
	private TransparentActivity open(int mustUpdate) {
		ShopServer.version().put("mustUpdate", mustUpdate);
		launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		// Robolectric only records started services, so the service is created here and given one
		// start command, with start id 1.
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		// peek leaves the intent queued, so the get on the next line returns that same intent.
		Backend.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(TransparentActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(TransparentActivity.class, intent).setup().get();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void upgradeDownloadsAndInstalls() throws Exception {
		// the phone's part: a mounted SD card and the system's downloads provider
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Installing a package under the downloads provider's name makes the device appear to have
		// that provider.
		PackageInfo downloads = new PackageInfo();
		downloads.packageName = "com.android.providers.downloads";
		shadowOf(app.getPackageManager()).installPackage(downloads);

		TransparentActivity activity = open(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本:1.3.0", text(dialog, R.id.lonn_dialog_titlemsg_tv_title));
		assertEquals("1. 订单可在送货前一天修改\n2. 修复已知问题", text(dialog, R.id.lonn_dialog_titlemsg_tv_msg));
		assertEquals("升级", text(dialog, R.id.lonn_dialog_titlemsg_bt_right));
		dialog.findViewById(R.id.lonn_dialog_titlemsg_bt_right).performClick();

		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals("http://shop.example/download/fresh-1.2.0.apk",
				shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

		// the download manager writes the file (the phone's external storage ignores case) and reports
		File apk = new File(Environment.getExternalStorageDirectory(), "download/fresh.apk");
		// The file must exist before the completion broadcast, because the install intent is
		// expected to point at its absolute path.
		assertTrue(apk.createNewFile());
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// Idling the main looper delivers the broadcast before the dialog and the started activity
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("安装新版本", text(ShadowDialog.getLatestDialog(), R.id.lonn_dialog_titlemsg_bt_right));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
	}

	@Test
	public void cancelGoesOnToLoginWhenNotMustUpdate() {
		TransparentActivity activity = open(0);
		// The left button cancels. With mustUpdate 0 the prompt finishes, and the launch screen
		// must then finish and hand over to login.
		ShadowDialog.getLatestDialog().findViewById(R.id.lonn_dialog_titlemsg_bt_left).performClick();
		assertTrue(activity.isFinishing());
		Backend.waitUntil(() -> launch.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mustUpdateHasNoWayRound() throws Exception {
		open(1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With mustUpdate 1 the cancel button is gone and the dialog cannot be cancelled.
		assertEquals(View.GONE, dialog.findViewById(R.id.lonn_dialog_titlemsg_bt_left).getVisibility());
		assertFalse(shadowOf(dialog).isCancelable());
		// Waiting a little over three seconds, then idling, lets anything the launch screen
		// scheduled run. The asserts then show that it still waits and has started nothing.
		Thread.sleep(3100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(launch.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
