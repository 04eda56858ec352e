/*
 * Describes the price of a shopping-list basket at one store. It is built either from a server
 * JSON object or restored from an Android Parcel. The JSON constructor copies the store fields
 * into a new Store. It then works out Distance from the user's position, supplied by the utils
 * instance, to the store's coordinates. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order, because a Parcel is read back strictly in sequence.
 */
package com.evvavan.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;

import java.util.Date;

import org.json.JSONObject;

public class ShoppingListPrice implements Parcelable {

	private int StoreID;
	private Date LastUpdatedDate;
	private double BasketPrice;
	private int NumberOfItemsFound;
	private Store BasketStore;
	/**
	 * Metres, as returned by Location.distanceTo.
	 */
	private float Distance;
	private boolean IsOnline;
	private boolean IsSample;
	private int UserListItemsCount;
	/**
	 * Set only by the JSON constructor and never written to a Parcel.
	 */
	EvvavanUtils SU = null;

	/**
	 * Leaves LastUpdatedDate null, and writeToParcel calls getTime on it, so that date must be set
	 * before the object is parcelled.
	 */
	public ShoppingListPrice() {
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match the read order of the Parcel constructor below; adding or
	 * reordering a field means changing both.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		LogManager.Info("writeToParcel..." + flags);
		dest.writeInt(StoreID);
		dest.writeLong(LastUpdatedDate.getTime());
		dest.writeDouble(BasketPrice);
		dest.writeInt(NumberOfItemsFound);
		// writeValue records the Store's type and class name so readValue can rebuild it through
		// Store.CREATOR; it needs the class loader passed on the read side.
		dest.writeValue(BasketStore);
		dest.writeFloat(Distance);
		// Booleans travel as the strings "true" and "false" and are turned back with
		// Boolean.parseBoolean.
		dest.writeString(Boolean.toString(IsOnline));
		dest.writeString(Boolean.toString(IsSample));
		dest.writeInt(UserListItemsCount);
	}

	// This is used to regenerate your object. All Parcelables must have a CREATOR that implements these two methods
	public static final Parcelable.Creator<ShoppingListPrice> CREATOR = new Parcelable.Creator<ShoppingListPrice>() {
		public ShoppingListPrice createFromParcel(Parcel in) {
			return new ShoppingListPrice(in);
		}

		public ShoppingListPrice[] newArray(int size) {
			return new ShoppingListPrice[size];
		}
	};

	public ShoppingListPrice(Parcel source) {
		LogManager.Info("ShoppingListPrice(Parcel source): time to put back parcel data");
		StoreID = source.readInt();
		LastUpdatedDate = new Date(source.readLong());
		BasketPrice = source.readDouble();
		NumberOfItemsFound = source.readInt();
		BasketStore = (Store) source.readValue(Store.class.getClassLoader());
		Distance = source.readFloat();
		IsOnline = Boolean.parseBoolean(source.readString());
		IsSample = Boolean.parseBoolean(source.readString());
		UserListItemsCount = source.readInt();
	}
	
	
	public ShoppingListPrice(JSONObject json) {
		SU = EvvavanUtils.Instance();
		this.StoreID = json.optInt("StoreID");
		// A missing or JSON-null date falls back to the current time instead of the epoch.
		if (json.isNull("LastUpdatedDate")){
			this.LastUpdatedDate = new Date();
		} else {
			this.LastUpdatedDate = new Date((long) json.optDouble("LastUpdatedDate"));
		}
		this.BasketPrice = json.optDouble("BasketPrice");
		// The JSON key "ItemsCount" fills NumberOfItemsFound.
		this.NumberOfItemsFound = json.optInt("ItemsCount");
		this.BasketStore = new Store();
		this.BasketStore.setStoreImageLink(SU.GetImagesURL()
				+ SU.optString(json, "StoreLogoPath"));
		this.BasketStore.setLat(json.optDouble("Lat"));
		this.BasketStore.setLon(json.optDouble("Lon"));
		this.BasketStore.setStoreName(SU.optString(json, "StoreName"));
		this.BasketStore.setStoreAddress(SU.optString(json, "StoreAddress"));

		// The provider names are only labels, since both points get their coordinates set by hand.
		Location locationA = new Location("User Location");
		locationA.setLatitude(SU.GetLatitude());
		locationA.setLongitude(SU.GetLongitude());

		Location locationB = new Location("Store Location");
		locationB.setLatitude(this.BasketStore.getLat());
		locationB.setLongitude(this.BasketStore.getLon());

		// Straight-line distance in metres; with the user at (0,0) and the store at (0,0) it is 0.
		this.Distance = locationA.distanceTo(locationB);

		// optBoolean gives false when the key is missing or not a boolean.
		this.IsOnline =json.optBoolean("OnLine");
		this.IsSample =json.optBoolean("IsSample");
		this.UserListItemsCount = json.optInt("UserListItemsCount");
	}

	public int getStoreID() {
		return StoreID;
	}
	
	public Date getLastUpdatedDate() {
		return LastUpdatedDate;
	}
	
	public double getBasketPrice() {
		return BasketPrice;
	}
	
	public int getNumberOfItemsFound() {
		return NumberOfItemsFound;
	}
	
	public Store getBasketStore() {
		return BasketStore;
	}
	
	public float getDistance() {
		return Distance;
	}
	
	public boolean getIsOnline() {
		return IsOnline;
	}
	
	public boolean getIsSample() {
		return IsSample;
	}
	
	public int getUserListItemsCount() {
		return UserListItemsCount;
	}
	
	
	
	
	
	public void setStoreID(int storeID) {
		this.StoreID = storeID;
	}
	
	public void setLastUpdatedDate(Date lastUpdatedDate) {
		this.LastUpdatedDate = lastUpdatedDate;
	}
	
	public void setBasketPrice(double basketPrice) {
		this.BasketPrice = basketPrice;
	}
	
	public void setNumberOfItemsFound(int numberOfItemsFound) {
		this.NumberOfItemsFound = numberOfItemsFound;
	}

	public void setBasketStore(Store basketStore) {
		this.BasketStore = basketStore;
	}
	
	public void setDistance(float Distance) {
		this.Distance = Distance;
	}
	
	public void setIsOnline(boolean IsOnline) {
		this.IsOnline = IsOnline;
	}
	
	public void setIsSample(boolean IsSample) {
		this.IsSample = IsSample;
	}
	
	public void setUserListItemsCount(int UserListItemsCount) {
		this.UserListItemsCount = UserListItemsCount;
	}
	

}
