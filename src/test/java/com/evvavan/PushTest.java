/*
 * Sends C2DM broadcasts, addressed to the app's package with its category, to check how the app
 * reacts. A REGISTRATION broadcast starts RegistrationService, which the test then runs by hand.
 * The service sends the id in a CreateUser request along with the user's GUID and keeps it in the
 * default preferences. A RECEIVE broadcast makes the open home screen reload its receipts from the
 * backend.
 */
package com.evvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Gallery;

import com.evvavan.activities.EvvavanActivity;
import com.evvavan.services.RegistrationService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {

	@Test
	public void aRegistrationIdIsSentToTheBackendAndKept() throws Exception {
		startApp();
		String guid = su().GetCurrentUser().getUserGUID();
		recordRequests(true);
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.evvavan")
				.setPackage(app.getPackageName()).putExtra("registration_id", "REG-123"));
		// Robolectric records started services rather than running them, so the test takes the
		// started Intent and builds and starts the service with it.
		Intent registration = startedService(RegistrationService.class);
		Robolectric.buildService(RegistrationService.class, registration).create().startCommand(0, 1);
		// The registration id ends up under the "authentication" preference key, which is polled
		// because the service works asynchronously.
		waitFor(() -> "REG-123".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("authentication", "")));
		String body = sent("CreateUser").get(0);
		assertTrue(body.contains("\"notificationregistrationid\":\"REG-123\""));
		assertTrue(body.contains("\"userguid\":\"" + guid + "\""));
	}

	@Test
	public void aPushMessageReloadsTheHomeScreen() throws Exception {
		EvvavanActivity home = startApp();
		Gallery gallery = waitFor(() -> (Gallery) home.findViewById(R.id.gallery));
		waitFor(() -> gallery.getCount() == 1);
		// A completed receipt is added on the backend first, so the reload that the push triggers
		// takes the gallery from one receipt to two.
		ReceiptsTest.backendReceipt(su().GetCurrentUser().getUserGUID(), true);
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.evvavan")
				.setPackage(app.getPackageName()).putExtra("message", "receipt ready"));
		waitFor(() -> gallery.getCount() == 2);
		assertEquals(2, su().GetDataHelper().GetReceiptDBHelper().getReceiptCount());
	}
}
