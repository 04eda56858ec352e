/*
 * Checks the coupons page of the home screen and the coupon details screen. couponsList finds a
 * list by id on whichever pager child has a CouponsListAdapter. tapFirstCoupon uses it to open the
 * first coupon and returns the Coupon held in the row's tag. The tests then load pages of coupons,
 * refresh during a load, and send a coupon to the user's email through PrintCoupons. They also
 * cover the cases with no email and with no coupon, reading request bodies through sent after
 * recordRequests(true).
 */
package com.evvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvavan.activities.CouponActivity;
import com.evvavan.activities.EvvavanActivity;
import com.evvavan.activities.SettingsActivity;
import com.evvavan.adapters.CouponsListAdapter;
import com.evvavan.data.Coupon;
import com.evvavan.fragments.CouponsFragment;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class CouponsTest extends AppTestBase {

	/** The list with that id on the page whose lists show coupons. */
	static ListView couponsList(EvvavanActivity home, int id) {
		// The adapter type is checked because the circulars page uses the same list ids. Null is
		// returned while no coupons list is built, so the call can be passed to waitFor.
		ViewGroup pager = home.findViewById(R.id.layoutswitcher);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = pager.getChildAt(i).findViewById(id);
			if (list != null && list.getAdapter() instanceof CouponsListAdapter)
				return list;
		}
		return null;
	}

	/** Taps the first row of the left column; the first tap only scrolls the home screen down. */
	static Coupon tapFirstCoupon(EvvavanActivity home) {
		ListView left = waitFor(() -> couponsList(home, R.id.leftListView));
		waitFor(() -> left.getChildCount() > 0);
		touchToScrollDown(home, left, 5);
		View row = left.getChildAt(0);
		// The adapter's own id for position 0 is passed along with the row, so the click handler
		// sees the id of the coupon shown.
		left.performItemClick(row, 0, left.getItemIdAtPosition(0));
		// The row's tag is read as the Coupon it shows. The callers compare it with what the
		// details screen displays and sends.
		return (Coupon) row.getTag();
	}

	@Test
	public void theCouponsPageFillsBothColumnsPageAfterPageAndKeepsThem() {
		EvvavanActivity home = startApp();
		ListView left = waitFor(() -> couponsList(home, R.id.leftListView));
		ListView right = couponsList(home, R.id.rightListView);
		// Six coupons lie within the radius and are not expired: two pages of four and two.
		waitFor(() -> left.getAdapter().getCount() + right.getAdapter().getCount() == 6);
		// Of the six, three sit in the left column. All six are also stored in the local coupons
		// table, with coupon 11 saved under its title.
		assertEquals(3, left.getAdapter().getCount());
		assertEquals(6, su().GetDataHelper().GetCouponsDBHelper().GetcouponCount());
		assertEquals("Milk saver", su().GetDataHelper().GetCouponsDBHelper().GetCoupon(11).GetTitle());
	}

	@Test
	public void aRefreshWhileAPageLoadsAsksForTheFirstPageAgain() throws Exception {
		EvvavanActivity home = startApp();
		ListView left = waitFor(() -> couponsList(home, R.id.leftListView));
		ListView right = couponsList(home, R.id.rightListView);
		waitFor(() -> left.getAdapter().getCount() + right.getAdapter().getCount() == 6);
		settle();
		recordRequests(true);
		CouponsFragment page = (CouponsFragment) ((FragmentPagerAdapter) ((ViewPager) home.findViewById(R.id.layoutswitcher))
				.getAdapter()).getItem(0);
		// The gate is closed before the first RetreiveData, and the second call is made while that
		// request still waits on it. The second request must start again at page_id 1, and the
		// columns must end with exactly six coupons, with no page counted twice.
		gate = new CountDownLatch(1);
		page.RetreiveData();
		waitFor(() -> sent("GetCouponOffers").size() == 1);
		page.RetreiveData();
		gate.countDown();
		waitFor(() -> left.getAdapter().getCount() + right.getAdapter().getCount() == 6);
		settle();
		assertEquals(6, left.getAdapter().getCount() + right.getAdapter().getCount());
		assertTrue(sent("GetCouponOffers").get(1).contains("\"page_id\":1"));
	}

	@Test
	public void aCouponOpensItsDetailsAndIsSentToTheUsersEmail() throws Exception {
		EvvavanActivity home = startApp();
		recordRequests(true);
		Coupon tapped = tapFirstCoupon(home);
		// The details screen is started for a result, so its intent is taken from the for-result
		// record. That record is used again below to hand the result back.
		ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
		Activity coupon = Robolectric.buildActivity(CouponActivity.class, opened.intent).setup().get();
		assertEquals(tapped.GetTitle(), ((TextView) coupon.findViewById(R.id.couponName)).getText().toString());
		assertEquals("exp: 12/31/2099", ((TextView) coupon.findViewById(R.id.couponExpDate)).getText().toString());

		// An email is set before the tap. Without one, the same button opens the settings instead,
		// as the next test shows.
		su().GetCurrentUser().setEmail("shopper@mail.example");
		coupon.findViewById(R.id.getCouponImageButton).performClick();
		waitFor(() -> sent("PrintCoupons").size() == 1);
		// The body must carry the email and a one-element id list holding the tapped coupon's id.
		assertTrue(sent("PrintCoupons").get(0).contains("\"email\":\"shopper@mail.example\",\"ids\":[" + tapped.GetID() + "]"));
		// After sending, the details screen finishes itself with RESULT_OK.
		assertTrue(coupon.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(coupon).getResultCode());

		// The result is handed back to home through its shadow. Home then shows a message built
		// from the coupon's title, its id and the email.
		shadowOf(home).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(coupon).getResultIntent());
		TextView message = home.findViewById(R.id.messageTextView);
		assertEquals(tapped.GetTitle() + " coupon #" + tapped.GetID() + " has been successfully sent to shopper@mail.example",
				message.getText().toString());
	}

	@Test
	public void withoutAnEmailGetCouponOpensTheSettings() {
		EvvavanActivity home = startApp();
		tapFirstCoupon(home);
		Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
		Activity coupon = Robolectric.buildActivity(CouponActivity.class, opened).setup().get();
		coupon.findViewById(R.id.getCouponImageButton).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(coupon).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withNoCouponGetCouponSendsNothing() throws Exception {
		startApp();
		su().GetCurrentUser().setEmail("shopper@mail.example");
		recordRequests(true);
		Bundle none = new Bundle();
		// A couponID of -1 is the only input. Even with an email set, no PrintCoupons request may
		// follow and the screen must stay open.
		none.putInt("couponID", -1);
		Activity coupon = Robolectric.buildActivity(CouponActivity.class, new Intent(app, CouponActivity.class).putExtra("coupon", none))
				.setup().get();
		coupon.findViewById(R.id.getCouponImageButton).performClick();
		// settle gives any request the click might start the chance to be sent before the empty
		// check.
		settle();
		assertTrue(sent("PrintCoupons").isEmpty());
		assertFalse(coupon.isFinishing());
	}
}
