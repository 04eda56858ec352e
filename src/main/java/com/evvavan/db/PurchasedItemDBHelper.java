/*
 * Stores the lines of receipts in the table "purchased_item", one row per item per receipt, and
 * converts rows to and from PurchaseItem objects. The primary key is the pair (item_id,
 * receipt_id), so the same item may appear once on each of many receipts, and both update and
 * delete match on both parts. Write methods open a writable database through the shared
 * DatabaseHelper and close it after one statement, while reads use GetReadableDB.
 * getAllPurchasedItemsForReceipt is the lookup that ReceiptDBHelper uses to load, replace or
 * remove a receipt's lines.
 */
package com.evvavan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvavan.data.PurchaseItem;

import java.util.ArrayList;

public class PurchasedItemDBHelper {
	 static final String purchasedItemTable = "purchased_item";
		static final String purchasedItemReceiptID = "receipt_id";
	    static final String purchasedItemID = "item_id";
	    static final String purchasedItemName = "item_name";
	    static final String purchasedItemQuantity = "item_quantity";
	    static final String purchasedItemPrice = "item_price";
	    static final String purchasedItemDescription = "item_description";
	    static final String purchasedItemBarCode = "item_barcode";
	    static final String purchasedItemImageLink = "item_image_link";
	    
	    private DatabaseHelper dbHelper;
		
		public PurchasedItemDBHelper(DatabaseHelper databaseHelper){
			dbHelper = databaseHelper;
		}

		public void CreateTable(SQLiteDatabase db){
	    	// Columns are created with item_id first and receipt_id second, unlike the order of
	    	// the constants above. getAllPurchasedItemsForReceipt reads by these positions, 0
	    	// through 7.
	    	String CREATE_purchased_item_TABLE = "CREATE TABLE " + purchasedItemTable + " ("
	                + purchasedItemID + " INTEGER NOT NULL, "
	                + purchasedItemReceiptID + " INTEGER NOT NULL,"
	                + purchasedItemName + " TEXT,"
	                + purchasedItemQuantity + " REAL,"
	                + purchasedItemPrice + " REAL,"
	                + purchasedItemDescription + " TEXT,"
	                + purchasedItemBarCode + " TEXT,"	                
	                + purchasedItemImageLink + " TEXT"
	                + ", PRIMARY KEY ( " + purchasedItemID + "," + purchasedItemReceiptID + "))";
	        db.execSQL(CREATE_purchased_item_TABLE);
	    }
	    
	    public void DropTable(SQLiteDatabase db){
	    	String DROP_purchased_item_TABLE = "DROP TABLE IF EXISTS " + purchasedItemTable;
	        db.execSQL(DROP_purchased_item_TABLE);
	    }
	 
	    // Adding new record
	    public void AddPurchasedItem(PurchaseItem pItem) {
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        ContentValues cv = new ContentValues();
	        cv.put(purchasedItemID, pItem.getItemID()); 
	        // ReceiptDBHelper stamps the receipt ID on each item before calling this, so the row
	        // is filed under that receipt.
	        cv.put(purchasedItemReceiptID, pItem.getReceiptID());
	        cv.put(purchasedItemName, pItem.getItemName());
	        cv.put(purchasedItemQuantity, pItem.getItemQuantity());	        
	        cv.put(purchasedItemPrice, pItem.getItemPrice());
	        cv.put(purchasedItemDescription, pItem.getItemDescription());
	        cv.put(purchasedItemBarCode, pItem.getItemBarCode());
	        cv.put(purchasedItemImageLink, pItem.getItemImageLink());
	        // A line whose item and receipt pair already exists is not inserted. insert returns -1
	        // instead of throwing, and that result is dropped here.
	        db.insert(purchasedItemTable, purchasedItemID, cv);
	        db.close(); // Closing database connection
	    }
	    
	    // Getting no of records
	    public int getPurchasedItemCount() {
	        // Counts every line across all receipts by running a full SELECT and taking the
	        // cursor's row count.
	        Cursor cur = dbHelper.GetReadableDB().rawQuery("Select * from " + purchasedItemTable, null);

	        int x = cur.getCount();
	        
	        cur.close();
	        
	        
	        return x;
	    }
	    
	    public ArrayList<PurchaseItem> getAllPurchasedItemsForReceipt(int ReceiptID) {
	    	SQLiteDatabase db = dbHelper.GetReadableDB();
	    	 
			// The int ID is appended straight into the SQL text. For example, ReceiptID 42 gives
			// "SELECT * FROM purchased_item WHERE receipt_id= 42".
			String selectQuery = "SELECT * FROM " + purchasedItemTable + " WHERE " + purchasedItemReceiptID + "= " + ReceiptID;
			
			Cursor cur = db.rawQuery(selectQuery, null);

	        ArrayList<PurchaseItem> PurchaseItems = new ArrayList<PurchaseItem>();

	        // A receipt with no lines skips the loop and yields an empty list, not null.
	        if (cur.moveToFirst()) {
	            do {
	                PurchaseItem localPurchaseItem = new PurchaseItem();
	                localPurchaseItem.setItemID(cur.getInt(0));
					localPurchaseItem.setReceiptID(cur.getInt(1));
	                localPurchaseItem.setItemName(cur.getString(2));
	                // Quantity and price come back as doubles from the REAL columns.
	                localPurchaseItem.setItemQuantity(cur.getDouble(3));
	                localPurchaseItem.setItemPrice(cur.getDouble(4));
	                localPurchaseItem.setItemDescription(cur.getString(5));
	                localPurchaseItem.setItemBarCode(cur.getString(6));
	                localPurchaseItem.setItemImageLink(cur.getString(7));
	                
	                PurchaseItems.add(localPurchaseItem);
	            } while (cur.moveToNext());
	        }
	        
	        if(cur != null && !cur.isClosed()){ 
	        	cur.close(); 
	        }
	        
	        return PurchaseItems;
		}
	    
	    public Cursor getAllPurchasedItems() {
	    	SQLiteDatabase db = dbHelper.GetReadableDB();
	    	 
	    	String selectQuery = "SELECT * FROM " + purchasedItemTable;
	    	Cursor cur = db.rawQuery(selectQuery, null);
	    	
	    	// The cursor is left open and belongs to the caller, who must close it.
	    	return cur;
	    }

	    public int UpdatePurchasedItem(PurchaseItem pItem) {
	    	SQLiteDatabase db = dbHelper.getWritableDatabase();
	        ContentValues cv = new ContentValues();
	        // Both key columns are rewritten with the same values the WHERE clause uses, so this
	        // cannot move a line to another item or receipt. Changing either key means a delete
	        // followed by an add.
	        cv.put(purchasedItemID, pItem.getItemID()); 
	        cv.put(purchasedItemReceiptID, pItem.getReceiptID());
	        cv.put(purchasedItemName, pItem.getItemName());
	        cv.put(purchasedItemQuantity, pItem.getItemQuantity());	        
	        cv.put(purchasedItemPrice, pItem.getItemPrice());
	        cv.put(purchasedItemDescription, pItem.getItemDescription());
	        cv.put(purchasedItemBarCode, pItem.getItemBarCode());
	        cv.put(purchasedItemImageLink, pItem.getItemImageLink());

	        // updating row (the key is item and receipt together)
	        int retCode = db.update(purchasedItemTable, cv, purchasedItemID + "=? AND " + purchasedItemReceiptID + "=?",
	                new String[] { String.valueOf(pItem.getItemID()), String.valueOf(pItem.getReceiptID()) });
	        db.close(); // Closing database connection
	        // Rows changed: at most 1, since the item and receipt pair is the primary key, and 0
	        // when no such line exists.
	        return retCode;
	    }
	 
	    // Deleting single purchased item
	    public void DeletePurchasedItem(PurchaseItem pItem) {
	    	SQLiteDatabase db = dbHelper.getWritableDatabase();
	    	 
	    	// Removes only this item's line on this receipt, so other receipts keep their lines
	    	// for the same item.
	    	db.delete(purchasedItemTable, purchasedItemID + "=? AND " + purchasedItemReceiptID + "=?", new String[] {
	    			String.valueOf(pItem.getItemID()),
	    			String.valueOf(pItem.getReceiptID())
	    	});
	    	db.close();
	    }
}
