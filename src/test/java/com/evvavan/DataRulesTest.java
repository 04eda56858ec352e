/*
 * Checks the data classes and the local database directly, using the app's DatabaseHelper taken in
 * setUp. The static builders item, receipt and offer produce the JSON that the model constructors
 * read, and the UI tests reuse item and receipt to seed data. The tests cover the Compare rules
 * and storing and reading back each kind of row, including null dates. They also cover
 * UpdateReceipts bringing the table in line with a server list, the schema upgrade, coupon expiry,
 * and the parcel round trip of ShoppingListPrice and its Store.
 */
package com.evvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.evvavan.data.Circular;
import com.evvavan.data.Coupon;
import com.evvavan.data.PurchaseItem;
import com.evvavan.data.Receipt;
import com.evvavan.data.ShoppingListPrice;
import com.evvavan.data.Store;
import com.evvavan.data.User;
import com.evvavan.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: Compare, the database helpers and the parcels. */
public class DataRulesTest extends AppTestBase {
	DatabaseHelper db;

	@Before
	public void setUp() {
		// A fresh reference is taken from su() before every test.
		db = su().GetDataHelper();
	}

	/**
	 * The fields are the ones PurchaseItem reads. The quantity is a double, which lets CompareTest
	 * build its 25 x 1.16 item.
	 */
	static JSONObject item(int id, double quantity, double price) throws Exception {
		return new JSONObject().put("ID", id).put("Name", "item " + id).put("Quantity", quantity).put("OriginalPrice", price)
				.put("ImageLargePath", "product.png");
	}

	/**
	 * Every receipt built here shares the same dates, price 15.93, store and location. Only the
	 * id, status and items vary, so Compare results turn on those alone.
	 */
	static Receipt receipt(int id, int status, JSONObject... items) throws Exception {
		return new Receipt(new JSONObject().put("ReceiptID", id).put("ReceiptDate", 1795132800000L).put("ReceiptInsertDate", 1795132900000L)
				.put("ReceiptPrice", 15.93).put("StoreID", 1).put("StoreName", "FreshMart Midtown").put("StoreAddress", "350 5th Ave")
				.put("StoreLogoPath", "store.png").put("ReceiptStatus", status).put("IsSample", false).put("lat", 40.7484).put("lon", -73.9857)
				.put("Items", new JSONArray(Arrays.asList(items))));
	}

	/**
	 * Builds an offer that can be read both as a Coupon and as a Circular. Its Title is the
	 * literal text "null", which the two classes treat differently. The expiry test overrides
	 * EndDate rather than relying on this default.
	 */
	static JSONObject offer(int id) throws Exception {
		return new JSONObject().put("ID", id).put("StoreID", 2).put("StoreName", "ValueGrocer Chelsea").put("StoreAddress", "200 W 23rd St")
				.put("StoreBrandName", "ValueGrocer").put("StoreLogoPath", "store.png").put("OnLine", false).put("Distance", 1.234)
				.put("Lat", 40.744).put("Lon", -73.996).put("StartDate", 1767225600000L).put("EndDate", 4102358400000L).put("Title", "null")
				.put("Description", "d").put("Offer", "o").put("OfferTerms", "t").put("OfferImage", "offer.png").put("OfferValue", 2.49)
				.put("OfferQuantity", 2).put("OfferUnit", "loaf").put("ScanCoupon", true).put("PrintCoupon", false).put("OriginalPrice", 3.99);
	}

	@Test
	public void receiptsCompareItemsByIdInAnyOrderAndPricesInCents() throws Exception {
		Receipt a = receipt(7, 3, item(101, 2, 3.49), item(104, 3, 0.59));
		// The same items in reverse order still compare equal, so items are matched by id and not
		// by position.
		assertTrue(a.Compare(receipt(7, 3, item(104, 3, 0.59), item(101, 2, 3.49))));
		assertFalse(a.Compare(receipt(7, 3, item(101, 2, 3.49), item(104, 2, 0.59))));
		assertFalse(a.Compare(receipt(7, 5, item(101, 2, 3.49), item(104, 3, 0.59))));
		// A receipt missing one of the two items differs, so a receipt whose items are a subset of
		// the other's is not equal.
		assertFalse(a.Compare(receipt(7, 3, item(101, 2, 3.49))));
		// Item prices are floored to cents, not rounded.
		assertTrue(new PurchaseItem(item(1, 1, 2.005), 7).Compare(new PurchaseItem(item(1, 1, 2.009), 7)));
		// Flooring turns 2.005 and 2.009 into 200 cents each, so the pair above matches. 1.999
		// floors to 199, which misses the 200 of 2.0.
		assertFalse(new PurchaseItem(item(1, 1, 1.999), 7).Compare(new PurchaseItem(item(1, 1, 2.0), 7)));
	}

	@Test
	public void couponsAndCircularsCompareRoundedAndCircularsBlankANullTitle() throws Exception {
		Coupon coupon = new Coupon(offer(12));
		Coupon near = new Coupon(offer(12).put("Distance", 1.2349));
		near.SetSendCoupon(true);
		// A distance that differs only past the rounding, 1.2349 against 1.234, still compares
		// equal. A changed send flag does too, so Compare ignores it.
		assertTrue(coupon.Compare(near));
		// 2.49 against 2.5 is a difference that survives the rounding.
		assertFalse(coupon.Compare(new Coupon(offer(12).put("OfferValue", 2.5))));
		assertEquals("null", coupon.GetTitle());
		Circular circular = new Circular(offer(22));
		// The literal "null" title is kept as is by Coupon but blanked to "" by Circular.
		assertEquals("", circular.GetTitle());
		assertTrue(circular.Compare(new Circular(offer(22))));
		// Changing OriginalPrice from 3.99 to 3.49 makes two circulars differ.
		assertFalse(circular.Compare(new Circular(offer(22).put("OriginalPrice", 3.49))));
	}

	@Test
	public void receiptsRoundTripAndUpdateReceiptsSyncsTheTable() throws Exception {
		Receipt a = receipt(7, 3, item(101, 2, 3.49), item(104, 3, 0.59));
		db.GetReceiptDBHelper().AddReceipt(a);
		assertTrue(a.Compare(db.GetReceiptDBHelper().GetReceipt(7)));

		ArrayList<Receipt> server = new ArrayList<Receipt>(Arrays.asList(receipt(7, 3, item(101, 2, 3.49), item(104, 3, 0.59)),
				receipt(8, 8)));
		// UpdateReceipts returns true when it changed the table and false when the table already
		// matches the list, so the second identical call changes nothing.
		assertTrue(su().UpdateReceipts(server));
		assertFalse(su().UpdateReceipts(server));
		// Receipt 7 loses an item and receipt 8 leaves the list. The sync must delete 8 and
		// rewrite 7 with one item, leaving a single purchased-item row, so 7's dropped item is not
		// left behind.
		server.set(0, receipt(7, 3, item(101, 1, 3.49)));
		server.remove(1);
		assertTrue(su().UpdateReceipts(server));
		assertNull(db.GetReceiptDBHelper().GetReceipt(8));
		assertEquals(1, db.GetReceiptDBHelper().GetReceipt(7).getReceiptItemsList().size());
		assertEquals(1, db.GetPurchasedItemDBHelper().getPurchasedItemCount());
	}

	@Test
	public void usersRoundTripAndTheUpgradeKeepsThemButDropsTheRest() throws Exception {
		User user = new User(new JSONObject().put("UserID", 42).put("FirstName", "").put("LastName", "").put("Email", "a@b.example")
				.put("CreateDate", 1795132800000L).put("LastLogin", 1795132800000L).put("PhoneUniqueID", "dev").put("FacebookID", "")
				.put("Address", "").put("ZipCode", "").put("Phone", "").put("City", "").put("State", "").put("Country", "")
				.put("UserGUID", "guid-42").put("IsSupported", false).put("SupportedText", "old"));
		db.GetUserDBHelper().AddUser(user);
		User stored = db.GetUserDBHelper().GetUser(42);
		assertEquals("a@b.example", stored.getEmail());
		// CreateDate reads back as a Date of the same milliseconds, and the false support flag
		// survives.
		assertEquals(new Date(1795132800000L), stored.getCreateDate());
		assertFalse(stored.getIsSupported());
		db.GetReceiptDBHelper().AddReceipt(receipt(7, 3, item(101, 2, 3.49)));

		// Upgrading from 12 to 13 keeps the user's GUID, but resets the email to "" and the
		// support flag to true. It also removes every stored receipt.
		db.onUpgrade(db.getWritableDatabase(), 12, 13);
		User kept = db.GetUserDBHelper().GetUser(42);
		assertEquals("guid-42", kept.getUserGUID());
		assertEquals("", kept.getEmail());
		assertTrue(kept.getIsSupported());
		assertEquals(0, db.GetReceiptDBHelper().getReceiptCount());
	}

	@Test
	public void couponsExpireAndPricesRoundTrip() throws Exception {
		db.GetCouponsDBHelper().AddCoupon(new Coupon(offer(12)));
		db.GetCouponsDBHelper().AddCoupon(new Coupon(offer(17).put("EndDate", 1735689600000L)));
		// Coupon 17 is given an earlier EndDate, and it is the one cleared, since coupon 12 still
		// reads back equal to a fresh copy.
		db.GetCouponsDBHelper().ClearExpiredCoupons();
		assertEquals(1, db.GetCouponsDBHelper().GetcouponCount());
		assertTrue(new Coupon(offer(12)).Compare(db.GetCouponsDBHelper().GetCoupon(12)));

		ShoppingListPrice price = new ShoppingListPrice(new JSONObject().put("StoreID", 2).put("LastUpdatedDate", 1795132800000L)
				.put("BasketPrice", 14.81).put("ItemsCount", 4).put("UserListItemsCount", 4).put("StoreName", "ValueGrocer Chelsea")
				.put("StoreAddress", "200 W 23rd St").put("StoreLogoPath", "store.png").put("Lat", 40.744).put("Lon", -73.996)
				.put("OnLine", false).put("IsSample", true));
		// IsSample true must survive storage, and the store name is read back through the nested
		// Store.
		db.GetShoppingListPriceDBHelper().AddShoppingListPrice(price);
		ShoppingListPrice stored = db.GetShoppingListPriceDBHelper().GetShoppingListPrice(2);
		assertEquals(14.81, stored.getBasketPrice(), 0.001);
		assertTrue(stored.getIsSample());
		assertEquals("ValueGrocer Chelsea", stored.getBasketStore().getStoreName());
		// A store id that was never stored reads back as null, not as an empty row.
		assertNull(db.GetShoppingListPriceDBHelper().GetShoppingListPrice(3));
	}

	@Test
	public void rowsStoredWithoutDatesReadBackWithoutThem() throws Exception {
		Coupon coupon = new Coupon(offer(12));
		coupon.SetEndDate(null);
		db.GetCouponsDBHelper().AddCoupon(coupon);
		db.GetCouponsDBHelper().ClearExpiredCoupons();
		// A coupon with no EndDate must be stored without a date and must survive the expiry
		// sweep. It reads back with a null date.
		assertNull(db.GetCouponsDBHelper().GetAllCoupons().get(0).GetEndDate());
		Circular circular = new Circular(offer(22));
		circular.SetStartDate(null);
		db.GetCircularsDBHelper().AddCircular(circular);
		// Likewise, a circular without a StartDate survives ClearExpiredCirculars and reads back
		// with a null start.
		db.GetCircularsDBHelper().ClearExpiredCirculars();
		assertNull(db.GetCircularsDBHelper().GetCircular(22).GetStartDate());

		Receipt receipt = receipt(7, 3, item(101, 2, 3.49));
		receipt.setReceiptDate(null);
		db.GetReceiptDBHelper().AddReceipt(receipt);
		// A receipt stored without a date reads back with a null date.
		assertNull(db.GetReceiptDBHelper().GetReceipt(7).getReceiptDate());
		receipt.setReceiptStatus(5);
		// UpdateReceipt returns 1 for the single existing row, and the new status 5 is what is
		// read back.
		assertEquals(1, db.GetReceiptDBHelper().UpdateReceipt(receipt));
		assertEquals(5, db.GetReceiptDBHelper().getAllReceipts().get(0).getReceiptStatus());

		User user = new User();
		user.setUserID(42);
		user.setEmail("");
		user.setIsSupported(true);
		db.GetUserDBHelper().AddUser(user);
		// A user built with only an id, an email and the support flag reads back with a null
		// LastLogin.
		assertNull(db.GetUserDBHelper().GetUsers().get(0).getLastLogin());
	}

	@Test
	public void pricesAndStoresSurviveAParcel() throws Exception {
		ShoppingListPrice price = new ShoppingListPrice(new JSONObject().put("StoreID", 3).put("BasketPrice", 12.17).put("ItemsCount", 2)
				.put("UserListItemsCount", 4).put("StoreName", "GreenBasket Brooklyn").put("StoreAddress", "100 Atlantic Ave")
				.put("StoreLogoPath", "store.png").put("Lat", 40.6905).put("Lon", -73.996).put("OnLine", true).put("IsSample", false));
		Parcel parcel = Parcel.obtain();
		price.writeToParcel(parcel, 0);
		// Writing leaves the parcel's position at the end, so it is rewound to 0 before CREATOR
		// reads. Without this, the read would start past the data.
		parcel.setDataPosition(0);
		ShoppingListPrice back = ShoppingListPrice.CREATOR.createFromParcel(parcel);
		assertEquals(3, back.getStoreID());
		// LastUpdatedDate and Distance are not in the JSON, so they are compared with the source
		// object's own values rather than with constants.
		assertEquals(price.getLastUpdatedDate(), back.getLastUpdatedDate());
		assertEquals(12.17, back.getBasketPrice(), 0);
		assertEquals(2, back.getNumberOfItemsFound());
		assertEquals(price.getDistance(), back.getDistance(), 0);
		assertTrue(back.getIsOnline());
		assertFalse(back.getIsSample());
		assertEquals(4, back.getUserListItemsCount());
		Store store = back.getBasketStore();
		assertEquals("GreenBasket Brooklyn", store.getStoreName());
		assertEquals("100 Atlantic Ave", store.getStoreAddress());
		assertEquals(40.6905, store.getLat(), 0);
		assertEquals(-73.996, store.getLon(), 0);
		// The stored logo path comes back as a full image link that ends in /images/store.png.
		assertTrue(store.getStoreImageLink().endsWith("/images/store.png"));
	}
}
