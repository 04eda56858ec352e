package com.evvavan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvavan.data.ShoppingListPrice;
import com.evvavan.data.Store;
import com.evvavan.util.LogManager;

import java.text.ParseException;

/// The Class ShoppingListPriceDBHelper.
public class ShoppingListPriceDBHelper {

	/// The db helper.
	private DatabaseHelper dbHelper;

	/// The table name.
	static final String shoppingListTable = "shopping_list_price";
	
	/// The column name.
	static final String storeID = "store_id";
	
	/// The column name.
	static final String lastUpdated = "last_updated"; 
	
	/// The column name.
	static final String basketPrice = "basket_price";
	
	/// The column name.
	static final String numberOfItemsFound = "number_of_items_found";
	
	/// The column name.
	static final String distance = "distance";
	
	/// The column name.
	static final String isOnline = "is_online"; 
	
	/// The column name.
	static final String isSample = "is_sample";
	
	/// The column name.
	static final String userListItemsCount = "user_list_items_count";
	
	/// The column name.
	static final String storeImageLink = "store_image_link";
	
	/// The column name.
	static final String lat = "lat";
	
	/// The column name.
	static final String lon = "lon";
	
	/// The column name.
	static final String storeName = "store_name";
	
	/// The column name.
	static final String storeAddress = "store_address";

	/**
	 * Instantiates a new shopping list price DB helper.
	 *
	 * @param dbHelper the db helper
	 */
	public ShoppingListPriceDBHelper(DatabaseHelper dbHelper){
		 this.dbHelper = dbHelper;
	}

	/**
	 * Creates the table.
	 *
	 * @param db the db
	 */
	public void CreateTable(SQLiteDatabase db){
		// Column order here must match the indexes 0 to 12 read in GetShoppingListPrice. Because
		// store_id is the primary key, the table holds at most one row per store.
		String CREATE_SHOPPING_LIST_TABLE = "CREATE TABLE " + shoppingListTable +  " (" 
				+ storeID + " INTEGER PRIMARY KEY, "
				+ lastUpdated + " TEXT,"
				+ basketPrice + " REAL,"
				+ numberOfItemsFound + " INTEGER,"
				+ distance + " REAL,"
				+ isOnline + " TEXT,"
				+ isSample + " TEXT,"
				+ userListItemsCount + " INTEGER,"
				+ storeImageLink + " TEXT,"
				+ lat + " REAL,"
				+ lon + " REAL,"
				+ storeName + " TEXT,"
				+ storeAddress + " TEXT"
				+ ")";
		db.execSQL(CREATE_SHOPPING_LIST_TABLE);
	}
	
	/**
	 * Drop table.
	 *
	 * @param db the db
	 */
	public void DropTable(SQLiteDatabase db) {
		String DROP_SHOPPING_LIST_PRICE_TABLE = "DROP TABLE IF EXISTS " + shoppingListTable;
		db.execSQL(DROP_SHOPPING_LIST_PRICE_TABLE);
	}
	
	/**
	 * Adds the shopping list price.
	 *
	 * @param slp the ShoppingListPrice
	 */
	public void AddShoppingListPrice(ShoppingListPrice slp){
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(storeID, slp.getStoreID());
		// This is written with the same iso8601Format that GetShoppingListPrice uses to parse it,
		// so both sides must keep using one format.
		cv.put(lastUpdated, DatabaseHelper.iso8601Format.format(slp.getLastUpdatedDate()));
		cv.put(basketPrice, slp.getBasketPrice());
		cv.put(numberOfItemsFound, slp.getNumberOfItemsFound());
		cv.put(distance, slp.getDistance());
		// Booleans are stored as the text "true" or "false". Readers compare against "true", so
		// any other stored text reads back as false.
		cv.put(isOnline, slp.getIsOnline()? "true" : "false");
		cv.put(isSample, slp.getIsSample()? "true" : "false");
		cv.put(userListItemsCount, slp.getUserListItemsCount());
		// The store fields are stored flat in this row, so getBasketStore() must return a Store
		// here.
		cv.put(storeImageLink, slp.getBasketStore().getStoreImageLink());
		cv.put(lat, slp.getBasketStore().getLat());
		cv.put(lon, slp.getBasketStore().getLon());
		cv.put(storeName, slp.getBasketStore().getStoreName());
		cv.put(storeAddress, slp.getBasketStore().getStoreAddress());
		
		// SQLiteDatabase.insert returns -1 rather than throwing when the store_id already exists.
		// The result is ignored, so the old row stays as it was; use UpdateShoppingListPrice to
		// change it.
		db.insert(shoppingListTable, storeID, cv);
		db.close();
	}
	
	/**
	 * Gets the shopping list prices.
	 *
	 * @return the shopping list prices
	 */
	public Cursor getShoppingListPrices()
	{
		// The returned cursor stays open, and the caller must close it.
		SQLiteDatabase db = dbHelper.GetReadableDB();
		Cursor cur = db.rawQuery("SELECT * FROM " + shoppingListTable, null);
		return cur;
	}
	
	/**
	 * Gets the shopping list price.
	 *
	 * @param StoreID the store id
	 * @return the shopping list price
	 */
	public ShoppingListPrice GetShoppingListPrice(int StoreID)
	{
		SQLiteDatabase db = dbHelper.GetReadableDB();
		// At most one row can match because store_id is the primary key. Each pass of the loop
		// fills the same object, so if there were several rows the last one would win.
		Cursor cur = db.rawQuery("SELECT * FROM " + shoppingListTable + " WHERE " + storeID + " == " + StoreID , null);
		ShoppingListPrice shoppingListPrice = new ShoppingListPrice();
		int ItemsFound = 0;
 	    if (cur.moveToFirst()) {
 	        do {
 	        	try{
 	        		
 	        		shoppingListPrice.setStoreID(cur.getInt(0));
 	        		// A date that fails to parse skips ItemsFound++ for this row, so the method
 	        		// can return null even though a row exists.
 	        		shoppingListPrice.setLastUpdatedDate(DatabaseHelper.iso8601Format.parse(cur.getString(1)));
 	        		shoppingListPrice.setBasketPrice(cur.getFloat(2));
 	        		shoppingListPrice.setNumberOfItemsFound(cur.getInt(3));
 	        		shoppingListPrice.setDistance(cur.getFloat(4));
 	        		shoppingListPrice.setIsOnline(cur.getString(5).equals("true") ? true : false);
 	        		shoppingListPrice.setIsSample(cur.getString(6).equals("true") ? true : false);
 	        		shoppingListPrice.setUserListItemsCount(cur.getInt(7));
 	        		shoppingListPrice.setBasketStore(new Store());
 	        		shoppingListPrice.getBasketStore().setStoreImageLink(cur.getString(8));
 	        		shoppingListPrice.getBasketStore().setLat(cur.getFloat(9));
 	        		shoppingListPrice.getBasketStore().setLon(cur.getFloat(10));
 	        		shoppingListPrice.getBasketStore().setStoreName(cur.getString(11));
 	        		shoppingListPrice.getBasketStore().setStoreAddress(cur.getString(12));
 	        		
 	            	ItemsFound++;
 	            }catch(ParseException pe){
 	            	LogManager.Info(pe);
 	            }
 	            
 	        } while(cur.moveToNext());
 	    }
 	    if (cur != null && !cur.isClosed()) { cur.close(); }
 	    // Null means no row for this store, or no row whose date parsed.
 	    if(ItemsFound == 0) {shoppingListPrice = null;}
		return shoppingListPrice;
	}
	
	/**
	 * Update shopping list price.
	 *
	 * @param slp the shopping list price
	 * @return the int
	 */
	public int UpdateShoppingListPrice(ShoppingListPrice slp) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		// The key is put with the same value used in the WHERE clause, so the row keeps its
		// store_id.
		cv.put(storeID, slp.getStoreID());
		cv.put(lastUpdated, DatabaseHelper.iso8601Format.format(slp.getLastUpdatedDate()));
		cv.put(basketPrice, slp.getBasketPrice());
		cv.put(numberOfItemsFound, slp.getNumberOfItemsFound());
		cv.put(distance, slp.getDistance());
		cv.put(isOnline, slp.getIsOnline()? "true" : "false");
		cv.put(isSample, slp.getIsSample()? "true" : "false");
		cv.put(userListItemsCount, slp.getUserListItemsCount());
		cv.put(storeImageLink, slp.getBasketStore().getStoreImageLink());
		cv.put(lat, slp.getBasketStore().getLat());
		cv.put(lon, slp.getBasketStore().getLon());
		cv.put(storeName, slp.getBasketStore().getStoreName());
		cv.put(storeAddress, slp.getBasketStore().getStoreAddress());
		
		// Returns the number of rows changed: 0 when no row exists for this store, otherwise 1.
		int retCode = db.update(shoppingListTable, cv, storeID+"=?", new String[]{String.valueOf(slp.getStoreID())});
		db.close();
		return retCode; 
	}
	
	/**
	 * Delete shopping list price.
	 *
	 * @param slp the shopping list price
	 */
	public void DeleteShoppingListPrice(ShoppingListPrice slp) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Only getStoreID() of slp is used; its other fields have no effect.
		db.delete(shoppingListTable, storeID + "=?", new String[]{String.valueOf(slp.getStoreID())});
		db.close(); 
	}
	
}
