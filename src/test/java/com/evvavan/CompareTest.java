/*
 * Opens the store comparison for a receipt and follows it into the per-store item pages.
 * compareSample reads the single receipt in the home screen's gallery and starts
 * CompareStoresActivity with that receipt's id. The other tests point EvvavanUtils.WebServiceURL
 * at a local HttpServer made by answering, which replies with fixed JSON once a latch opens. They
 * seed their own user and receipt through scannedStore. The latch lets a test act on the screen,
 * such as opening the map drawer, before the reply arrives. Each test that starts a server stops
 * it as its last step.
 */
package com.evvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.evvavan.activities.CompareItemsListHolderActivity;
import com.evvavan.activities.CompareStoresActivity;
import com.evvavan.activities.EvvavanActivity;
import com.evvavan.data.Receipt;
import com.evvavan.data.ShoppingListPrice;
import com.evvavan.data.User;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.StoreOverlay;
import com.evvavan.util.UserLocationMapOverlay;
import com.google.android.maps.MapView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Compare stores for the sample receipt, then its items store by store. */
public class CompareTest extends AppTestBase {

	/**
	 * Starts the app, waits until the gallery holds exactly one receipt, and opens the comparison
	 * for that receipt's id. The receiptID extra is the only input the comparison screen gets
	 * here.
	 */
	CompareStoresActivity compareSample() {
		EvvavanActivity home = startApp();
		Gallery gallery = waitFor(() -> (Gallery) home.findViewById(R.id.gallery));
		waitFor(() -> gallery.getCount() == 1);
		int id = ((Receipt) gallery.getItemAtPosition(0)).getReceiptID();
		return Robolectric.buildActivity(CompareStoresActivity.class,
				new Intent(app, CompareStoresActivity.class).putExtra("receiptID", id)).setup().get();
	}

	@Test
	public void storesArePricedForTheReceiptsBasketAndShownOnTheMap() throws Exception {
		CompareStoresActivity compare = compareSample();
		// The total is split across two views, dollars with the dot and then the cents, so 15.93
		// shows as "$15." and "93".
		assertEquals("$15.", text(compare.getWindow().getDecorView(), R.id.totalPriceTextView));
		assertEquals("93", text(compare.getWindow().getDecorView(), R.id.totalPriceCentsTextView));
		assertEquals("Based on an Evvavan sample receipt", text(compare.getWindow().getDecorView(), R.id.purchasedStoreTextView));
		ListView stores = compare.findViewById(R.id.list);
		// Four stores are compared. Rows are read by position, which relies on the cheapest-first
		// order.
		waitFor(() -> stores.getChildCount() == 4);
		// Cheapest first: NetCart online sells one item, ValueGrocer 837 m away sells all four.
		assertEquals("OnLine", text(stores.getChildAt(0), R.id.StoreDistance));
		// The third row is ValueGrocer. Its 14.81 against the receipt's 15.93 is a saving of 1.12,
		// or about 7.03%, which is shown as "7%".
		View valueGrocer = stores.getChildAt(2);
		assertEquals("$14.", text(valueGrocer, R.id.totalPriceTextView));
		assertEquals("81", text(valueGrocer, R.id.totalPriceCentsTextView));
		assertEquals("7%", text(valueGrocer, R.id.priceChangePercentage));
		// 837 m is about 2746 feet, so the distance reads as four digits starting with 27 followed
		// by "f". The regex leaves the last two digits free.
		assertTrue(text(valueGrocer, R.id.StoreDistance).matches("27\\d\\d f"));

		((SlidingDrawer) compare.findViewById(R.id.mapSlidingDrawer)).open();
		MapView map = compare.findViewById(R.id.mapview);
		// A sample receipt's stores stay off the map: only the user is marked.
		assertEquals(1, map.getOverlays().size());
		assertTrue(map.getOverlays().get(0) instanceof UserLocationMapOverlay);
		compare.findViewById(R.id.mapZoomInImageButton).performClick();
		assertEquals(19, map.getZoomLevel());

		// A new fix recentres the open map and shows the geocoder's address.
		Field field = EvvavanUtils.class.getDeclaredField("geocoder");
		// The private geocoder inside the utility object from su() is reached by reflection, so
		// that its shadow can return a fixed address for any lookup.
		field.setAccessible(true);
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "350 5th Ave, New York");
		shadowOf((Geocoder) field.get(su())).setFromLocation(Arrays.asList(address));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(40.7484);
		fix.setLongitude(-73.9857);
		// The fix is pushed through the shadow LocationManager to whatever listeners the screen
		// registered. The wait then blocks until the address view shows the geocoded line.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> text(compare.getWindow().getDecorView(), R.id.addressTextView).equals("350 5th Ave, New York"));
		// Map centres are kept in microdegrees, so a latitude of 40.7484 reads back as 40748400.
		assertEquals(40748400, map.getMapCenter().getLatitudeE6());

		// The click on row 1 must start the items screen, and its intent must carry the clicked
		// row's position, 1, as "position".
		stores.performItemClick(stores.getChildAt(1), 1, 1);
		Intent next = shadowOf(compare).getNextStartedActivity();
		assertEquals(CompareItemsListHolderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("position", -1));
	}

	/** A backend at a WebServiceURL of its own that answers every request with reply once the gate opens. */
	static HttpServer answering(String reply, CountDownLatch gate) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL. The
		// backlog of 10 bounds how many connections can queue.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		// One context handles every path. Each exchange blocks on the gate before writing, so a
		// latch of 1 holds all replies until it is counted down, while a latch of 0 lets them
		// through at once.
		server.createContext("/", ex -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				// HttpHandler.handle may throw only IOException, so an interrupted wait is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
			byte[] body = reply.getBytes("UTF-8");
			// The length given is the byte count of the UTF-8 body, not the string length, so the
			// Content-Length matches what is written. The exchange is closed after writing to end
			// the response.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		Field url = EvvavanUtils.class.getDeclaredField("WebServiceURL");
		url.setAccessible(true);
		// The field is set with a null target because it is static. From here on, requests go to
		// this server's port instead of the default service URL.
		url.set(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/EvvavanService.svc/json/");
		return server;
	}

	/** A user and a scanned receipt of 25 items at 1.16, which multiply to just below 29 dollars. */
	JSONObject scannedStore() throws Exception {
		User user = new User();
		user.setUserGUID("guid-42");
		// A user with a GUID is set before the receipt is stored. The receipt has id 77, status 3,
		// and the one item of 25 at 1.16.
		su().SetUser(user);
		su().GetDataHelper().GetReceiptDBHelper().AddReceipt(DataRulesTest.receipt(77, 3, DataRulesTest.item(1, 25, 1.16)));
		// The returned JSON is the single store row that the backend sends back for receipt 77.
		// The UI tests read it as a ShoppingListPrice or as a reply body.
		return new JSONObject().put("StoreID", 2).put("BasketPrice", 0.95).put("ItemsCount", 3).put("UserListItemsCount", 3)
				.put("StoreName", "ValueGrocer Chelsea").put("StoreAddress", "200 W 23rd St").put("StoreLogoPath", "store.png")
				.put("Lat", 40.744).put("Lon", -73.996).put("OnLine", false).put("IsSample", false);
	}

	@Test
	public void aScannedReceiptShowsAWholeTotalAndItsStoresReachTheMapOpenedBeforeThey() throws Exception {
		JSONObject store = scannedStore();
		CountDownLatch opened = new CountDownLatch(1);
		// The reply lists one store and waits on the latch, so the screen is built, and its drawer
		// opened, before any store can arrive.
		HttpServer backend = answering(new JSONObject().put("data", new JSONObject().put("error", 0).put("receipt_date", 1795132800000L)
				.put("shopping_list_prices", new JSONArray().put(store))).toString(), opened);
		CompareStoresActivity compare = Robolectric.buildActivity(CompareStoresActivity.class,
				new Intent(app, CompareStoresActivity.class).putExtra("receiptID", 77)).setup().get();
		// The header shows 29.00 although the receipt's ReceiptPrice is 15.93, so the total comes
		// from the item. 25 x 1.16 as a double falls just under 29, and it must round up to "$29."
		// and "00" rather than be cut to "$28." and "99".
		assertEquals("$29.", text(compare.getWindow().getDecorView(), R.id.totalPriceTextView));
		assertEquals("00", text(compare.getWindow().getDecorView(), R.id.totalPriceCentsTextView));
		((SlidingDrawer) compare.findViewById(R.id.mapSlidingDrawer)).open();
		// The latch opens only after the drawer is open. Stores that arrive after the map is
		// already showing must still be added to it.
		opened.countDown();
		MapView map = compare.findViewById(R.id.mapview);
		// The arrival is marked by a second overlay, a StoreOverlay placed after the user's
		// location.
		waitFor(() -> map.getOverlays().size() == 2);
		assertTrue(map.getOverlays().get(1) instanceof StoreOverlay);
		backend.stop(0);
	}

	@Test
	public void aStoresItemsShowAWholeTotalAndComeBackWithTheirPage() throws Exception {
		ShoppingListPrice store = new ShoppingListPrice(scannedStore());
		// A latch of 0 never blocks, so this backend answers every request at once.
		CountDownLatch open = new CountDownLatch(0);
		// The reply lists the same 25 x 1.16 item, so the page total must again read 29.00 rather
		// than 28.99.
		HttpServer backend = answering(new JSONObject().put("data", new JSONObject().put("items", new JSONArray()
				.put(DataRulesTest.item(1, 25, 1.16)))).toString(), open);
		// The items screen gets the receipt id plus an array holding the one compared store, read
		// from the scannedStore JSON.
		Intent intent = new Intent(app, CompareItemsListHolderActivity.class).putExtra("receiptID", 77)
				.putExtra("ComparedStores", new ShoppingListPrice[] { store });
		CompareItemsListHolderActivity items = Robolectric.buildActivity(CompareItemsListHolderActivity.class, intent).setup().get();
		ViewPager pager = items.findViewById(R.id.layoutswitcher);
		Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
		waitFor(() -> !text(page.getView(), R.id.totalPriceTextView).isEmpty());
		assertEquals("$29.", text(page.getView(), R.id.totalPriceTextView));
		assertEquals("00", text(page.getView(), R.id.totalPriceCentsTextView));

		// The page's view is taken down and built again, as when it leaves and rejoins the screen.
		FragmentManager fragments = items.getSupportFragmentManager();
		// Each transaction is executed at once, so the view is really destroyed and built again
		// before the next wait. After the rebuild, the list must again hold the single item that
		// the reply listed.
		fragments.beginTransaction().detach(page).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(page).commit();
		fragments.executePendingTransactions();
		waitFor(() -> !text(page.getView(), R.id.totalPriceTextView).isEmpty());
		assertEquals(1, ((ListView) page.getView().findViewById(R.id.receiptitemslist)).getAdapter().getCount());
		backend.stop(0);
	}

	@Test
	public void theItemsScreenPagesThroughTheStoresWithTheirPrices() throws Exception {
		// Row 1 of the sample comparison is clicked, and the intent it starts is used to build the
		// items screen.
		CompareStoresActivity compare = compareSample();
		ListView stores = compare.findViewById(R.id.list);
		waitFor(() -> stores.getChildCount() == 4);
		stores.performItemClick(stores.getChildAt(1), 1, 1);
		// Recording starts after the comparison has loaded, so the first
		// GetStoreItemsPricesByUserReceiptID body belongs to the items screen.
		recordRequests(true);
		CompareItemsListHolderActivity items = Robolectric.buildActivity(CompareItemsListHolderActivity.class,
				shadowOf(compare).getNextStartedActivity()).setup().get();
		assertEquals("GreenBasket Brooklyn", text(items.getWindow().getDecorView(), R.id.titleStoreNameTextView));
		ViewPager pager = items.findViewById(R.id.layoutswitcher);
		// The page at adapter position 1 is awaited until its view exists, and then until its
		// total is filled in.
		View page = waitFor(() -> ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView());
		waitFor(() -> !text(page, R.id.totalPriceTextView).isEmpty());
		// GreenBasket sells the milk and the eggs: 2 x 3.79 + 4.59.
		assertEquals("$12.", text(page, R.id.totalPriceTextView));
		// The cents of 7.58 + 4.59 = 12.17 land in their own view as "17". The list holds one row
		// per item the store sells, 2 here.
		assertEquals("17", text(page, R.id.totalPriceCentsTextView));
		assertEquals(2, ((ListView) page.findViewById(R.id.receiptitemslist)).getAdapter().getCount());
		// The request names store_id 3, the GreenBasket store shown on this page.
		assertTrue(sent("GetStoreItemsPricesByUserReceiptID").get(0).contains("\"store_id\":3"));

		((SlidingDrawer) items.findViewById(R.id.receiptSlidingDrawer)).open();
		// The arrow inside the drawer moves the pager on from page 1 to page 2. The title must
		// follow to the next store.
		items.findViewById(R.id.rightArrowImageButton).performClick();
		waitFor(() -> pager.getCurrentItem() == 2);
		assertEquals("ValueGrocer Chelsea", text(items.getWindow().getDecorView(), R.id.titleStoreNameTextView));
		assertEquals(View.VISIBLE, items.findViewById(R.id.leftArrowImageButton).getVisibility());
		// With the map open, paging marks the current store.
		MapView map = items.findViewById(R.id.mapview);
		assertTrue(map.getOverlays().get(map.getOverlays().size() - 1) instanceof StoreOverlay);
		// Drawing the map onto a 320 x 240 bitmap runs the draw of every overlay, including the
		// StoreOverlay just added.
		map.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
	}
}
