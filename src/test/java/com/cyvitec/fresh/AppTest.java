/*
 * Checks that App creates its image folder under the storage path on start, and restores the user
 * and token saved by a remembered login. start builds a new App over the same Robolectric base
 * context, so the preferences and files written during the first run are still seen by the second.
 */
package com.cyvitec.fresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Before
	public void setUp() {
		Backend.setUp();
	}

	/** The app process starts again over the same stored preferences and files. */
	private static App start() {
		// attach comes before onCreate so the new App has a base context, as the system would give
		// it.
		App app = new App();
		shadowOf(app).callAttach(RuntimeEnvironment.getApplication().getBaseContext());
		app.onCreate();
		return app;
	}

	@Test
	public void startRestoresTheLastSavedUser() {
		App app = start();
		assertFalse(app.isLoggedIn());
		assertTrue(new File(StorageHelper.getStoragePath(app), "fresh/image").isDirectory());

		Backend.login("shop01", "abc123"); // "remember" is checked
		String token = App.getInstance().getUserManager().getToken();
		app = start();
		assertTrue(app.isLoggedIn());
		assertEquals("shop01", app.getUserManager().getUser().getUserName());
		// The restored token is the one the login received, not a new one.
		assertEquals(token, app.getUserManager().getToken());
	}
}
