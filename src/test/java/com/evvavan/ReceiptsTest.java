/*
 * Covers receipts on the home screen's third page: syncing them and showing the sample receipt's
 * item panel. It also covers fetching and caching a receipt's picture, opening it full size,
 * deleting through the gallery's context menu, and the upload-progress panel. backendReceipt
 * creates receipts through the same HTTP helper the app uses. ReloadReceipts(true) then brings
 * them into the local database and the gallery. receipts reaches the page's fragment through the
 * pager adapter, so tests can call SetReceipt directly.
 */
package com.evvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvavan.activities.EvvavanActivity;
import com.evvavan.activities.ReceiptPictureActivity;
import com.evvavan.data.Receipt;
import com.evvavan.fragments.ReceiptsListFragment;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.FileCache;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class ReceiptsTest extends AppTestBase {

	/** Registers a receipt upload for the user on the backend and, when complete, uploads its photo. */
	static int backendReceipt(String guid, boolean complete) throws Exception {
		// RegisterUploadReceipts answers with a "data" object that holds receiptid and
		// raw_receipt_id, and both are sent back with the photo.
		JSONObject reg = new JSONObject(EvvavanUtils.HTTPRequest("RegisterUploadReceipts", "",
				new JSONObject().put("data", new JSONObject().put("userguid", guid)).toString())).getJSONObject("data");
		// With complete false only the registration happens, which leaves the receipt at 0%
		// processed, as the last test expects.
		if (complete)
			EvvavanUtils.HTTPRequest("UploadSinglePhoto", "", new JSONObject().put("data", new JSONObject().put("userguid", guid)
					.put("receiptid", reg.getInt("receiptid")).put("raw_receipt_id", reg.getInt("raw_receipt_id")).put("session_guid", "")
					.put("commit", 1).put("lat", LAT).put("lon", LON).put("date", "15/12/2026 10:30:00")
					.put("images", new org.json.JSONArray().put(new org.json.JSONArray().put(Base64.encodeToString(jpeg(), 0))))).toString());
		return reg.getInt("receiptid");
	}

	static ReceiptsListFragment receipts(EvvavanActivity home) {
		ViewGroup pager = home.findViewById(R.id.layoutswitcher);
		// Page index 2 of the pager adapter is the receipts page.
		return (ReceiptsListFragment) ((android.support.v4.app.FragmentPagerAdapter) ((android.support.v4.view.ViewPager) pager)
				.getAdapter()).getItem(2);
	}

	@Test
	public void theReceiptsAreSyncedAndTheSampleShowsItsItems() {
		EvvavanActivity home = startApp();
		Gallery gallery = waitFor(() -> (Gallery) home.findViewById(R.id.gallery));
		View panel = home.findViewById(R.id.receiptRelativeLayout);
		// The test waits until the synced receipt is in the gallery and the item panel is shown,
		// since either one can come first.
		waitFor(() -> gallery.getCount() == 1 && panel.getVisibility() == View.VISIBLE);
		Receipt sample = su().GetDataHelper().GetReceiptDBHelper().getAllReceipts().get(0);
		// After first launch the only receipt is the sample one.
		assertTrue(sample.getISSample());
		assertEquals(4, sample.getReceiptItemsList().size());
		ViewGroup items = panel.findViewById(R.id.ReceiptItemLayout);
		// Robolectric's 470 px high screen fits the minimum of three rows.
		assertEquals(3, items.getChildCount());
		assertEquals("Milk 1 gal", text(items.getChildAt(0), R.id.ItemName));
		assertEquals("$15.", text(panel, R.id.totalReceiptPriceTextView));
		// The sample's total is split between "$15." and a cents view showing "93".
		assertEquals("93", text(panel, R.id.totalReceiptPriceCentsTextView));
	}

	@Test
	public void aCompletedReceiptShowsItsPictureOpensItAndCanBeDeleted() throws Exception {
		EvvavanActivity home = startApp();
		Gallery gallery = waitFor(() -> (Gallery) home.findViewById(R.id.gallery));
		waitFor(() -> gallery.getCount() == 1);
		int id = backendReceipt(su().GetCurrentUser().getUserGUID(), true);
		// The reload brings the backend receipt into the local database next to the sample.
		home.ReloadReceipts(true);
		waitFor(() -> gallery.getCount() == 2);
		// Real receipts come before the sample.
		assertEquals(id, ((Receipt) gallery.getItemAtPosition(0)).getReceiptID());
		assertEquals(Receipt.STATUS_COMPLETED, su().GetDataHelper().GetReceiptDBHelper().GetReceipt(id).getReceiptStatus());
		// Selecting the receipt loads its picture, which is cached in FileCache under the receipt
		// id as the file name.
		receipts(home).SetReceipt((Receipt) gallery.getItemAtPosition(0));
		ImageView picture = home.findViewById(R.id.receiptPictureImageView);
		waitFor(() -> picture.getDrawable() != null);
		assertTrue(new FileCache(app).getFile(Integer.toString(id)).length() > 0);

		View panel = home.findViewById(R.id.receiptRelativeLayout);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart form a tap, which starts
		// ReceiptPictureActivity. The test builds that activity from the recorded Intent to check
		// that it shows the picture as well.
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		Activity opened = Robolectric.buildActivity(ReceiptPictureActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertNotNull(((ImageView) opened.findViewById(R.id.receiptImageView)).getDrawable());

		recordRequests(true);
		// The context menu info is supplied by overriding getMenuInfo, so the item points at
		// gallery position 0, which holds the new receipt.
		RoboMenuItem delete = new RoboMenuItem(R.id.gallery) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(gallery.getChildAt(0), 0, 0);
			}
		};
		delete.setTitle("Delete Receipt");
		receipts(home).onContextItemSelected(delete);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// Confirming removes the receipt locally at once, leaving only the sample. DeleteReceipt
		// and a GetUserStats request with eventtype 2 are sent in the background, so the test
		// waits for GetUserStats.
		confirm.findViewById(R.id.btnYes).performClick();
		assertNull(su().GetDataHelper().GetReceiptDBHelper().GetReceipt(id));
		assertEquals(1, gallery.getAdapter().getCount());
		waitFor(() -> sent("GetUserStats").size() == 1);
		assertTrue(sent("DeleteReceipt").get(0).contains("\"receiptid\":" + id));
		assertTrue(sent("GetUserStats").get(0).contains("\"eventtype\":2"));
	}

	@Test
	public void aPictureThatComesLateOrNeverLeavesTheShownReceiptAlone() throws Exception {
		EvvavanActivity home = startApp();
		Gallery gallery = waitFor(() -> (Gallery) home.findViewById(R.id.gallery));
		waitFor(() -> gallery.getCount() == 1);
		String guid = su().GetCurrentUser().getUserGUID();
		// Two completed receipts are created: late's picture has to be fetched, while shown's is
		// seeded into the cache below.
		int late = backendReceipt(guid, true), shown = backendReceipt(guid, true);
		home.ReloadReceipts(true);
		waitFor(() -> gallery.getCount() == 3);
		settle();
		// The shown receipt's picture is cached at 32 x 32; the late one's comes at 64 x 48.
		FileCache cache = new FileCache(app);
		Bitmap small = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		// The 32 x 32 JPEG written under shown's id makes its picture a cache hit, and its width
		// tells it apart from the fetched 64 x 48 one.
		try (FileOutputStream out = new FileOutputStream(cache.getFile(Integer.toString(shown)))) {
			small.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ReceiptsListFragment page = receipts(home);
		// Selecting late and then shown at once leaves late's fetch finishing after shown is
		// displayed, and the wait on late's cache file proves it did finish. The width must stay
		// 32, so a late result must not replace the receipt being shown.
		page.SetReceipt(su().GetDataHelper().GetReceiptDBHelper().GetReceipt(late));
		page.SetReceipt(su().GetDataHelper().GetReceiptDBHelper().GetReceipt(shown));
		waitFor(() -> cache.getFile(Integer.toString(late)).exists());
		settle();
		ImageView picture = home.findViewById(R.id.receiptPictureImageView);
		assertEquals(32, picture.getDrawable().getIntrinsicWidth());

		// With no backend the spinner still stops.
		recordRequests(false);
		// Deleting late's cached file with no backend forces a fetch that fails.
		cache.getFile(Integer.toString(late)).delete();
		page.SetReceipt(su().GetDataHelper().GetReceiptDBHelper().GetReceipt(late));
		settle();
		assertEquals(View.INVISIBLE, home.findViewById(R.id.LoadingReceiptImageLinearLayout).getVisibility());

		Activity opened = Robolectric.buildActivity(ReceiptPictureActivity.class,
				new Intent(app, ReceiptPictureActivity.class).putExtra("receiptID", late)).setup().get();
		settle();
		assertEquals(View.INVISIBLE, opened.findViewById(R.id.LoadingLinearReceiptImageLayout).getVisibility());
	}

	@Test
	public void aReceiptStillUploadingShowsItsProgress() throws Exception {
		EvvavanActivity home = startApp();
		Gallery gallery = waitFor(() -> (Gallery) home.findViewById(R.id.gallery));
		waitFor(() -> gallery.getCount() == 1);
		// complete false registers the upload without a photo, so the receipt is still processing.
		backendReceipt(su().GetCurrentUser().getUserGUID(), false);
		home.ReloadReceipts(true);
		waitFor(() -> gallery.getCount() == 2);
		receipts(home).SetReceipt((Receipt) gallery.getItemAtPosition(0));
		View panel = home.findViewById(R.id.receiptRelativeLayout);
		assertEquals("Receipt processing", text(panel, R.id.errorMessageHeaderTextView));
		// The progress text has two spaces before "processed".
		assertEquals("0%  processed", text(panel, R.id.errorMessageTextView));
		assertEquals(View.VISIBLE, panel.findViewById(R.id.uploadProgressbar).getVisibility());
	}
}
