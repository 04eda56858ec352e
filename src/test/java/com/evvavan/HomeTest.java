/*
 * Drives the home activity through the shared test base, where startApp launches it, waitFor polls
 * until a condition holds and text reads a TextView under a given root. The tests cover the
 * three-page pager and its tab headers, and back handling that scrolls to the top before
 * finishing. They also check that destroying the screen kills the process, that a tall screen
 * gives the spacer a height, and the version-gate dialog. The last test follows the options menu
 * to the intents and dialog it starts.
 */
package com.evvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evvavan.activities.EvvavanActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class HomeTest extends AppTestBase {

	@Test
	public void showsThreePagesUnderTheTickerAndATabTapSelectsItsPage() throws Exception {
		EvvavanActivity home = startApp();
		ViewPager pager = home.findViewById(R.id.layoutswitcher);
		// The labels are filled asynchronously, so the test waits for the receipts counter to have
		// text before reading any of the three.
		waitFor(() -> text(home.getWindow().getDecorView(), R.id.receiptsNumberTextView).length() > 0);
		assertEquals(3, pager.getAdapter().getCount());
		// 7.74 of coupons and 2.58 of circulars lie within the radius; no receipt scanned yet.
		assertEquals("$8 in Savings", text(home.getWindow().getDecorView(), R.id.couponsSavingTextView));
		// Savings show in whole dollars and are rounded, not truncated: 7.74 gives $8 and 2.58
		// gives $3.
		assertEquals("$3 in Savings", text(home.getWindow().getDecorView(), R.id.circularsSavingTextView));
		assertEquals("0 Scanned", text(home.getWindow().getDecorView(), R.id.receiptsNumberTextView));
		assertEquals(View.VISIBLE, home.findViewById(R.id.couponSelectedRelativeLayout).getVisibility());

		// Tapping the receipts tab moves the pager to page index 2 and scrolls the screen, which
		// GetScrollPosition reports as 1.
		home.findViewById(R.id.receiptsNumberRelativeLayout).performClick();
		waitFor(() -> home.GetScrollPosition() == 1);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.VISIBLE, home.findViewById(R.id.receiptSelectedRelativeLayout).getVisibility());
		// Only the selected tab's indicator is shown, and the others become INVISIBLE rather than
		// GONE, so they keep their space in the row.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.couponSelectedRelativeLayout).getVisibility());

		// Back scrolls up first, then leaves.
		home.onBackPressed();
		waitFor(() -> home.GetScrollPosition() == 0);
		// The first back press only scrolls back to position 0, so the activity must still be
		// running.
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
		// Leaving the home screen ends the app's process (Robolectric's lives on, so its tasks end first).
		settle();
		// The lifecycle is driven through pause, stop and destroy in that order, and ShadowProcess
		// records the kill instead of ending the test run.
		homeController.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	@Config(qualifiers = "w320dp-h1000dp")
	public void onATallScreenTheSpacerTakesTheHeightLeftOver() {
		EvvavanActivity home = startApp();
		assertTrue(home.findViewById(R.id.relativeLayout1).getLayoutParams().height > 0);
	}

	@Test
	public void leavingWhileThePagesLoadEndsCleanly() throws Exception {
		EvvavanActivity home = startApp();
		// Teardown starts once the circulars page is ready, while the other pages may still be
		// loading. The test passes if nothing throws and the process kill is still recorded.
		waitFor(() -> CircularsTest.circularsPage(home));
		homeController.pause().stop().destroy();
		settle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void anUnsupportedVersionGetsTheBackendsMessage() {
		// Setting the installed versionName to 0.9 makes the startup check fail, and the dialog's
		// text names 1.0 as the lowest supported version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		startApp();
		View message = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Version 0.9 is no longer supported. Please update to version 1.0 or later.", text(message, R.id.userMessageTextView));
	}

	@Test
	public void theMenuSendsFeedbackShowsTheVersionAndShares() {
		EvvavanActivity home = startApp();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.buttonFeedback));
		// Feedback goes through a chooser whose EXTRA_INTENT holds the SENDTO mail intent, and
		// that intent's URI ends with the current user's GUID.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:support@feedback.example?subject=Evvavan%20Feedback"));
		assertTrue(mail.getDataString().endsWith(su().GetCurrentUser().getUserGUID()));

		home.onOptionsItemSelected(new RoboMenuItem(R.id.buttonAbout));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The About message is "Version " followed by the package's versionName, which is 1.0
		// unless a test changes it.
		assertEquals("Version 1.0", shadowOf(about).getMessage().toString());

		home.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// Share also wraps its ACTION_SEND intent in a chooser, so the inner intent is read from
		// EXTRA_INTENT.
		Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I love this app"));
	}
}
