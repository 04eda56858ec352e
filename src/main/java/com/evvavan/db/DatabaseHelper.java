/*
 * Opens the app's SQLite file through SQLiteOpenHelper and owns one table helper per table, each
 * given this object so it can reach the database. onCreate builds every table, and onUpgrade
 * rebuilds them, keeping only two user columns and discarding the rows of all other tables. Reads
 * in every helper share the one readable handle cached by GetReadableDB.
 */
package com.evvavan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvavan.util.LogManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper{

	//DB name
	static final String dbName = "evvavan.db";
	/**
	 * Raising this makes the framework call onUpgrade on the next open, with the stored version as
	 * oldVersion.
	 */
	static final private int DATABASE_VERSION = 13;
	/**
	 * Shared format for every date column, year-month-day with 24-hour time and no zone, so dates
	 * are written and parsed in the default time zone.
	 */
	static final SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private UserDBHelper UserDB;
	private ReceiptDBHelper ReceiptDB;
	private PurchasedItemDBHelper PurchasedItemDB;
	private ItemDBHelper ItemDB;
	private CouponDBHelper CouponDB;
	private CircularDBHelper CircularDB;
	private ShoppingListPriceDBHelper ShoppingListPriceDB;
	private SQLiteDatabase dbReadable;

	
	public DatabaseHelper(Context context) 
	{
		super(context, dbName, null, DATABASE_VERSION);
		
		// The helpers exist before any database is opened; the framework opens it only on first
		// use, and only then calls onCreate or onUpgrade.
		UserDB = new UserDBHelper(this);
		ReceiptDB = new ReceiptDBHelper(this);
		PurchasedItemDB = new PurchasedItemDBHelper(this); 
		ItemDB = new ItemDBHelper(this);
		CouponDB = new CouponDBHelper(this);
		CircularDB = new CircularDBHelper(this);
		ShoppingListPriceDB = new ShoppingListPriceDBHelper(this);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		LogManager.Info("Creating DB");

		
		UserDB.CreateTable(db);
		ReceiptDB.CreateTable(db);
		PurchasedItemDB.CreateTable(db);
		ItemDB.CreateTable(db);
		CouponDB.CreateTable(db);
		CircularDB.CreateTable(db);
		ShoppingListPriceDB.CreateTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Runs on every upgrade: below version 13 the user rows are migrated, then, whatever the
		// old version, the other six tables are dropped and recreated empty.
		LogManager.Info("Upgrading DB");
		
		// Only id_user and user_guid survive. The re-insert supplies values by position, so its
		// list must match the count and order of the columns UserDB.CreateTable makes; the other
		// columns get blanks, the upgrade time or 'true'.
		if( oldVersion < 13)
		{
			//Create a temporary table to hold the data we want to back up
			db.execSQL("CREATE TEMPORARY TABLE user_backup (id_user INTEGER PRIMARY KEY, user_guid TEXT" +
						");");
			//copy data from user table to our temporary back up table
			db.execSQL("INSERT INTO user_backup " +
								"SELECT " +
								"id_user, user_guid " +
									"FROM user");
			//drop the old table on disk
			db.execSQL("DROP TABLE IF EXISTS user");
			//re-create the table
			UserDB.CreateTable(db);
			//re-insert the data from the temporary table into the newly created table
			db.execSQL("INSERT INTO user " +
					"SELECT " +
					"	id_user," +
					"'','','','" + iso8601Format.format(new Date()) + "','" + iso8601Format.format(new Date()) + "','','','','','','','','',user_guid,'true',''" +
					" FROM user_backup");
			//drop the temporary table
			db.execSQL("DROP TABLE IF EXISTS user_backup");
			
		}
		//Drop all the other tables
		ReceiptDB.DropTable(db);
		PurchasedItemDB.DropTable(db);
		ItemDB.DropTable(db);
		CouponDB.DropTable(db);
		CircularDB.DropTable(db);
		ShoppingListPriceDB.DropTable(db);
		//re-create them all
		ReceiptDB.CreateTable(db);
		PurchasedItemDB.CreateTable(db);
		ItemDB.CreateTable(db);
		CouponDB.CreateTable(db);
		CircularDB.CreateTable(db);
		ShoppingListPriceDB.CreateTable(db);
		
	}
	
    public SQLiteDatabase GetReadableDB()
    {
    	// Opens a handle when none exists or the cached one has been closed, for example by
    	// CloseDB.
    	if( dbReadable == null || !dbReadable.isOpen() )
    		dbReadable = getReadableDatabase();
    	return dbReadable;
    }
	
    public void CloseDB()
    {
    	// The field is not reset, so the next GetReadableDB call sees a closed handle and reopens
    	// it.
    	if( dbReadable != null )
    	{
    		dbReadable.close();
    	}
    }
    
	public UserDBHelper GetUserDBHelper()
	{
		return UserDB;
	}
	
	public ReceiptDBHelper GetReceiptDBHelper()
	{
		return ReceiptDB;
	}
	
	public PurchasedItemDBHelper GetPurchasedItemDBHelper()
	{
		return PurchasedItemDB;
	}
	
	public ItemDBHelper GetItemDBHelper()
	{
		return ItemDB;
	}
	
	public CouponDBHelper GetCouponsDBHelper()
	{
		return CouponDB;
	}
	
	public CircularDBHelper GetCircularsDBHelper()
	{
		return CircularDB;
	}
	
	public ShoppingListPriceDBHelper GetShoppingListPriceDBHelper()
	{
		return ShoppingListPriceDB;
	}
}
