/*
 * Opens SettingsActivity after startApp and checks its email field. A malformed address is refused
 * with a toast and the screen stays open. A valid one is saved on the stored user, sent in a
 * CreateUser request, and closes the screen. A user without an email gets the edit layout shown.
 */
package com.evvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.evvavan.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	@Test
	public void aBadEmailIsRefusedAndAGoodOneIsSavedAndSent() throws Exception {
		startApp();
		recordRequests(true);
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		EditText email = settings.findViewById(R.id.emailEditView);
		// The address has no "@", so submitting it is refused.
		email.setText("shopper at mail");
		settings.findViewById(R.id.submitImageButton).performClick();
		assertEquals("Incorrect email address", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());

		email.setText("shopper@mail.example");
		settings.findViewById(R.id.submitImageButton).performClick();
		// The screen finishes asynchronously once the email is submitted, so the test polls for
		// it.
		waitFor(() -> settings.isFinishing());
		assertEquals("shopper@mail.example", su().GetDataHelper().GetUserDBHelper().GetUsers().get(0).getEmail());
		assertTrue(sent("CreateUser").get(0).contains("\"email\":\"shopper@mail.example\""));
	}

	@Test
	public void aUserWithNoEmailGetsTheEditField() {
		startApp();
		// The email is cleared on the current user before the activity is built and reads it.
		su().GetCurrentUser().setEmail(null);
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.editRelativeLayout).getVisibility());
	}
}
