/*
 * Stores User records in a SQLite table named "user" through a shared DatabaseHelper. CreateTable
 * and DropTable run on a database passed in by the caller, while the other methods open their own
 * connection. Writes take a writable database and close it after one statement; reads use
 * GetReadableDB and close only their cursor. Rows map to a User by column position, so
 * CreateUserFromCursor depends on the column order in CreateTable. Dates are stored as text
 * through DatabaseHelper.iso8601Format, and the flag as the strings "true" or "false".
 */
package com.evvavan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvavan.data.User;

import java.text.ParseException;
import java.util.ArrayList;

/**
* The Class UserDBHelper.
*/
public class UserDBHelper {

	/**
	 * The db helper.
	 */
	private DatabaseHelper dbHelper;
	
	/**
	 * The column name.
	 */
	static final String userID = "id_user";
	
	/**
	 * The column name.
	 */
	static final String firstName = "first_name";
	
	/**
	 * The column name.
	 */
	static final String lastName = "last_name";
	
	/**
	 * The column name.
	 */
	static final String email = "email";
	
	/**
	 * The column name.
	 */
	static final String createDate = "create_date";
	
	/**
	 * The column name.
	 */
	static final String lastLogin = "last_login";
	
	/**
	 * The column name.
	 */
	static final String phoneUniqueID = "phone_unique_id";
	
	/**
	 * The column name.
	 */
	static final String facebookID = "facebook_id";
	
	/**
	 * The column name.
	 */
	static final String address = "address";
	
	/**
	 * The column name.
	 */
	static final String zipCode = "zip_code";
	
	/**
	 * The column name.
	 */
	static final String phone = "phone";
	
	/**
	 * The column name.
	 */
	static final String city = "city";
	
	/**
	 * The column name.
	 */
	static final String state = "state";
	
	/**
	 * The column name.
	 */
	static final String country = "country";
	
	/**
	 * The column name.
	 */
	static final String userGUID = "user_guid";
	
	/**
	 * The column name.
	 */
	static final String isSupported = "is_supported";
	
	/**
	 * The column name.
	 */
	static final String supportedText = "supported_text";
	
	/**
	 * The table name.
	 */
	static final String userTable = "user";
	
	/**
	 * Instantiates a new user DB helper.
	 *
	 * @param dbHelper the db helper
	 */
	public UserDBHelper(DatabaseHelper dbHelper){
		 this.dbHelper = dbHelper;
	}

	/**
	 * Creates the table.
	 *
	 * @param db the db
	 */
	public void CreateTable(SQLiteDatabase db){
		// The column order here fixes the indexes 0 to 16 that CreateUserFromCursor reads, so
		// adding or moving a column means changing those indexes too. The primary key is declared
		// as a table constraint on id_user, so SQLite rejects a second row with the same id.
		String CREATE_USER_TABLE = "CREATE TABLE " + userTable +  " (" 
				+ userID + " INTEGER NOT NULL, "
				+ firstName + " TEXT,"
				+ lastName + " TEXT,"
				+ email + " TEXT,"
				+ createDate + " TEXT,"
				+ lastLogin + " TEXT,"
				+ phoneUniqueID + " TEXT,"
				+ facebookID + " TEXT,"
				+ address + " TEXT,"
				+ zipCode + " TEXT,"
				+ phone + " TEXT,"
				+ city + " TEXT, "
				+ state + " TEXT,"
				+ country + " TEXT,"
				+ userGUID + " TEXT,"
				+ isSupported + " TEXT,"
				+ supportedText + " TEXT,"
				+ " PRIMARY KEY ( "
				+ userID + ")" 
				+ ")";
		db.execSQL(CREATE_USER_TABLE);
	}
	
	/**
	 * Drop table.
	 *
	 * @param db the db
	 */
	public void DropTable(SQLiteDatabase db) {
		// IF EXISTS lets this run even when the user table was never created.
		String DROP_USER_TABLE = "DROP TABLE IF EXISTS " + userTable;
		db.execSQL(DROP_USER_TABLE);
	}
	
	/**
	 * Adds the user.
	 *
	 * @param usr the usr
	 */
	public void AddUser(User usr){
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(userID, usr.getUserID());
		cv.put(firstName, usr.getFirstName());
		cv.put(lastName, usr.getLastName());
		cv.put(email, usr.getEmail());
		// A null date is left out of the values, so that column stays NULL in the new row;
		// CreateUserFromCursor turns NULL back into null.
		if(usr.getCreateDate()!=null)
			cv.put(createDate, DatabaseHelper.iso8601Format.format(usr.getCreateDate()));
		if(usr.getLastLogin()!=null)
			cv.put(lastLogin, DatabaseHelper.iso8601Format.format(usr.getLastLogin()));
		
		cv.put(phoneUniqueID, usr.getPhoneUniqueID());
		cv.put(facebookID, usr.getFacebookID());
		cv.put(address, usr.getAddress());
		cv.put(zipCode, usr.getZipCode());
		cv.put(phone, usr.getPhone());
		cv.put(city, usr.getCity());
		cv.put(state, usr.getState());
		cv.put(country, usr.getCountry());
		cv.put(userGUID, usr.getUserGUID());
		// The boolean is stored as text and read back by comparing it with "true".
		cv.put(isSupported, usr.getIsSupported() ? "true" : "false");
		cv.put(supportedText, usr.getSupportedText());
		
		// The nullColumnHack argument only matters when the values are empty, and here they always
		// hold id_user.
		db.insert(userTable, userID, cv);
		db.close();
	}
	
	/**
	 * Gets the number of users.
	 *
	 * @return the user count.
	 */
	public int getUserCount() {  
	    String countQuery = "Select * from " + userTable;  
	    SQLiteDatabase db = dbHelper.GetReadableDB();  
	    Cursor cur = db.rawQuery(countQuery, null);  
	    // The count is the number of rows the full select returns; for example, three stored users
	    // give 3.
	    int x = cur.getCount();  
	    cur.close();  
	    return x;  
	}
	
	/**
	 * Gets the all users.
	 *
	 * @return a cursor to all the users
	 */
	public Cursor getAllUsers() {  
	    // The cursor is returned open and the caller must close it, as GetUsers does.
	    SQLiteDatabase db = dbHelper.GetReadableDB();  
		String countQuery = "SELECT * FROM " + userTable;
		Cursor cur = db.rawQuery(countQuery, null);
	    
		return (cur); 
	}
	
	public User GetUser(int userID)
	{
		SQLiteDatabase db = dbHelper.GetReadableDB();
		// the parameter hides the column name field
		Cursor cur = db.rawQuery("Select * from " + userTable + " WHERE " + UserDBHelper.userID + "=" + userID , null);
		User user = null;
	    // Only the first matching row is read, and the result stays null when no row matches.
	    if (cur.moveToFirst()) {
	    	user = CreateUserFromCursor(cur);
	    }
	    cur.close();
		return user;
	}
	
	private User CreateUserFromCursor(Cursor cur){
		User localUser = new User();
        localUser.setUserID(cur.getInt(0));
        localUser.setFirstName(cur.getString(1));
        localUser.setLastName(cur.getString(2));
        localUser.setEmail(cur.getString(3));
        try{
        	// isNull keeps a NULL date as null instead of parsing it. If the create date fails to
        	// parse, the last login line is skipped as well and both dates stay unset.
        	localUser.setCreateDate(cur.isNull(4) ? null : DatabaseHelper.iso8601Format.parse(cur.getString(4)));
        	localUser.setLastLogin(cur.isNull(5) ? null : DatabaseHelper.iso8601Format.parse(cur.getString(5)));
        }catch (ParseException e) {
			e.printStackTrace();
		}
        localUser.setPhoneUniqueID(cur.getString(6));
        localUser.setFacebookID(cur.getString(7));
        localUser.setAddress(cur.getString(8));
        localUser.setZipCode(cur.getString(9));
        localUser.setPhone(cur.getString(10));
        localUser.setCity(cur.getString(11));
        localUser.setState(cur.getString(12));
        localUser.setCountry(cur.getString(13));
        localUser.setUserGUID(cur.getString(14));
        // Any text other than exactly "true" gives false.
        localUser.setIsSupported(cur.getString(15).equals("true") ? true : false);
        localUser.setSupportedText(cur.getString(16));
        return localUser;
	}
	
	public int UpdateUser(User usr) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(userID, usr.getUserID());
		cv.put(firstName, usr.getFirstName());
		cv.put(lastName, usr.getLastName());
		cv.put(email, usr.getEmail());
		// On update, a null date is left out of the values, so the stored date is kept rather than
		// cleared.
		if(usr.getCreateDate()!=null)
			cv.put(createDate, DatabaseHelper.iso8601Format.format(usr.getCreateDate()));
		if(usr.getLastLogin()!=null)
			cv.put(lastLogin, DatabaseHelper.iso8601Format.format(usr.getLastLogin()));
		
		cv.put(phoneUniqueID, usr.getPhoneUniqueID());
		cv.put(facebookID, usr.getFacebookID());
		cv.put(address, usr.getAddress());
		cv.put(zipCode, usr.getZipCode());
		cv.put(phone, usr.getPhone());
		cv.put(city, usr.getCity());
		cv.put(state, usr.getState());
		cv.put(country, usr.getCountry());
		cv.put(userGUID, usr.getUserGUID());
		cv.put(isSupported, usr.getIsSupported() ? "true" : "false");
		cv.put(supportedText, usr.getSupportedText());
		
		// Returns the number of rows changed: 1 when a row with this id exists, 0 when none does.
		// id_user is written back with the same value.
		int retVal = db.update(userTable, cv, userID+"=?", new String[]{String.valueOf(usr.getUserID())});
		db.close();
		return retVal;
	}
	
	public void DeleteUser(User usr) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Only the id is used to match the row; the other fields of usr are ignored.
		db.delete(userTable, userID + "=?", new String[]{String.valueOf(usr.getUserID())});
		db.close(); 
	}
	
	public ArrayList<User> GetUsers(){
		
		ArrayList<User> users = new ArrayList<User>();
		Cursor cursor = this.getAllUsers();  
		User localUser;
	
        // Walks every row that getAllUsers returns; an empty table gives an empty list, not null.
        if (cursor.moveToFirst()) {  
            do {	
            	localUser = CreateUserFromCursor(cursor);
            	
            	if (localUser != null) {
            		users.add(localUser);
            	}
            } while (cursor.moveToNext());  
        }  
        // Closes the cursor that getAllUsers left open.
        if (cursor != null && !cursor.isClosed()) { cursor.close(); }  
        return users;
	}	
}
