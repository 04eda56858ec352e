/*
 * Opens the item list of the home gallery's only receipt, then uses each row's QuickAction popup
 * to add items to my list and remove them. It then checks EditListActivity's rows and its
 * swipe-to-decrement. A second test puts a receipt straight into the local database and opens it
 * with no backend. Item counts are read from the item DB helper reached through su().
 */
package com.evvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvavan.activities.EditListActivity;
import com.evvavan.activities.EvvavanActivity;
import com.evvavan.activities.ReceiptItemsListActivity;
import com.evvavan.data.Receipt;
import com.evvavan.util.QuickAction.QuickAction;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A receipt's items, the quick action that adds them to "my list", and my list itself. */
public class MyListTest extends AppTestBase {

	/** Taps the list's row at position and picks the quick action's item at index. */
	void quickAction(ListView list, int position, int index) {
		// The row view, its position and its id are all passed as the same value. The popup that
		// opens is then found as the app's latest PopupWindow.
		list.performItemClick(list.getChildAt(position), position, position);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup instanceof QuickAction && popup.isShowing());
		((ViewGroup) popup.getContentView()).getChildAt(index).performClick();
		// Picking an action must dismiss the popup.
		assertTrue(!popup.isShowing());
	}

	@Test
	public void itemsGoToMyListWhereASwipeChangesTheirQuantity() {
		EvvavanActivity home = startApp();
		Gallery gallery = waitFor(() -> (Gallery) home.findViewById(R.id.gallery));
		waitFor(() -> gallery.getCount() == 1);
		// The receipt id comes from the gallery's single entry, which is the receipt synced at
		// first launch.
		int id = ((Receipt) gallery.getItemAtPosition(0)).getReceiptID();
		Activity receipt = Robolectric.buildActivity(ReceiptItemsListActivity.class,
				new Intent(app, ReceiptItemsListActivity.class).putExtra("receiptID", id)).setup().get();
		View screen = receipt.getWindow().getDecorView();
		assertEquals("FreshMart Midtown", text(screen, R.id.titleStoreNameTextView));
		assertEquals("November 20, 2026", text(screen, R.id.receiptDateTextView));
		ListView list = receipt.findViewById(android.R.id.list);
		// More than two children means the total header and some item rows have been laid out, so
		// rows can be read.
		waitFor(() -> list.getChildCount() > 2);
		// The receipt heads the list with its total, then come its items.
		assertEquals(6, list.getAdapter().getCount());
		// The total is split across two views: the dollars with a trailing dot here, and the cents
		// in a separate view.
		assertEquals("$15.", text(list.getChildAt(0), R.id.totalPriceTextView));
		assertEquals("Milk 1 gal", text(list.getChildAt(1), R.id.ItemName));

		quickAction(list, 1, 0);
		quickAction(list, 2, 0);
		// Adding from rows 1 and 2 gives two items, and removing row 2's item leaves one.
		assertEquals(2, su().GetDataHelper().GetItemDBHelper().getitemCount());
		quickAction(list, 2, 1);
		assertEquals(1, su().GetDataHelper().GetItemDBHelper().getitemCount());

		Activity myList = Robolectric.buildActivity(EditListActivity.class).setup().get();
		ListView items = myList.findViewById(android.R.id.list);
		waitFor(() -> items.getChildCount() == 1);
		assertEquals("Milk 1 gal", text(items.getChildAt(0), R.id.ItemName));
		assertEquals("2", text(items.getChildAt(0), R.id.ItemQuantity));
		// A left-to-right swipe lowers the quantity by one.
		long t = SystemClock.uptimeMillis();
		int y = items.getChildAt(0).getTop() + 10;
		items.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		items.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 150, y, 0));
		items.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 300, y, 0));
		// The quantity changes asynchronously, so the test waits for "1" instead of asserting
		// straight away.
		waitFor(() -> text(items.getChildAt(0), R.id.ItemQuantity).equals("1"));
	}

	@Test
	public void aScannedReceiptShowsAWholeTotalAndStopsWaitingForAPictureThatCannotCome() throws Exception {
		// The test runs with no backend, so the receipt's picture can never be fetched.
		recordRequests(false);
		// The expected total of 29.00 equals 25 × 1.16, a whole-dollar amount, so the cents view
		// must show "00".
		su().GetDataHelper().GetReceiptDBHelper().AddReceipt(DataRulesTest.receipt(77, 3, DataRulesTest.item(1, 25, 1.16)));
		Activity receipt = Robolectric.buildActivity(ReceiptItemsListActivity.class,
				new Intent(app, ReceiptItemsListActivity.class).putExtra("receiptID", 77)).setup().get();
		ListView list = receipt.findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() > 0);
		assertEquals("$29.", text(list.getChildAt(0), R.id.totalPriceTextView));
		assertEquals("00", text(list.getChildAt(0), R.id.totalPriceCentsTextView));
		// Once pending work has settled and the picture fetch has failed, the loading layout must
		// be hidden.
		settle();
		assertEquals(View.INVISIBLE, receipt.findViewById(R.id.LoadingReceiptImageLayoutLinear).getVisibility());
	}
}
