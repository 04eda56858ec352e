/*
 * Drives the circulars page of the home screen through Robolectric: it finds the pager child whose
 * left list is fed by a CircularsListAdapter, waits for both columns to fill, then works the store
 * filter, a reload and a tap into one circular. circularsPage and circularsShown are the shared
 * lookups every test builds on, and the tests wait on them instead of on fixed delays. Requests
 * are checked through the bodies returned by sent, and each test calls recordRequests(true) only
 * after the first page is shown, so counts such as size() == 1 are of the requests that follow.
 */
package com.evvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.evvavan.activities.CircularActivity;
import com.evvavan.activities.EvvavanActivity;
import com.evvavan.activities.SplashScreenActivity;
import com.evvavan.adapters.CircularsListAdapter;
import com.evvavan.fragments.CircularsFragment;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CircularsTest extends AppTestBase {

	/**
	 * Scans every pager child instead of trusting a fixed index, and picks the one whose
	 * leftListView is fed by a CircularsListAdapter. Returns null while no such child exists,
	 * which lets the result serve as a wait condition.
	 */
	static ViewGroup circularsPage(EvvavanActivity home) {
		ViewGroup pager = home.findViewById(R.id.layoutswitcher);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = pager.getChildAt(i).findViewById(R.id.leftListView);
			if (list != null && list.getAdapter() instanceof CircularsListAdapter)
				return (ViewGroup) pager.getChildAt(i);
		}
		return null;
	}

	/**
	 * Counts circulars across both columns by adding the two adapters' counts, so any split of
	 * five rows between left and right satisfies a wait for 5. Both lists must exist and have
	 * adapters, so call it only on a page returned by circularsPage.
	 */
	static int circularsShown(ViewGroup page) {
		return ((ListView) page.findViewById(R.id.leftListView)).getAdapter().getCount()
				+ ((ListView) page.findViewById(R.id.rightListView)).getAdapter().getCount();
	}

	@Test
	public void theStoreFilterListsTheStoresNearbyAndShowsOnlyTheChosenOnesCirculars() throws Exception {
		EvvavanActivity home = startApp();
		// Waits first for the page and then for all five circulars, so the filter is worked on a
		// fully loaded page.
		ViewGroup page = waitFor(() -> circularsPage(home));
		waitFor(() -> circularsShown(page) == 5);
		// Recording starts only now, so sent("GetCircularOffers") below sees just the request that
		// the filter causes.
		recordRequests(true);
		((SlidingDrawer) page.findViewById(R.id.filterSlidingDrawer)).open();
		ListView stores = page.findViewById(R.id.filterListView);
		// The store rows are waited on until there are four, one per nearby store, before any row
		// is searched.
		waitFor(() -> stores.getChildCount() == 4);
		// Ticks only the row labelled ValueGrocer, so the test does not depend on the order of the
		// store rows.
		for (int i = 0; i < stores.getChildCount(); i++)
			if (((TextView) stores.getChildAt(i).findViewById(R.id.filterTextView)).getText().toString().equals("ValueGrocer"))
				((CheckBox) stores.getChildAt(i).findViewById(R.id.filterCheckBox)).performClick();
		page.findViewById(R.id.applyFilterImageButton).performClick();
		// The wait needs three things at once: exactly one request sent, one circular in total,
		// and that one circular drawn as a row in the right column.
		waitFor(() -> sent("GetCircularOffers").size() == 1 && circularsShown(page) == 1
				&& ((ListView) page.findViewById(R.id.rightListView)).getChildCount() == 1);
		// The request names store 2. The choice is kept in the CircularFilters preferences as the
		// id followed by a space, so a single chosen store is saved as "2 ".
		assertTrue(sent("GetCircularOffers").get(0).contains("\"filtered_stores\":[2]"));
		assertEquals("2 ", app.getSharedPreferences("CircularFilters", Context.MODE_PRIVATE).getString("Filters", null));
		assertEquals("Eggs on sale", ((TextView) page.findViewById(R.id.circularName)).getText().toString());
	}

	@Test
	public void filtersAppliedWhileAPageLoadsAreTheOnesShown() throws Exception {
		EvvavanActivity home = startApp();
		ViewGroup page = waitFor(() -> circularsPage(home));
		waitFor(() -> circularsShown(page) == 5);
		settle();
		recordRequests(true);
		ListView stores = page.findViewById(R.id.filterListView);
		CheckBox valueGrocer = null;
		// The checkbox is read from the filter list without opening the drawer. If no row reads
		// ValueGrocer, valueGrocer stays null and the click below throws.
		for (int i = 0; i < stores.getChildCount(); i++)
			if (((TextView) stores.getChildAt(i).findViewById(R.id.filterTextView)).getText().toString().equals("ValueGrocer"))
				valueGrocer = stores.getChildAt(i).findViewById(R.id.filterCheckBox);
		// A fresh, closed latch that is opened only after the filter has been taken back, so the
		// first filtered request is still outstanding when the second apply is made.
		gate = new CountDownLatch(1);
		valueGrocer.performClick();
		page.findViewById(R.id.applyFilterImageButton).performClick();
		waitFor(() -> sent("GetCircularOffers").size() == 1);
		// The user takes the filter back before the reply comes.
		valueGrocer.performClick();
		page.findViewById(R.id.applyFilterImageButton).performClick();
		gate.countDown();
		waitFor(() -> sent("GetCircularOffers").size() == 2);
		settle();
		// The second request carries an empty store list, and the page must end with all five
		// circulars, so the answer to the earlier filtered request is not the one left on screen.
		assertTrue(sent("GetCircularOffers").get(1).contains("\"filtered_stores\":[]"));
		assertEquals(5, circularsShown(page));
	}

	@Test
	public void circularsThatFailedToLoadAreAskedForAgain() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Unlike startApp, this builds the splash screen from the launcher intent and the home
		// screen from the intent that the splash starts.
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
		Intent opened = waitFor(() -> shadowOf(splash).getNextStartedActivity());
		// recordRequests(false) is in force while the home screen first loads. Recording is turned
		// on only after the page has settled.
		recordRequests(false);
		EvvavanActivity home = Robolectric.buildActivity(EvvavanActivity.class, opened).setup().get();
		ViewGroup page = waitFor(() -> circularsPage(home));
		settle();
		recordRequests(true);
		// ReloadCirculars is called on the fragment at adapter position 1, which the test takes to
		// be the circulars page. The first request after it must ask for page 1 again, and the
		// reload must bring all five circulars.
		ViewPager pager = home.findViewById(R.id.layoutswitcher);
		((CircularsFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1)).ReloadCirculars();
		waitFor(() -> circularsShown(page) == 5);
		assertTrue(sent("GetCircularOffers").get(0).contains("\"page_id\":1"));
	}

	@Test
	public void aCircularOpensWithItsOriginalPriceStruckThrough() {
		EvvavanActivity home = startApp();
		ViewGroup page = waitFor(() -> circularsPage(home));
		// Circular 21 is the second row of the right column.
		ListView right = page.findViewById(R.id.rightListView);
		waitFor(() -> circularsShown(page) == 5 && right.getChildCount() > 1);
		// A first touch scrolls the home screen down, so that the item click below reaches the
		// list.
		touchToScrollDown(home, right, 300);
		// Position 1 is the second row and 21 is its id. The activity that home starts next is
		// built from the captured intent.
		right.performItemClick(right.getChildAt(1), 1, 21);
		Activity circular = Robolectric.buildActivity(CircularActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		TextView price = circular.findViewById(R.id.circularOriginalPriceTextView);
		assertEquals("$3.49", price.getText().toString());
		// The strike-through is tested with a mask, so other paint flags on the text do not affect
		// the result.
		assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("Weekly milk price", ((TextView) circular.findViewById(R.id.circularName)).getText().toString());

		// Circular 23 has no original price.
		Bundle b = new Bundle();
		// The screen is also built directly from a Bundle under "circular" that holds only
		// circularID. For circular 23 the original-price view must be GONE, not just left empty.
		b.putInt("circularID", 23);
		Activity noPrice = Robolectric.buildActivity(CircularActivity.class,
				new Intent(app, CircularActivity.class).putExtra("circular", b)).setup().get();
		assertEquals(View.GONE, noPrice.findViewById(R.id.circularOriginalPriceTextView).getVisibility());
	}
}
