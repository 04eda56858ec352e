/*
 * Holds a store's name, address, image link and coordinates. It can cross Android component
 * boundaries as a Parcelable and can also be written through Java serialization. The write and
 * read methods handle the five fields in the same fixed order.
 */
package com.evvavan.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvavan.util.LogManager;

import java.io.Serializable;

public class Store implements Parcelable, Serializable {

	/**
	 * A fixed value keeps earlier serialized Store data readable after compatible class changes.
	 */
	private static final long serialVersionUID = -5634671368888489521L;
	private String StoreName;
	private String StoreAddress;
	private String StoreImageLink;
	private double Lat;
	private double Lon;

	public Store() {
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match the Parcel constructor: name, address, image link, latitude,
	 * longitude.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		LogManager.Info("writeToParcel..." + flags);
		dest.writeString(StoreName);
		dest.writeString(StoreAddress);
		dest.writeString(StoreImageLink);
		dest.writeDouble(Lat);
		dest.writeDouble(Lon);
	}

	// This is used to regenerate your object. All Parcelables must have a CREATOR that implements these two methods
	public static final Parcelable.Creator<Store> CREATOR = new Parcelable.Creator<Store>() {
		public Store createFromParcel(Parcel in) {
			return new Store(in);
		}

		public Store[] newArray(int size) {
			return new Store[size];
		}
	};

	/**
	 * Reads the fields back in exactly the order writeToParcel wrote them; swapping two reads
	 * would mix up their values.
	 */
	public Store(Parcel source) {
		LogManager.Info("Store(Parcel source): time to put back parcel data");
		StoreName = source.readString();
		StoreAddress = source.readString();
		StoreImageLink = source.readString();
		Lat = source.readDouble();
		Lon = source.readDouble();
	}

	public String getStoreName() {
		return StoreName;
	}

	public String getStoreAddress() {
		return StoreAddress;
	}

	public String getStoreImageLink() {
		return StoreImageLink;
	}

	public double getLat() {
		return Lat;
	}

	public double getLon() {
		return Lon;
	}

	public void setStoreName(String StoreName) {
		this.StoreName = StoreName;
	}

	public void setStoreAddress(String StoreAddress) {
		this.StoreAddress = StoreAddress;
	}

	public void setStoreImageLink(String StoreImageLink) {
		this.StoreImageLink = StoreImageLink;
	}

	public void setLat(double Lat) {
		this.Lat = Lat;
	}

	public void setLon(double Lon) {
		this.Lon = Lon;
	}

}
