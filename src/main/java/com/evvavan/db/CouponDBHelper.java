/*
 * Stores coupons in one SQLite table and converts between table rows and Coupon objects.
 * DatabaseHelper creates and drops the table with the database it is building. The other methods
 * reach storage through the shared DatabaseHelper: each write opens the writable database and
 * closes it, while reads use the cached readable handle and close only their cursor. The three
 * boolean fields are kept as "true"/"false" text and dates as formatted text, and rows are read
 * back by column position, so CreateTable and CreateCouponFromCursor must keep the same column
 * order.
 */
package com.evvavan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvavan.data.Coupon;
import com.evvavan.util.LogManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class CouponDBHelper {

	private DatabaseHelper dbHelper;
	
	/**
	 * Column names, used in the SQL strings and as ContentValues keys alike.
	 */
	static final String couponTable = "coupon";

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
	static final String printCoupon = "print_coupon";
	static final String scanCoupon = "scan_coupon";	

	
	public CouponDBHelper(DatabaseHelper databaseHelper) {
		dbHelper = databaseHelper;
	}
	
	public void CreateTable(SQLiteDatabase db)
	{
		// The primary key on id allows at most one row per coupon id. print_coupon and
		// scan_coupon, like online, hold "true" or "false" as text.
		db.execSQL("CREATE TABLE " + couponTable + " (" +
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
				printCoupon + " TEXT," +
				scanCoupon + " TEXT," +				
				" PRIMARY KEY ( " + id + "))"
		); 
	}

	public void DropTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS " + couponTable );		
	}	
	
	public void AddCoupon(Coupon coupon)
	{
        // insert returns -1 instead of throwing when the row cannot be added, for example on a
        // duplicate id; that result is ignored, so the existing row stays unchanged.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
                
        ContentValues cv = new ContentValues();
        cv.put(id, coupon.GetID()); 
        cv.put(storeName, coupon.GetStoreName()); 
        cv.put(storeAddress, coupon.GetStoreAddress()); 
        cv.put(storeBrandName, coupon.GetStoreBrandName()); 
        cv.put(storeLogoPath, coupon.GetStoreLogoPath()); 
        cv.put(onLine, (coupon.GetOnLine())?"true":"false"); 
        cv.put(distance, coupon.GetDistance()); 
        cv.put(lat, coupon.GetLat()); 
        cv.put(lon, coupon.GetLon());
        // Leaving out a null date stores NULL, which CreateCouponFromCursor maps back to null.
        if( coupon.GetStartDate() != null )
        	cv.put(startDate, DatabaseHelper.iso8601Format.format(coupon.GetStartDate())); 
        if( coupon.GetEndDate() != null )
        	cv.put(endDate, DatabaseHelper.iso8601Format.format(coupon.GetEndDate())); 
        cv.put(storeID, coupon.GetStoreID()); 
        cv.put(title, coupon.GetTitle()); 
        cv.put(description, coupon.GetDescription()); 
        cv.put(offer, coupon.GetOffer()); 
        cv.put(offerTerms, coupon.GetOfferTerms()); 
        cv.put(offerImage, coupon.GetOfferImage()); 
        cv.put(offerValue, coupon.GetOfferValue()); 
        cv.put(offerQuantity, coupon.GetOfferQuantity());
        cv.put(offerUnit, coupon.GetOfferUnit());
        cv.put(printCoupon, (coupon.GetPrintCoupon())?"true":"false"); 
        cv.put(scanCoupon, (coupon.GetScanCoupon())?"true":"false");        
        db.insert(couponTable, id , cv);
        // The writable connection is closed after every insert; GetReadableDB reopens its own
        // handle if it finds it closed.
        db.close();
	}

	public int GetcouponCount()
	{
        // Fetches every row to count them; 0 for an empty table.
        String query = "Select * from " + couponTable;
        SQLiteDatabase db = dbHelper.GetReadableDB();
		Cursor cur = db.rawQuery(query, null);
		int x = cur.getCount();
		cur.close();
		return x;
	}

	public Coupon GetCoupon(int ID)
	{
		SQLiteDatabase db = dbHelper.GetReadableDB();
		Coupon coupon = null;
        // Column names in SQLite ignore case, so ID matches id. The result is null when there is
        // no such row or when its dates do not parse.
        String query = "Select * from " + couponTable + " WHERE ID=" + ID;
		Cursor cur = db.rawQuery(query, null);
		
		if( cur.moveToFirst() )
		{
			coupon = CreateCouponFromCursor(cur);
		}
		cur.close();
		return coupon;
	}
	
	public ArrayList<Coupon> GetAllCoupons()
	{
		// Results are ordered by ascending id, and rows with unparseable dates are dropped, so the
		// size can differ from GetcouponCount. No rows gives an empty list.
		String query = "SELECT * FROM " + couponTable + " ORDER BY id ASC";
        SQLiteDatabase db = dbHelper.GetReadableDB();
		Cursor cur = db.rawQuery(query, null);
		ArrayList<Coupon> coupons = new ArrayList<Coupon>();
		
		if( cur.moveToFirst() )
		{
			do
			{
				Coupon coupon = CreateCouponFromCursor(cur);
				if( coupon != null )
					coupons.add(coupon);
			} while( cur.moveToNext() );
		}
		
		if( cur != null && !cur.isClosed() )
			cur.close();
		
		return coupons;
	}
	
	/**
	 * Reads a row from SELECT * by index in CreateTable order: 0 is id, 9 and 10 the dates, 20
	 * print_coupon and 21 scan_coupon. Each flag is true only for the exact text "true".
	 */
	private Coupon CreateCouponFromCursor(Cursor cur)
	{
		Coupon coupon = new Coupon();
		try
		{
			coupon.SetID( cur.getInt(0) );
			coupon.SetStoreName( cur.getString(1) );
			coupon.SetStoreAddress( cur.getString(2) );
			coupon.SetStoreBrandName( cur.getString(3) );
			coupon.SetStoreLogoPath( cur.getString(4) );
			coupon.SetOnLine( cur.getString(5).equals("true") );
			coupon.SetDistance( cur.getDouble(6) );
			coupon.SetLat( cur.getDouble(7) );
			coupon.SetLon( cur.getDouble(8) );
			// NULL date columns are kept as null rather than parsed.
			coupon.SetStartDate(cur.isNull(9) ? null : DatabaseHelper.iso8601Format.parse(cur.getString(9)) );
			coupon.SetEndDate(cur.isNull(10) ? null : DatabaseHelper.iso8601Format.parse(cur.getString(10)) );
			coupon.SetStoreID( cur.getInt(11) );
			coupon.SetTitle( cur.getString(12) );
			coupon.SetDescription( cur.getString(13) );
			coupon.SetOffer( cur.getString(14) );
			coupon.SetOfferTerms( cur.getString(15) );
			coupon.SetOfferImage( cur.getString(16) );
			coupon.SetOfferValue( cur.getDouble(17) );
			coupon.SetOfferQuantity( cur.getDouble(18) );
			coupon.SetOfferUnit( cur.getString(19) );
			coupon.SetPrintCoupon( cur.getString(20).equals("true") );
			coupon.SetScanCoupon( cur.getString(21).equals("true") );
		}
		catch(ParseException pe)
		{	//unparseable date: the record is skipped
			LogManager.Info(pe);
			coupon = null;
		}
		return coupon;
	}	
	
	/**
	 * Rewrites all columns of the row whose id matches, putting the same id back, and returns how
	 * many rows changed: 0 if none has that id.
	 */
	public int Updatecoupon(Coupon coupon)
	{
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        
        
        cv.put(id, coupon.GetID()); 
        cv.put(storeName, coupon.GetStoreName()); 
        cv.put(storeAddress, coupon.GetStoreAddress()); 
        cv.put(storeBrandName, coupon.GetStoreBrandName()); 
        cv.put(storeLogoPath, coupon.GetStoreLogoPath()); 
        cv.put(onLine, (coupon.GetOnLine())?"true":"false"); 
        cv.put(distance, coupon.GetDistance()); 
        cv.put(lat, coupon.GetLat()); 
        cv.put(lon, coupon.GetLon());
        // When a date is null its key is omitted, so the update keeps the stored date instead of
        // clearing it.
        if( coupon.GetStartDate() != null )
        	cv.put(startDate, DatabaseHelper.iso8601Format.format(coupon.GetStartDate())); 
        if( coupon.GetEndDate() != null )
        	cv.put(endDate, DatabaseHelper.iso8601Format.format(coupon.GetEndDate())); 
        cv.put(storeID, coupon.GetStoreID()); 
        cv.put(title, coupon.GetTitle()); 
        cv.put(description, coupon.GetDescription()); 
        cv.put(offer, coupon.GetOffer()); 
        cv.put(offerTerms, coupon.GetOfferTerms()); 
        cv.put(offerImage, coupon.GetOfferImage()); 
        cv.put(offerValue, coupon.GetOfferValue()); 
        cv.put(offerQuantity, coupon.GetOfferQuantity()); 
        cv.put(offerUnit, coupon.GetOfferUnit());
        cv.put(printCoupon, (coupon.GetPrintCoupon())?"true":"false"); 
        cv.put(scanCoupon, (coupon.GetScanCoupon())?"true":"false");        
        
        
        int retCode = db.update(couponTable , cv ,
        												"id=?", 
        												new String[]{String.valueOf( coupon.GetID() )});
        
        db.close();
        return retCode;
	}
	
	public void DeleteCoupon(Coupon coupon)
	{
        // Deletes by id and has no effect when no row matches; each call opens and closes the
        // writable database.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(	couponTable , 
        			"id=?", 
        			new String[]{String.valueOf( coupon.GetID() )});
        db.close();
	}

	public void ClearExpiredCoupons()
	{	
		// Loads all coupons, then deletes expired ones individually, with one open and close of
		// the database per deletion. Coupons skipped by GetAllCoupons because their dates do not
		// parse are never seen, so they are not deleted.
		ArrayList<Coupon> CouponsList = GetAllCoupons();
		Date now = new Date();
		
		for(Coupon coupon : CouponsList)
		{
			// after() is strict, so a coupon whose end time equals now is kept until a later call. A
			// coupon with no end date is kept.
			if( coupon.GetEndDate() != null && now.after(coupon.GetEndDate()) )
			{
				DeleteCoupon(coupon);
			}
		}
	}
	
	public void ClearCoupons()
	{
		// Removes each coupon that GetAllCoupons returns, one delete at a time; rows that read
		// skips for unparseable dates remain.
		ArrayList<Coupon> CouponsList = GetAllCoupons();
		
		for(Coupon coupon : CouponsList)
		{
			DeleteCoupon(coupon);
		}	
	}
	
	
}
