/*
 * Checks startup. The first launch creates one user with a 36-character GUID and opens the home
 * screen. A second start after clearing the current user sends CreateUser again with the same GUID
 * and updates the stored row instead of adding one. With no backend and no stored user, the splash
 * screen shows an error, finishes after its delay and starts nothing.
 */
package com.evvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evvavan.activities.EvvavanActivity;
import com.evvavan.activities.SplashScreenActivity;
import com.evvavan.data.User;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void firstLaunchCreatesTheUserAndOpensTheHomeScreen() {
		EvvavanActivity home = startApp();
		List<User> users = su().GetDataHelper().GetUserDBHelper().GetUsers();
		assertEquals(1, users.size());
		// 36 characters is the length of a UUID string: 32 hex digits and four hyphens.
		assertEquals(36, users.get(0).getUserGUID().length());
		assertEquals(users.get(0).getUserGUID(), su().GetCurrentUser().getUserGUID());
		assertTrue(home.findViewById(R.id.layoutswitcher).isShown());
	}

	@Test
	public void aReturningUserIsUpdatedNotAdded() throws Exception {
		startApp();
		String guid = su().GetCurrentUser().getUserGUID();
		recordRequests(true);
		// Clearing the in-memory user makes startApp go through user setup again, this time with a
		// stored user row.
		su().SetUser(null);
		startApp();
		assertTrue(sent("CreateUser").get(0).contains("\"userguid\":\"" + guid + "\""));
		List<User> users = su().GetDataHelper().GetUserDBHelper().GetUsers();
		assertEquals(1, users.size());
		assertEquals(guid, users.get(0).getUserGUID());
	}

	@Test
	public void withNoServerAndNoStoredUserTheSplashScreenSaysSoAndCloses() throws Exception {
		recordRequests(false);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The splash screen is built from the launcher intent, the same way the system starts the
		// app.
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
		TextView error = splash.findViewById(R.id.errorTextView);
		waitFor(() -> error.getText().length() > 0);
		assertEquals("Could not retrieve user, exiting", error.getText().toString());
		// The message stays up for five seconds while the main thread runs on.
		assertFalse(splash.isFinishing());
		// idleFor moves the main looper's clock forward 5 seconds, which runs the delayed finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(splash.isFinishing());
		// No activity is started, so the home screen is never opened.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}
}
