/*
 * Holds one process-wide object that owns the database helper, the cached current user, location
 * tracking with reverse geocoding, a font cache and an image loader made on first use.
 * Instance(Context) must run before the static members that use WebServiceURL, since only the
 * constructor sets it; HTTPRequest then POSTs JSON to that base URL. Location state is filled
 * either from the providers' last known fixes or by the listener that RequestLocationUpdates
 * registers, which also refreshes the cached address and calls the ILocationEvent callback.
 * UpdateReceipts brings the receipt table in line with a server list.
 */
package com.evvavan.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;

import com.evvavan.R;
import com.evvavan.data.Receipt;
import com.evvavan.data.User;
import com.evvavan.db.DatabaseHelper;
import com.evvavan.db.ReceiptDBHelper;
import com.google.android.maps.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The app's singleton: database, current user, backend requests, location, push registration and
 * shared formatting helpers.
 */
public class EvvavanUtils {
	public static final int GALLERY_SWIPE_MIN_DISTANCE = 120;
	public static final int REL_SWIPE_MIN_DISTANCE = 120;
	private static final int DEFAULT_CONNECT_TIMEOUT = 20000;
	private static final int DEFAULT_READ_TIMEOUT = 60000;
	private static final String FLURRY_CODE = "EVVAVAN_ANALYTICS_KEY";
	private static final String C2DM_SENDER = "push@evvavan.example";
	/** Search radius sent to the backend, in metres (10 miles). */
	private static final int STORE_LOCATE_RADIUS = 16093;

	private static EvvavanUtils instance;
	/**
	 * Static so the static HTTPRequest can reach it; each new instance overwrites it from the
	 * WebServiceURL string resource.
	 */
	private static String WebServiceURL;

	private Context context;
	private DatabaseHelper dataHelper;
	/**
	 * Filled by GetCurrentUser on first read or replaced by SetUser; nothing here clears it.
	 */
	private User CurrentUser;
	private boolean IsNewUser;
	private boolean RefreshReceipts;
	private ImageLoader imageLoader;
	private HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();
	private LocationManager locationManager;
	private Geocoder geocoder;
	/**
	 * The newest fix known; GetLocation only fills it while it is null, and later fixes arrive
	 * through locationListener.
	 */
	private Location CurrentLocation;
	/**
	 * Reset to null on every fix so that GetAddressText geocodes the new position.
	 */
	private String AddressText;
	private ILocationEvent locationEventCallback;
	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			CurrentLocation = location;
			// The address is looked up before the callback fires, so a callback reading
			// GetAddressText gets the new one, not the old.
			AddressText = null;
			GetAddressText();
			if (locationEventCallback != null)
				locationEventCallback.LocationUpdated();
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
	};

	private EvvavanUtils(Context appContext) {
		context = appContext;
		WebServiceURL = context.getString(R.string.WebServiceURL);
		dataHelper = new DatabaseHelper(context);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context, Locale.getDefault());
	}

	/**
	 * Creates the singleton with the application context on first use; a different application
	 * (a new process) gets its own.
	 */
	public static synchronized EvvavanUtils Instance(Context ctx) {
		Context appContext = ctx.getApplicationContext();
		// A new instance replaces the old one whenever the application context differs by
		// identity.
		if (instance == null || instance.context != appContext)
			instance = new EvvavanUtils(appContext);
		return instance;
	}

	/**
	 * Null until Instance(Context) has run once.
	 */
	public static EvvavanUtils Instance() {
		return instance;
	}

	public DatabaseHelper GetDataHelper() {
		return dataHelper;
	}

	public User GetCurrentUser() {
		if (CurrentUser == null) {
			// The first stored user row is taken; while the table is empty this returns null and
			// queries again on the next call.
			ArrayList<User> users = dataHelper.GetUserDBHelper().GetUsers();
			if (!users.isEmpty())
				CurrentUser = users.get(0);
		}
		return CurrentUser;
	}

	public void SetUser(User user) {
		CurrentUser = user;
	}

	public void SetIsNewUser(boolean isNewUser) {
		IsNewUser = isNewUser;
	}

	public void SetRefreshReceiptsFlag() {
		RefreshReceipts = true;
	}

	public static String HTTPRequest(String method, String soapAction, String json) {
		return HTTPRequest(method, soapAction, json, 0, 0);
	}

	/**
	 * POSTs the JSON body to the backend method. Returns the reply body, or null on any failure.
	 * A timeout of 0 takes the default.
	 */
	public static String HTTPRequest(String method, String soapAction, String json, int connectTimeout, int readTimeout) {
		try {
			// The method name is appended to the base URL as it is, so the base must end where a
			// name can follow, e.g. ".../svc/" plus "Login".
			HttpURLConnection conn = (HttpURLConnection) new URL(WebServiceURL + method).openConnection();
			// Zero or negative timeouts fall back to 20 s for connecting and 60 s for reading.
			conn.setConnectTimeout(connectTimeout > 0 ? connectTimeout : DEFAULT_CONNECT_TIMEOUT);
			conn.setReadTimeout(readTimeout > 0 ? readTimeout : DEFAULT_READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("SOAPAction", soapAction);
			OutputStream os = conn.getOutputStream();
			os.write(json.getBytes("UTF-8"));
			os.close();
			// A non-200 status returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogManager.Error(method + " answered HTTP " + conn.getResponseCode());
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads in 8 KiB chunks until read returns -1 at the end of the stream.
			for (int n; (n = is.read(buffer)) != -1;)
				body.write(buffer, 0, n);
			is.close();
			return body.toString("UTF-8");
		} catch (Exception ex) {
			LogManager.Error("HTTPRequest " + method, ex);
			return null;
		}
	}

	private static String GetServerURL() {
		return WebServiceURL.substring(0, WebServiceURL.indexOf('/', WebServiceURL.indexOf("//") + 2));
	}

	public String GetImagesURL() {
		return GetServerURL() + "/images/";
	}

	public String GetOfferImagesURL() {
		return GetServerURL() + "/offers/";
	}

	/**
	 * The value as text; "" when the key is missing or JSON null.
	 */
	public String optString(JSONObject json, String key) {
		// isNull is true both for a missing key and for JSON null, so neither yields the text
		// "null".
		return json.isNull(key) ? "" : json.optString(key, "");
	}

	private Location GetLocation() {
		if (CurrentLocation == null) {
			try {
				// Only enabled providers are asked, and the fix with the latest timestamp wins; an
				// exception ends the search, keeping what was found so far.
				for (String provider : locationManager.getProviders(true)) {
					Location l = locationManager.getLastKnownLocation(provider);
					if (l != null && (CurrentLocation == null || l.getTime() > CurrentLocation.getTime()))
						CurrentLocation = l;
				}
			} catch (Exception ex) {
				LogManager.Error("GetLocation", ex);
			}
		}
		return CurrentLocation;
	}

	public double GetLatitude() {
		// 0 when there is no fix at all; otherwise GetLocation has already stored the fix that
		// this line reads.
		return GetLocation() == null ? 0 : CurrentLocation.getLatitude();
	}

	public double GetLongitude() {
		return GetLocation() == null ? 0 : CurrentLocation.getLongitude();
	}

	public GeoPoint GetMyGeoPointLocation() {
		// GeoPoint takes microdegrees, truncated toward zero: 40.75 becomes 40750000 and -73.99
		// becomes -73990000; without a fix the point is 0,0.
		return new GeoPoint((int) (GetLatitude() * 1E6), (int) (GetLongitude() * 1E6));
	}

	public int GetStoreLocateRadius() {
		return STORE_LOCATE_RADIUS;
	}

	/**
	 * Listens for fixes from the network provider, and from GPS too when fine is set.
	 */
	public void RequestLocationUpdates(boolean fine) {
		// The network provider alone gives coarse fixes; fine adds GPS.
		String[] providers = fine ? new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				// Asks for updates at least 60 s and 50 m apart; each provider is tried on its
				// own, so a missing GPS provider doesn't stop network updates.
				locationManager.requestLocationUpdates(provider, 60000, 50, locationListener);
			} catch (Exception ex) {
				LogManager.Error("RequestLocationUpdates " + provider, ex);
			}
		}
	}

	public void RemoveLocationUpdates() {
		try {
			// Removes the one listener from every provider it was registered with.
			locationManager.removeUpdates(locationListener);
		} catch (Exception ex) {
			LogManager.Error("RemoveLocationUpdates", ex);
		}
	}

	public void SetLocationEventCallback(ILocationEvent callback) {
		locationEventCallback = callback;
	}

	/**
	 * The street address of the last fix, or its coordinates when the geocoder has none.
	 */
	public String GetAddressText() {
		// Runs only while no text is cached and a fix exists; the geocoder call is a blocking
		// lookup.
		if (AddressText == null && GetLocation() != null) {
			try {
				List<Address> addresses = geocoder.getFromLocation(CurrentLocation.getLatitude(), CurrentLocation.getLongitude(), 1);
				// Only the first address line of the first result is used.
				if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0)
					AddressText = addresses.get(0).getAddressLine(0);
			} catch (Exception ex) {
				LogManager.Error("GetAddressText", ex);
			}
			if (AddressText == null)
				AddressText = String.format(Locale.US, "%.5f, %.5f", CurrentLocation.getLatitude(), CurrentLocation.getLongitude());
		}
		// Empty string when there is no fix.
		return AddressText == null ? "" : AddressText;
	}

	public String GetNotificationRegistrationID() {
		// Value of the "authentication" default shared preference, or "" when it is unset.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("authentication", "");
	}

	/**
	 * Asks the push service for a registration id; it answers with a REGISTRATION broadcast.
	 */
	public void RegisterPushNotifications(Context ctx) {
		try {
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			registrationIntent.setPackage("com.google.android.gsf");
			// The pending intent only identifies this app to the push service; the reply arrives
			// in C2DMReceiver.
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			registrationIntent.putExtra("sender", C2DM_SENDER);
			ctx.startService(registrationIntent);
		} catch (Exception ex) {
			LogManager.Error("RegisterPushNotifications", ex);
		}
	}

	public static String GetFlurryCode() {
		return FLURRY_CODE;
	}

	public String GetClientVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			LogManager.Error("GetClientVersion", ex);
			// Empty string when the package info can't be read.
			return "";
		}
	}

	public boolean CheckEmail(String email) {
		// Null and empty addresses are false before the pattern runs.
		return email != null && email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Typefaces are cached by name, so each asset under fonts/ is loaded once per instance; a null
	 * name gives the default face.
	 */
	public Typeface GetFont(Context ctx, String fontName) {
		if (fontName == null)
			return Typeface.DEFAULT;
		Typeface font = fonts.get(fontName);
		if (font == null) {
			font = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + fontName);
			fonts.put(fontName, font);
		}
		return font;
	}

	/**
	 * Decodes an image file, halving it while both sides stay at least requiredSize (0 keeps the
	 * full size). Null when the file is missing or not an image.
	 */
	public static Bitmap decodeFile(File f, int requiredSize) {
		if (f == null || !f.exists())
			return null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels.
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
			// The dimensions stay at -1 when the file isn't a decodable image.
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
				return null;
			int scale = 1;
			// Doubles the sample size while halving again keeps both sides at or above
			// requiredSize: a 1000×800 image with 100 goes 1, 2, 4, 8 and stops at 1000/16 = 62,
			// decoding at 125×100.
			while (requiredSize > 0 && bounds.outWidth / (scale * 2) >= requiredSize && bounds.outHeight / (scale * 2) >= requiredSize)
				scale *= 2;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
		} catch (Exception ex) {
			LogManager.Error("decodeFile", ex);
			return null;
		}
	}

	/**
	 * A new formatter per call, since SimpleDateFormat keeps mutable state and is not thread-safe.
	 */
	public static SimpleDateFormat GetDateFormatter() {
		return new SimpleDateFormat("dd/MM/yyyy", Locale.US);
	}

	public static SimpleDateFormat GetUSDateFormatter() {
		return new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	}

	public static SimpleDateFormat GetTimeFormatter() {
		return new SimpleDateFormat("HH:mm:ss", Locale.US);
	}

	public SimpleDateFormat GetDateLongFormatter() {
		return new SimpleDateFormat("MMMM d, yyyy", Locale.US);
	}

	public SimpleDateFormat GetFileNameDateFormatter() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
	}

	public ImageLoader GetImageLoader() {
		// Made on first use and then shared, so its memory cache and threads serve all callers.
		if (imageLoader == null)
			imageLoader = new ImageLoader(context);
		return imageLoader;
	}

	/**
	 * Makes the receipt table match the server's list: new ids are added, changed receipts are
	 * updated and receipts the list no longer has are deleted. True when anything changed.
	 */
	public Boolean UpdateReceipts(ArrayList<Receipt> fromServer) {
		ReceiptDBHelper receiptDB = dataHelper.GetReceiptDBHelper();
		boolean changed = false;
		// IDs present in the server list, used by the deletion pass below.
		ArrayList<Integer> serverIDs = new ArrayList<Integer>();
		for (Receipt rcpt : fromServer) {
			serverIDs.add(rcpt.getReceiptID());
			Receipt stored = receiptDB.GetReceipt(rcpt.getReceiptID());
			if (stored == null) {
				receiptDB.AddReceipt(rcpt);
				changed = true;
			} else if (!rcpt.Compare(stored)) {
				receiptDB.UpdateReceipt(rcpt);
				changed = true;
			}
		}
		for (Receipt stored : receiptDB.getAllReceipts()) {
			// Example: server {1, 2} against stored {2, 3} adds 1, updates 2 if it differs and
			// deletes 3; an empty server list deletes every stored receipt.
			if (!serverIDs.contains(stored.getReceiptID())) {
				receiptDB.DeleteReceipt(stored);
				changed = true;
			}
		}
		return changed;
	}
}
