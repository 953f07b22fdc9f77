/*
 * Covers the launch flow: LaunchActivity starts UpdateService, which asks ShopServer for the
 * version. The service answers either with a broadcast back to the activity or by opening
 * TransparentActivity. launch runs the started service by hand, because Robolectric only records
 * that a service was started. The tests check the splash going on to login, a failed request that
 * toasts and then closes every open activity after three seconds, and which server versionCodes
 * open the update screen.
 */
package com.cyvitec.fresh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cyvitec.fresh.service.UpdateService;
import com.fenredor.core.bean.Version;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import shopstub.ShopServer;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	/**
	 * The toast shown when the version check fails; both failure cases wait for this exact text.
	 */
	private static final String FAILED = "连接服务器失败，应用程序将在3秒内退出";

	private Application app;

	@Before
	public void setUp() {
		Backend.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts LaunchActivity and runs the UpdateService it starts, as the phone does. */
	private LaunchActivity launch() {
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		// startCommand with flags 0 and start id 1 runs the check as a real start would.
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		return activity;
	}

	@Test
	public void sameVersionGoesOnToLoginAfterSplash() throws Exception {
		LaunchActivity activity = launch();
		// Sleeps past the three-second splash before waiting for the activity to finish.
		Thread.sleep(3100);
		Backend.waitUntil(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void serverFailureToastsAndFinishesEveryActivityThreeSecondsLater() throws Exception {
		LoginActivity earlier = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ShopServer.failNext("/v2/version/update", null);
		LaunchActivity activity = launch();
		Backend.waitUntil(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
		// 2.9 seconds of looper time after the toast is not enough to finish; 200 ms more, 3.1
		// seconds in all, is.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(activity.isFinishing());
		// The LoginActivity opened before the launch is finished too, so the failure closes every
		// activity, not only the launch screen.
		assertTrue(earlier.isFinishing());
		Thread.sleep(3100); // the splash ends, and nothing goes on to login
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Only a higher server versionCode opens the update screen; a broadcast without the extra is a failure. */
	@Test
	public void versionRulesAndMissingExtra() {
		// Server versionCodes 2 and 3 count as no update: one broadcast with the update extra set
		// to true, and no screen. Only 4 is higher than the app's own code, so it opens
		// TransparentActivity carrying the Version.
		for (int code = 2; code <= 4; code++) {
			ShopServer.version().put("versionCode", code);
			shadowOf(app).clearBroadcastIntents();
			ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
			// Only create is called here; the test waits until the service stops itself, which
			// marks the end of the check.
			Backend.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			Intent started = shadowOf(app).getNextStartedActivity();
			if (code <= 3) {
				assertEquals(1, sent.size());
				assertTrue(sent.get(0).getBooleanExtra("LaunchActivity.extra.update", false));
				assertNull(started);
			} else {
				assertTrue(sent.isEmpty());
				assertEquals(TransparentActivity.class.getName(), started.getComponent().getClassName());
				assertEquals(4, ((Version) started.getSerializableExtra("bean_version")).getVersionCode());
			}
		}
		Robolectric.buildActivity(LaunchActivity.class).setup();
		// A broadcast with the update action but without the extra is handled like a failed check
		// and shows the failure toast.
		app.sendBroadcast(new Intent("LaunchActivity.action.update"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
	}
}
