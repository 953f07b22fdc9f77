/*
 * Runs an app start under Robolectric and prints which screen it reached. It prepares Backend,
 * builds LaunchActivity, runs UpdateService with the service intent the launch started, waits out
 * the splash and then until the launch finishes, starts a screen or shows a toast. If a screen was
 * started it is built and named; otherwise the main looper runs on and the latest toast is
 * reported. The outcome is printed, not asserted.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cyvitec.fresh.activity.LaunchActivity;
import com.cyvitec.fresh.service.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import testsupport.Backend;

/**
 * The start command (see README): starts the backend stand-in, then the app in its host as a phone
 * would (App from the manifest, LaunchActivity, the UpdateService it starts), and prints the screen
 * it reached. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Backend.setUp();
		Application app = RuntimeEnvironment.getApplication();
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// This takes the started service intent off the queue, so the later queue reads only see
		// activities.
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		// A real sleep, so the test always takes at least 3.1 seconds.
		Thread.sleep(3100); // the splash
		// Peeking leaves the started activity on the queue for getNextStartedActivity below.
		Backend.waitUntil(() -> launch.isFinishing() || shadowOf(app).peekNextStartedActivity() != null
				|| ShadowToast.getLatestToast() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		String reached;
		if (next != null) {
			// The component class name is loaded by reflection and checked as an Activity before
			// it is built.
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Robolectric.buildActivity(screen, next).setup();
			reached = screen.getSimpleName();
		} else {
			// Advances the main looper by 3 seconds so that posted work, such as closing the app,
			// still runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// With no toast shown, the message prints as "null".
			reached = "none, the app closed (\"" + ShadowToast.getTextOfLatestToast() + "\")";
		}
		System.out.println();
		System.out.println("Reached: " + reached);
		System.out.println();
	}
}
