/*
 * Shared setup for tests that talk to ShopServer. setUp routes the JVM's http and https traffic to
 * it as a proxy and reloads its data. login drives the real LoginActivity. waitUntil runs
 * Robolectric's paused main looper while polling for answers that arrive on other threads. Call
 * setUp before login, or before building any activity that sends requests.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.cyvitec.fresh.R;
import com.cyvitec.fresh.activity.LoginActivity;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import shopstub.ShopServer;

/**
 * Test plumbing: leads the app's requests to the shop backend stand-in (stubs/server) through the
 * JVM's proxy settings, and waits under Robolectric's paused main looper for its answers.
 */
public final class Backend {

	private Backend() {
	}

	/**
	 * Starts the stand-in (once per JVM), points http and https at it and gives it its shipped data
	 * again. Call it from each test's @Before.
	 */
	public static void setUp() {
		// start returns the port of the first start on every later call, so repeated setUp calls
		// keep one server.
		String port = String.valueOf(ShopServer.start());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		// the example hosts are not excluded: every request goes to the stand-in
		System.setProperty("http.nonProxyHosts", "localhost|127.*");
		ShopServer.reset();
	}

	/**
	 * Runs the main looper's due tasks until the condition holds, at most 30 s. Volley answers on its
	 * own threads and posts the result to the main looper; delayed tasks still need idleFor.
	 */
	public static void waitUntil(BooleanSupplier condition) {
		// The deadline is 30000 ms from now, checked after each poll.
		long end = System.currentTimeMillis() + 30000;
		for (;;) {
			// idle runs only tasks that are already due; it does not move the clock.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within 30 s");
			}
			try {
				// The 20 ms pause gives the network threads time to answer, so up to about 1500
				// polls fit in the deadline.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before failing, so callers can still see it.
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Logs in through the login screen as a shop owner would, and waits until it has moved on.
	 */
	public static LoginActivity login(String userName, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.activity_login_et_account)).setText(userName);
		((EditText) activity.findViewById(R.id.activity_login_et_pwd)).setText(password);
		activity.findViewById(R.id.activity_login_bt_login).performClick();
		// Finishing is the sign that the login succeeded. A refused login never finishes, and this
		// waitUntil throws after 30 s.
		waitUntil(activity::isFinishing);
		return activity;
	}
}
