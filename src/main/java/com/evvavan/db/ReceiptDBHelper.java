/*
 * Persists receipts in the table "receipt" and keeps each receipt's lines in purchased_item in
 * step, through the PurchasedItemDBHelper obtained from the shared DatabaseHelper. Adding writes
 * the receipt row and then one line per item. Reading builds each Receipt from its row and then
 * loads its lines by receipt ID. Updating rewrites the row and replaces all lines, and deleting
 * removes the row and then its lines. Dates are stored as text with DatabaseHelper.iso8601Format
 * and parsed back with it. Each write opens and closes its own database, so the row and its lines
 * are written in separate steps, not one transaction.
 */
package com.evvavan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvavan.data.PurchaseItem;
import com.evvavan.data.Receipt;
import com.evvavan.util.LogManager;

import java.text.ParseException;
import java.util.ArrayList;

public class ReceiptDBHelper {
	static final String receiptTable = "receipt";
	static final String receiptID = "receipt_id";
    static final String ReceiptDate = "receipt_date";
    static final String ReceiptInsertDate = "receipt_insert_date"; 
    static final String ReceiptPrice = "receipt_price";
    static final String StoreName = "store_name";
    static final String StoreImageLink = "store_image_link";
    static final String StoreAddress = "store_address";
    static final String StoreID = "store_id";
    static final String IsSample = "is_sample";
    static final String StoreLat = "store_lat";
    static final String StoreLon = "store_lon";
    static final String ReceiptStatus = "receipt_status";
	    
    private DatabaseHelper dbHelper;
	
	public ReceiptDBHelper(DatabaseHelper databaseHelper){
		dbHelper = databaseHelper;
	}

    public void CreateTable(SQLiteDatabase db){
    	// receipt_id is an INTEGER PRIMARY KEY, so SQLite uses it as the row ID, and AddReceipt
    	// always supplies the receipt's own ID. The column order fixes positions 0 through 11 read
    	// by GetReceipt and getAllReceipts.
    	String CREATE_receipt_TABLE = "CREATE TABLE " +  receiptTable + " ("
                + receiptID + " INTEGER PRIMARY KEY, "
                + ReceiptDate + " TEXT,"
                + ReceiptInsertDate + " TEXT,"
                + ReceiptPrice + " REAL,"
                + StoreName + " TEXT,"
                + StoreImageLink + " TEXT,"
                + StoreAddress + " TEXT,"
                + StoreID + " INTEGER,"
                + IsSample + " TEXT,"
                + StoreLat + " REAL,"
                + StoreLon + " REAL,"
                + ReceiptStatus + " INTEGER"
                + ")";

    	db.execSQL(CREATE_receipt_TABLE);
    }
    
    public void DropTable(SQLiteDatabase db){
    	String DROP_receipt_TABLE = "DROP TABLE IF EXISTS " + receiptTable;
        db.execSQL(DROP_receipt_TABLE);
    }
 
    // Adding new record
    public void AddReceipt(Receipt rcpt) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(receiptID, rcpt.getReceiptID()); 
        // A null date is not put, so the column stays NULL, and the readers check isNull to turn
        // it back into null.
        if(rcpt.getReceiptDate() != null)
        	cv.put(ReceiptDate, DatabaseHelper.iso8601Format.format(rcpt.getReceiptDate()));
        if(rcpt.getReceiptInsertDate() != null)
        	cv.put(ReceiptInsertDate, DatabaseHelper.iso8601Format.format(rcpt.getReceiptInsertDate()));
        cv.put(ReceiptPrice, rcpt.getReceiptPrice());
        cv.put(StoreName, rcpt.getStoreName());
        cv.put(StoreImageLink, rcpt.getStoreImageLink());
        cv.put(StoreAddress, rcpt.getStoreAddress());
        cv.put(StoreID, rcpt.getStoreID());
        // The boolean is stored as the text "true" or "false", which the readers compare against
        // and getAllReceipts sorts on.
        cv.put(IsSample, (rcpt.getISSample())? "true" : "false");
        cv.put(StoreLat, rcpt.getLat());
        cv.put(StoreLon, rcpt.getLon());
        cv.put(ReceiptStatus, rcpt.getReceiptStatus());
        db.insert(receiptTable, receiptID, cv);
        db.close(); // Closing database connection
        
        // This runs after the receipt row is written and its connection closed. Each item is
        // stamped with the receipt ID, which changes the caller's objects, and is inserted with
        // its own open and close.
        for(PurchaseItem pItem : rcpt.getReceiptItemsList() ){
        	pItem.setReceiptID(rcpt.getReceiptID());
        	dbHelper.GetPurchasedItemDBHelper().AddPurchasedItem(pItem);
        }
    }
    
    
    // Getting no of records
    public int getReceiptCount() {
        // Counts receipts by running a full SELECT and taking the cursor's row count, so an empty
        // table gives 0.
        Cursor cur = dbHelper.GetReadableDB().rawQuery("Select * from " + receiptTable, null);
        int x = cur.getCount();

        cur.close();
        
        return x;
    }
	
	
    public Receipt GetReceipt(int ReceiptID){
   	 	SQLiteDatabase db = dbHelper.GetReadableDB();
    	 
		// The ID is appended into the SQL text, and SQLite accepts == as equality. For example,
		// ReceiptID 7 gives "... WHERE receipt_id == 7".
		String selectQuery = "SELECT * FROM " + receiptTable + " WHERE " + receiptID +" == " + ReceiptID;

    	Cursor cur = db.rawQuery(selectQuery, null);
  
        // Stays null when no row matches the ID.
        Receipt localReceipt = null;
        
        if (cur.moveToFirst()) {
            do {
            	try {
            		// The receipt is created before the dates are parsed. If a parse fails, the
            		// exception is logged and this partly filled receipt is still returned,
            		// holding only the fields set before the failure. Because receipt_id is the
            		// primary key, the loop sees at most one row.
            		localReceipt = new Receipt();
            		localReceipt.setReceiptID(cur.getInt(0));
            		localReceipt.setReceiptDate(cur.isNull(1) ? null : DatabaseHelper.iso8601Format.parse(cur.getString(1)));
            		localReceipt.setReceiptInsertDate(cur.isNull(2) ? null : DatabaseHelper.iso8601Format.parse(cur.getString(2)));
            		
            		localReceipt.setReceiptPrice(cur.getDouble(3));
            		localReceipt.setStoreName(cur.getString(4));
            		localReceipt.setStoreImageLink(cur.getString(5));
            		localReceipt.setStoreAddress(cur.getString(6));
            		localReceipt.setStoreID(cur.getInt(7));
            		// Any stored text other than "true" gives false.
            		localReceipt.setISSample((cur.getString(8).equals("true")) ? true : false);
            		localReceipt.setLat(cur.getDouble(9));
            		localReceipt.setLon(cur.getDouble(10));
            		localReceipt.setReceiptStatus(cur.getInt(11));
            		
            		// Lines come from a second query on purchased_item, which gives an empty list
            		// for a receipt with none.
            		localReceipt.setReceiptItemsList(dbHelper.GetPurchasedItemDBHelper().getAllPurchasedItemsForReceipt(localReceipt.getReceiptID()));
				} catch (ParseException e) {
					LogManager.Info(e);
				} 
            } while (cur.moveToNext());
        }
        
        if(cur != null && !cur.isClosed()){ 
        	cur.close(); 
        }
        
        return localReceipt;
	}
    
	public ArrayList<Receipt> getAllReceipts(){
   	 	SQLiteDatabase db = dbHelper.GetReadableDB();
		
		// is_sample holds text, so ascending order puts "false" before "true". Real receipts
		// therefore come before samples, and each group is ordered by insert-date text,
		// descending.
		String selectQuery = "SELECT * FROM " + receiptTable + 
							" ORDER BY " + IsSample + ", " + ReceiptInsertDate + " DESC";
    
		Cursor cur = db.rawQuery(selectQuery, null);
		
        ArrayList<Receipt> Receipts = new ArrayList<Receipt>();
 
        if (cur.moveToFirst()) {
            do {
            	try {
            		Receipt localReceipt = new Receipt();
            		localReceipt.setReceiptID(cur.getInt(0));
            		localReceipt.setReceiptDate(cur.isNull(1) ? null : DatabaseHelper.iso8601Format.parse(cur.getString(1)));
            		localReceipt.setReceiptInsertDate(cur.isNull(2) ? null : DatabaseHelper.iso8601Format.parse(cur.getString(2)));
            		
            		localReceipt.setReceiptPrice(cur.getDouble(3));
            		localReceipt.setStoreName(cur.getString(4));
            		localReceipt.setStoreImageLink(cur.getString(5));
            		localReceipt.setStoreAddress(cur.getString(6));
            		localReceipt.setStoreID(cur.getInt(7));
            		localReceipt.setISSample((cur.getString(8).equals("true")) ? true : false);
            		localReceipt.setLat(cur.getDouble(9));
            		localReceipt.setLon(cur.getDouble(10));
            		localReceipt.setReceiptStatus(cur.getInt(11));
            		
            		localReceipt.setReceiptItemsList(dbHelper.GetPurchasedItemDBHelper().getAllPurchasedItemsForReceipt(localReceipt.getReceiptID()));
            		
            		// A receipt is added only after every field has been read, so a row whose date
            		// fails to parse is logged and left out of the list.
            		Receipts.add(localReceipt);
				} catch (ParseException e) {
					LogManager.Info(e);
				} 
            } while (cur.moveToNext());
        }
        
        if(cur != null && !cur.isClosed()){ 
        	cur.close(); 
        }
        
        return Receipts;
    }
	
    // Updating single receipt
    public int UpdateReceipt(Receipt rcpt) {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Only the receipt_id column is matched. Writing it with the same value leaves the key
        // unchanged.
        cv.put(receiptID, rcpt.getReceiptID()); 
        // A null date is left out, so the stored value is kept.
        if(rcpt.getReceiptDate() != null)
        	cv.put(ReceiptDate, DatabaseHelper.iso8601Format.format(rcpt.getReceiptDate()));
        if(rcpt.getReceiptInsertDate() != null)
        	cv.put(ReceiptInsertDate, DatabaseHelper.iso8601Format.format(rcpt.getReceiptInsertDate()));
        cv.put(ReceiptPrice, rcpt.getReceiptPrice());
        cv.put(StoreName, rcpt.getStoreName());
        cv.put(StoreImageLink, rcpt.getStoreImageLink());
        cv.put(StoreAddress, rcpt.getStoreAddress());
        cv.put(StoreID, rcpt.getStoreID());
        cv.put(IsSample, (rcpt.getISSample())? "true" : "false");
        cv.put(StoreLat, rcpt.getLat());
        cv.put(StoreLon, rcpt.getLon());
        cv.put(ReceiptStatus, rcpt.getReceiptStatus());
        
        // updating row
        int retVal = db.update(receiptTable, cv, receiptID + "=?", new String[] { String.valueOf(rcpt.getReceiptID()) });
        db.close(); // Closing database connection

        // Replace PurchaseItems
        ArrayList<PurchaseItem> delPurchasedItemList = dbHelper.GetPurchasedItemDBHelper().getAllPurchasedItemsForReceipt(rcpt.getReceiptID());

        // Lines are replaced, not compared: every stored line for this ID is deleted one at a
        // time, then the current list is inserted. Lines dropped from the list disappear and
        // edited ones are rewritten. This runs even when the row update changed nothing.
        for(PurchaseItem pItem : delPurchasedItemList){
        	dbHelper.GetPurchasedItemDBHelper().DeletePurchasedItem(pItem);
        }
        for(PurchaseItem pItem : rcpt.getReceiptItemsList() ){
        	pItem.setReceiptID(rcpt.getReceiptID());
        	dbHelper.GetPurchasedItemDBHelper().AddPurchasedItem(pItem);
        }

        // Returns the row count of the receipt update alone, 1 or 0, whatever happened to the
        // lines.
        return retVal;
    }
	
    public void DeleteReceipt(Receipt rcpt) {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	
    	// The receipt row goes first. Its lines are then found by the same ID and each is deleted
    	// with its own call.
    	db.delete(receiptTable, receiptID + "=?", new String[] {String.valueOf(rcpt.getReceiptID()) });
    	db.close();
    	
    	//Delete PurchaseItems
    	ArrayList<PurchaseItem> delPurchasedItemList = dbHelper.GetPurchasedItemDBHelper().getAllPurchasedItemsForReceipt(rcpt.getReceiptID());
    	// An ID with no stored lines gives an empty list, so nothing further is deleted.
    	for(PurchaseItem pItem : delPurchasedItemList){
    		dbHelper.GetPurchasedItemDBHelper().DeletePurchasedItem(pItem);
    	}
    }
}
