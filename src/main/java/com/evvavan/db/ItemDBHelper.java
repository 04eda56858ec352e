/*
 * Stores catalogue items in the SQLite table "item", keyed by item_id, and maps rows to and from
 * Item objects. The DatabaseHelper passed to the constructor supplies connections, while
 * CreateTable and DropTable act on a database handed in by the caller. Each write method opens a
 * writable database, runs one statement and closes it. Read methods use GetReadableDB and close
 * only the cursors they do not return. AddPurchasedItem and DeletePurchaseItem let a PurchaseItem
 * be stored or removed as a plain item, using only the fields the two types share.
 */
package com.evvavan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvavan.data.Item;
import com.evvavan.data.PurchaseItem;

import java.util.ArrayList;

public class ItemDBHelper {
	static final String itemTable = "item";
    static final String itemID = "item_id";
    static final String itemName = "item_name";
    static final String itemQuantity = "item_quantity";
    static final String itemDescription = "item_description";
    static final String itemBarCode = "item_barcode";
    static final String itemImageLink = "item_image_link";
    
    private DatabaseHelper dbHelper;
	
	public ItemDBHelper(DatabaseHelper databaseHelper){
		dbHelper = databaseHelper;
	}
	
    public void CreateTable(SQLiteDatabase db){
    	// The column order here fixes the cursor positions read in getAllItems: 0 id, 1 name, 2
    	// quantity, 3 description, 4 barcode, 5 image link.
    	String CREATE_item_TABLE = "CREATE TABLE " + itemTable + " ("
                + itemID + " INTEGER NOT NULL, "
                + itemName + " TEXT,"
                + itemQuantity + " REAL,"
                + itemDescription + " TEXT,"
                + itemBarCode + " TEXT,"
                + itemImageLink + " TEXT"
                + ", PRIMARY KEY ( " + itemID + "))";
        db.execSQL(CREATE_item_TABLE);
    }
    
    public void DropTable(SQLiteDatabase db){
    	String DROP_item_TABLE = "DROP TABLE IF EXISTS " + itemTable;
        db.execSQL(DROP_item_TABLE);
    }
 
    // Adding new record
    public void AddItem(Item item) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(itemID, item.getItemID()); 
        cv.put(itemName, item.getItemName());
        cv.put(itemQuantity, item.getItemQuantity());
        cv.put(itemDescription, item.getItemDescription());
        cv.put(itemBarCode, item.getItemBarCode());
        cv.put(itemImageLink, item.getItemImageLink());
        // insert reports a failure, such as a second row with an existing item_id, by returning -1
        // rather than throwing, and that result is dropped, so the caller sees no error.
        db.insert(itemTable, itemID, cv);
        db.close(); // Closing database connection
    }

    // Adding new record
    public void AddPurchasedItem(PurchaseItem purchaseItem) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // The PurchaseItem's receipt ID and price are not copied, because the item table has no
        // columns for them.
        cv.put(itemID, purchaseItem.getItemID()); 
        cv.put(itemName, purchaseItem.getItemName());
        cv.put(itemQuantity, purchaseItem.getItemQuantity());
        cv.put(itemDescription, purchaseItem.getItemDescription());
        cv.put(itemBarCode, purchaseItem.getItemBarCode());
        cv.put(itemImageLink, purchaseItem.getItemImageLink());
        db.insert(itemTable, itemID, cv);
        db.close(); // Closing database connection
    }
    
    // Getting no of records
    public int getitemCount() {
        // Counts by running a full SELECT and taking the cursor's row count, so an empty table
        // gives 0.
        Cursor cur = dbHelper.GetReadableDB().rawQuery("Select * from " + itemTable, null);
        int x = cur.getCount();
        
        cur.close();
        return x;
    }
    
    public Cursor getAllitems() {
    	SQLiteDatabase db = dbHelper.GetReadableDB();
    	 
    	String selectQuery = "SELECT * FROM " + itemTable;
    	Cursor cur = db.rawQuery(selectQuery, null);
    	
    	// The cursor is left open and belongs to the caller, who must close it.
    	return cur;
	}
	
   	public ArrayList<Item> getAllItems(){
   		// Rows whose item_name is NULL come first, because SQLite sorts NULL before any text in
   		// ascending order.
   		String selectQuery = "SELECT * FROM " + itemTable + " ORDER BY " + itemName +" ASC";
        
        SQLiteDatabase db = dbHelper.GetReadableDB();
        Cursor cur = db.rawQuery(selectQuery, null);
        
        ArrayList<Item> items = new ArrayList<Item>();
 
        // moveToFirst is false on an empty table, so the loop is skipped and an empty list is
        // returned, never null.
        if (cur.moveToFirst()) {
            do {
                Item item = new Item();

                item.setItemID(cur.getInt(0));
                item.setItemName(cur.getString(1));
                item.setItemQuantity(cur.getFloat(2));
                item.setItemDescription(cur.getString(3));
                item.setItemBarCode(cur.getString(4));
                item.setItemImageLink(cur.getString(5));
                
                items.add(item);
            } while (cur.moveToNext());
        }
        
        if(cur != null && !cur.isClosed()){ 
        	cur.close(); 
        }
        
        return items;
   	}
    // Updating single item
    public int Updateitem(Item item) {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // item_id is written with the same value the WHERE clause matches, so this method cannot
        // change an item's key.
        cv.put(itemID, item.getItemID()); 
        cv.put(itemName, item.getItemName());
        cv.put(itemQuantity, item.getItemQuantity());
        cv.put(itemDescription, item.getItemDescription());
        cv.put(itemBarCode, item.getItemBarCode());
        cv.put(itemImageLink, item.getItemImageLink());

        // updating row
        int retCode = db.update(itemTable, cv, itemID + "=?", new String[] { String.valueOf(item.getItemID()) });
        db.close(); // Closing database connection
        // Number of rows changed: 1 when a row with that item_id exists, 0 when none does.
        return retCode;
    }
 
    // Deleting single item
    public void Deleteitem(Item item) {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	
    	db.delete(itemTable, itemID + "=?", new String[] { 
    			String.valueOf(item.getItemID()) });
    	db.close();
    }
    
    // Deleting single item
    public void DeletePurchaseItem(PurchaseItem purchaseItem) {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	
    	// Matches on item_id alone, so the row goes whatever receipt the PurchaseItem belongs to.
    	db.delete(itemTable, itemID + "=?", new String[] { 
    			String.valueOf(purchaseItem.getItemID()) });
    	db.close();
    }
}
