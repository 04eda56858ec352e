/*
 * Stores circular offers in one SQLite table and converts between table rows and Circular objects.
 * DatabaseHelper calls CreateTable and DropTable with the database it is creating or upgrading.
 * The other methods reach the database through the shared DatabaseHelper: writes open the writable
 * database and close it when done, while reads use the cached readable handle and close only their
 * cursor. Rows are rebuilt by column position, so the column order in CreateTable and the indexes
 * in CreateCircularFromCursor must stay in step. Dates pass through DatabaseHelper's shared text
 * format in both directions.
 */
package com.evvavan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvavan.data.Circular;
import com.evvavan.util.LogManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class CircularDBHelper {

	/**
	 * Shared owner of the database connections; every method except CreateTable and DropTable goes
	 * through it.
	 */
	private DatabaseHelper dbHelper;
	
	static final String circularTable = "circular";

	/**
	 * Column names, used both in the SQL strings and as ContentValues keys, so renaming one
	 * changes the table layout and every insert and update together.
	 */
	static final String id = "id"; 
	static final String storeName = "store_name";
	static final String storeAddress =  "store_address";
	static final String storeBrandName = "store_brand_name";
	static final String storeLogoPath =  "store_logo_path";
	static final String onLine = "online";
	static final String distance = "distance";
	static final String lat = "lat";
	static final String lon = "lon";
	
	static final String startDate = "start_date";
	static final String endDate = "end_date";
	
	static final String storeID = "store_id";
	static final String title = "title";
	static final String description = "description";
	static final String offer = "offer";
	static final String offerTerms = "offer_terms";
	static final String offerImage = "offer_image";
	static final String offerValue = "offer_value";
	static final String offerQuantity = "offer_quantity";
	static final String offerUnit = "offer_unit";
	static final String originalPrice = "original_price";	
	
	public CircularDBHelper(DatabaseHelper databaseHelper) {
		dbHelper = databaseHelper;
	}
	
	public void CreateTable(SQLiteDatabase db)
	{
		// id is the primary key, so two circulars with the same id cannot both be stored. The
		// online flag is kept as the text "true" or "false", and dates are kept as formatted text.
		db.execSQL("CREATE TABLE " + circularTable + " (" +
				id + " INTEGER NOT NULL, " + 
				storeName + " TEXT," +
				storeAddress + " TEXT," +
				storeBrandName + " TEXT," +
				storeLogoPath + " TEXT," +
				onLine + " TEXT," +
				distance + " REAL," +
				lat + " REAL," +
				lon + " REAL," +				
				startDate + " TEXT," +
				endDate + " TEXT," +
				storeID + " INTEGER, " +
				title + " TEXT," +
				description + " TEXT," +
				offer + " TEXT," +
				offerTerms + " TEXT," +
				offerImage + " TEXT," +
				offerValue + " REAL," +
				offerQuantity + " REAL," +
				offerUnit + " TEXT," +
				originalPrice + " REAL," +
				" PRIMARY KEY ( " + id + "))"
		); 
	}

	public void DropTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS " + circularTable );		
	}	
	
	public void AddCircular(Circular circular)
	{
        // SQLiteDatabase.insert reports a failure such as a duplicate id by returning -1 rather
        // than throwing; the result is not checked here, so a duplicate leaves the stored row as
        // it was.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
                
        ContentValues cv = new ContentValues();
        cv.put(id, circular.GetID()); 
        cv.put(storeName, circular.GetStoreName()); 
        cv.put(storeAddress, circular.GetStoreAddress()); 
        cv.put(storeBrandName, circular.GetStoreBrandName()); 
        cv.put(storeLogoPath, circular.GetStoreLogoPath()); 
        cv.put(onLine, (circular.GetOnLine())?"true":"false"); 
        cv.put(distance, circular.GetDistance()); 
        cv.put(lat, circular.GetLat()); 
        cv.put(lon, circular.GetLon());
        // A null date leaves its key out, so the column is stored as NULL, which
        // CreateCircularFromCursor turns back into null.
        if( circular.GetStartDate() != null )
        	cv.put(startDate, DatabaseHelper.iso8601Format.format(circular.GetStartDate())); 
        if( circular.GetEndDate() != null )
        	cv.put(endDate, DatabaseHelper.iso8601Format.format(circular.GetEndDate())); 
        cv.put(storeID, circular.GetStoreID()); 
        cv.put(title, circular.GetTitle()); 
        cv.put(description, circular.GetDescription()); 
        cv.put(offer, circular.GetOffer()); 
        cv.put(offerTerms, circular.GetOfferTerms()); 
        cv.put(offerImage, circular.GetOfferImage()); 
        cv.put(offerValue, circular.GetOfferValue()); 
        cv.put(offerQuantity, circular.GetOfferQuantity()); 
        cv.put(offerUnit, circular.GetOfferUnit()); 
        cv.put(originalPrice, circular.GetOriginalPrice());
        db.insert(circularTable, id , cv);
        // Closes the connection after each insert; GetReadableDB reopens its handle whenever it
        // finds it closed.
        db.close();
	}

	public int GetcircularCount()
	{
        // Counts by fetching every row; an empty table gives 0.
        String query = "Select * from " + circularTable;
        SQLiteDatabase db = dbHelper.GetReadableDB();
		Cursor cur = db.rawQuery(query, null);
		int x = cur.getCount();
		cur.close();
		return x;
	}

	public Circular GetCircular(int ID)
	{
		SQLiteDatabase db = dbHelper.GetReadableDB();
		Circular circular = null;
        // SQLite matches column names without regard to case, so ID finds the id column. Returns
        // null when no row has that id or when its dates cannot be parsed.
        String query = "Select * from " + circularTable + " WHERE ID=" + ID;
		Cursor cur = db.rawQuery(query, null);
		
		if( cur.moveToFirst() )
		{
			circular = CreateCircularFromCursor(cur);
		}
		cur.close();
		return circular;
	}
	
	public ArrayList<Circular> GetAllCirculars()
	{
		// Rows come back in ascending id order. A row whose dates cannot be parsed is left out, so
		// the list can be shorter than GetcircularCount; an empty table gives an empty list, not
		// null.
		String query = "SELECT * FROM " + circularTable + " ORDER BY id ASC";
        SQLiteDatabase db = dbHelper.GetReadableDB();
		Cursor cur = db.rawQuery(query, null);
		ArrayList<Circular> circulars = new ArrayList<Circular>();
		
		if( cur.moveToFirst() )
		{
			do
			{
				Circular circular = CreateCircularFromCursor(cur);
				if( circular != null )
					circulars.add(circular);
			} while( cur.moveToNext() );
		}
		
		if( cur != null && !cur.isClosed() )
			cur.close();
		
		return circulars;
	}
	
	/**
	 * Expects a cursor on a row from SELECT * and reads each value by index in CreateTable order:
	 * 0 is id, 5 online, 9 and 10 the dates, 20 original_price. Only the exact text "true" gives
	 * an online value of true.
	 */
	private Circular CreateCircularFromCursor(Cursor cur)
	{
		Circular circular = new Circular();
		try
		{
			circular.SetID( cur.getInt(0) );
			circular.SetStoreName( cur.getString(1) );
			circular.SetStoreAddress( cur.getString(2) );
			circular.SetStoreBrandName( cur.getString(3) );
			circular.SetStoreLogoPath( cur.getString(4) );
			circular.SetOnLine( cur.getString(5).equals("true") );
			circular.SetDistance( cur.getDouble(6) );
			circular.SetLat( cur.getDouble(7) );
			circular.SetLon( cur.getDouble(8) );
			// A NULL date column stays null instead of being parsed.
			circular.SetStartDate(cur.isNull(9) ? null : DatabaseHelper.iso8601Format.parse(cur.getString(9)) );
			circular.SetEndDate(cur.isNull(10) ? null : DatabaseHelper.iso8601Format.parse(cur.getString(10)) );
			circular.SetStoreID( cur.getInt(11) );
			circular.SetTitle( cur.getString(12) );
			circular.SetDescription( cur.getString(13) );
			circular.SetOffer( cur.getString(14) );
			circular.SetOfferTerms( cur.getString(15) );
			circular.SetOfferImage( cur.getString(16) );
			circular.SetOfferValue( cur.getDouble(17) );
			circular.SetOfferQuantity( cur.getDouble(18) );
			circular.SetOfferUnit( cur.getString(19) );
			circular.SetOriginalPrice( cur.getDouble(20) );			
		}
		catch(ParseException pe)
		{	//unparseable date: the record is skipped
			LogManager.Info(pe);
			circular = null;
		}
		return circular;
	}	
	
	/**
	 * Writes every column of the row with this circular's id, including id itself with its
	 * unchanged value, and returns the number of rows changed, 0 when no row has that id.
	 */
	public int Updatecircular(Circular circular)
	{
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        
        
        cv.put(id, circular.GetID()); 
        cv.put(storeName, circular.GetStoreName()); 
        cv.put(storeAddress, circular.GetStoreAddress()); 
        cv.put(storeBrandName, circular.GetStoreBrandName()); 
        cv.put(storeLogoPath, circular.GetStoreLogoPath()); 
        cv.put(onLine, (circular.GetOnLine())?"true":"false"); 
        cv.put(distance, circular.GetDistance()); 
        cv.put(lat, circular.GetLat()); 
        cv.put(lon, circular.GetLon());
        // Here a null date leaves its key out of the update, so the stored date is kept as it was,
        // not cleared.
        if( circular.GetStartDate() != null )
        	cv.put(startDate, DatabaseHelper.iso8601Format.format(circular.GetStartDate())); 
        if( circular.GetEndDate() != null )
        	cv.put(endDate, DatabaseHelper.iso8601Format.format(circular.GetEndDate())); 
        cv.put(storeID, circular.GetStoreID()); 
        cv.put(title, circular.GetTitle()); 
        cv.put(description, circular.GetDescription()); 
        cv.put(offer, circular.GetOffer()); 
        cv.put(offerTerms, circular.GetOfferTerms()); 
        cv.put(offerImage, circular.GetOfferImage()); 
        cv.put(offerValue, circular.GetOfferValue()); 
        cv.put(offerQuantity, circular.GetOfferQuantity()); 
        cv.put(offerUnit, circular.GetOfferUnit()); 
        cv.put(originalPrice, circular.GetOriginalPrice());        
        
        int retCode = db.update(circularTable , cv ,
        												"id=?", 
        												new String[]{String.valueOf( circular.GetID() )});
        
        db.close();
        return retCode;
	}
	
	public void DeleteCircular(Circular circular)
	{
        // Deletes by id; if no row matches, nothing changes. The writable database is opened and
        // closed on each call.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(	circularTable , 
        			"id=?", 
        			new String[]{String.valueOf( circular.GetID() )});
        db.close();
	}

	public void ClearExpiredCirculars()
	{	
		// Reads every row first, then deletes expired ones one at a time, each delete opening and
		// closing the database. Rows dropped by GetAllCirculars for unparseable dates are not in
		// this list and so are never removed here.
		ArrayList<Circular> CircularsList = GetAllCirculars();
		Date now = new Date();
		
		for(Circular circular : CircularsList)
		{
			// after() is strict, so a circular whose end time equals now is kept until a later
			// call. A circular with no end date is kept.
			if( circular.GetEndDate() != null && now.after(circular.GetEndDate()) )
			{
				DeleteCircular(circular);
			}
		}
	}
	
	public void ClearCirculars()
	{
		// Deletes one row per circular that GetAllCirculars returns; rows left out of that read
		// because of unparseable dates stay in the table.
		ArrayList<Circular> CircularsList = GetAllCirculars();
		
		for(Circular circular : CircularsList)
		{
			DeleteCircular(circular);
		}	
	}
	
	
}
