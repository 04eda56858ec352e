/*
 * Holds one receipt: its dates, total price, store details, a status code, a sample flag,
 * coordinates, and the list of purchased items. The JSON constructor fills the fields from a
 * server object and builds each item through PurchaseItem, passing it this receipt's ID. The GUID,
 * part counts and upload progress are set only through setters. Compare checks whether another
 * receipt holds the same data, field by field and then item by item, matching items by item ID
 * rather than by position.
 */
package com.evvavan.data;

import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {

	// Receipt Status Number
	public static final int STATUS_NEW 			= 1;
	public static final int STATUS_PROCESSING 	= 2;
	public static final int STATUS_COMPLETED 	= 3;
	public static final int STATUS_DELETED 		= 4;
	public static final int STATUS_PENDING 		= 5;
	public static final int STATUS_ERROR 		= 6;
	public static final int STATUS_REPARSE 		= 7;
	public static final int STATUS_UPLOAD 		= 8;
	
	
	/**
	 * Set only by the JSON constructor, so it stays null on receipts made with the no-argument
	 * constructor.
	 */
	EvvavanUtils SU = null;
	private int ReceiptID;
	private Date ReceiptDate;
	private Date ReceiptInsertDate;
	private double ReceiptPrice;
	private String StoreName;
	private String StoreImageLink;
	private String StoreAddress;
	private int StoreID;
	/**
	 * The JSON constructor fills this from the same "ReceiptID" key as ReceiptID, so the two match
	 * after parsing unless a setter changes one of them.
	 */
	private int StoreReceiptID;
	private int ReceiptStatus;
	private String ReceiptStatusHeader;
	private String ReceiptStatusDescription;
	private boolean ISSample;
	private double Lat;
	private double Lon;
	private int UploadProgress;

	/**
	 * Neither constructor sets these three fields, so they stay null or 0 until their setters run.
	 */
	private UUID Receiptguid;
	private int TotalParts;
	private int PartNumber;
	
	private ArrayList<PurchaseItem> ReceiptItemsList;
	
	
	/**
	 * The item list starts empty, and StoreName and StoreImageLink stay null; Compare calls equals
	 * on both, so they must be set before a receipt made this way is compared.
	 */
	public Receipt(){
		ReceiptItemsList = new ArrayList<PurchaseItem>();
		
		// The Receipt requires at least one receipt Date 
		// this Date will throw error so initialize to current date.
		ReceiptDate = new Date();
		ReceiptInsertDate = new Date();
	}
	
	public Receipt(JSONObject json){
		SU = EvvavanUtils.Instance();
		
		ReceiptItemsList = new ArrayList<PurchaseItem>();
		try {
			// optInt gives 0 when the key is missing or not numeric.
			this.ReceiptID = json.optInt("ReceiptID");
			// Dates arrive as millisecond numbers read through a double. A missing key gives NaN,
			// which the cast to long turns into 0, so the date becomes the epoch.
			this.ReceiptDate = new Date((long) json.optDouble("ReceiptDate"));
			this.ReceiptInsertDate = new Date((long) json.optDouble("ReceiptInsertDate"));
			this.ReceiptPrice = json.optDouble("ReceiptPrice");
			// The image base URL is prefixed to the logo path, so StoreImageLink is always the
			// base URL followed by whatever optString returns for the path.
			this.StoreImageLink = SU.GetImagesURL() + SU.optString(json, "StoreLogoPath");
			this.StoreName = SU.optString(json, "StoreName");
			this.StoreReceiptID = json.optInt("ReceiptID");
			this.ReceiptStatus = json.optInt("ReceiptStatus");
			this.ReceiptStatusHeader = SU.optString(json, "ReceiptStatusHeader");
			this.ReceiptStatusDescription = SU.optString(json, "ReceiptStatusDescription");
			this.ISSample = json.optBoolean("IsSample", false);
			// Missing coordinates default to 0, not NaN.
			this.Lat = json.optDouble("lat", 0);
			this.Lon = json.optDouble("lon", 0);
			// isNull is true both for a missing key and for JSON null; in either case StoreAddress
			// stays null and StoreID stays 0.
			if (!json.isNull("StoreAddress"))
				this.StoreAddress = json.getString("StoreAddress");
			if (!json.isNull("StoreID"))
				this.StoreID = json.optInt("StoreID");
			
			// ReceiptID must already be parsed above this block, because each item is built with
			// it.
			if (json.has("Items")) {
				JSONArray shopping_lists = json.getJSONArray("Items");
				JSONObject jObj = null;
				PurchaseItem purchaseItem = null;
				if (shopping_lists != null) {
					for (int i = 0; i < shopping_lists.length(); i++) {
						jObj = shopping_lists.getJSONObject(i);
						purchaseItem = new PurchaseItem(jObj, this.ReceiptID);
						ReceiptItemsList.add(purchaseItem);
					}
				}
			}
		} catch (JSONException ex) {
			// Parsing stops at the first failing field, and every later field keeps its default;
			// the error is only logged, so the caller still gets a partly filled receipt.
			LogManager.Error(ex);
		} catch (Exception ex) {
			LogManager.Error(ex);
		}
	}
	
	
	public int getReceiptID() {
		return ReceiptID;
	}
	
	public Date getReceiptDate() {
		return ReceiptDate;
	}
	
	public Date getReceiptInsertDate() {
		return ReceiptInsertDate;
	}
	
	public double getReceiptPrice() {
		return ReceiptPrice;
	}
	
	public String getStoreName() {
		return StoreName;
	}

	public int getStoreReceiptID() {
		return StoreReceiptID;
	}
	
	
	public String getStoreImageLink() {
		return StoreImageLink;
	}

	public  String getStoreAddress() {
		return StoreAddress;
	}
	
	public int getStoreID() {
		return StoreID;
	}
	
	public String getReceiptStatusHeader() {
		return ReceiptStatusHeader;
	}

	public String getReceiptStatusDescription() {
		return ReceiptStatusDescription;
	}

	public int getReceiptStatus() {
		return ReceiptStatus;
	}

	public boolean getISSample() {
		return ISSample;
	}

	public double getLat() {
		return Lat;
	}

	public double getLon() {
		return Lon;
	}
	
	public UUID getReceiptGUID() {
		return Receiptguid;
	}
	
	public int getTotalParts() {
		return TotalParts;
	}
	
	public int getPartNumber() {
		return PartNumber;
	}
	
	public int getUploadProgress() {
		return UploadProgress;
	}

	/**
	 * Returns the list itself, so callers that change it change this receipt.
	 */
	public ArrayList<PurchaseItem> getReceiptItemsList() {
		return ReceiptItemsList;
	}
	
	
	
	public void setReceiptID(int receiptID) {
		this.ReceiptID = receiptID;
	}
	
	public void setReceiptDate(Date receiptDate) {
		this.ReceiptDate = receiptDate;
	}
	
	public void setReceiptInsertDate(Date receiptInsertDate) {
		this.ReceiptInsertDate = receiptInsertDate;
	}
	
	public void setReceiptPrice(double receiptPrice) {
		this.ReceiptPrice = receiptPrice;
	}
	
	public void setStoreName(String storeName) {
		this.StoreName = storeName;
	}

	public void setStoreReceiptID(int storeReceiptID) {
		this.StoreReceiptID = storeReceiptID;
	}
	
	public void setStoreImageLink(String storeImageLink) {
		this.StoreImageLink = storeImageLink;
	}
	
	public void setStoreAddress(String storeAddress) {
		this.StoreAddress = storeAddress;
	}
	
	public void setStoreID(int storeID) {
		this.StoreID = storeID;
	}
	
	public void setReceiptStatus(int receiptStatus) {
		this.ReceiptStatus = receiptStatus;
	}
	
	public void setReceiptStatusHeader(String receiptStatusHeader) {
		this.ReceiptStatusHeader = receiptStatusHeader;
	}
	
	public void setReceiptStatusDescription(String receiptStatusDescription) {
		this.ReceiptStatusDescription = receiptStatusDescription;
	}
	
	public void setISSample(boolean IsSample) {
		this.ISSample = IsSample;
	}
	
	public void setLat(double Lat) {
		this.Lat = Lat;
	}
	
	public void setLon(double Lon) {
		this.Lon = Lon;
	}
	
	public void setReceiptGUID(UUID Receiptguid) {
		this.Receiptguid = Receiptguid;
	}
	
	public void setTotalParts(int TotalParts) {
		this.TotalParts = TotalParts;
	}
	
	public void setPartNumber(int PartNumber) {
		this.PartNumber = PartNumber;
	}

	public void setUploadProgress(int UploadProgress) {
		this.UploadProgress = UploadProgress;
	}
	
	
	
	/**
	 * Stores the given list as is; Compare calls size on it, so it must not be null.
	 */
	public void setReceiptItemsList(ArrayList<PurchaseItem> receiptItemsList) {
		this.ReceiptItemsList = receiptItemsList;
	}
	
	
	

	/**
	 * Ignores the insert date, StoreReceiptID, status header and description, GUID, part counts
	 * and upload progress. Prices are compared in whole cents: 12.344 and 12.341 both give
	 * Math.round(1234.4 or 1234.1) = 1234 and count as equal. Dates are compared to the
	 * millisecond, and coordinates must match exactly.
	 */
	public boolean Compare(Receipt foundDBReceipt) {
		
		// Once this turns false, every later && short-circuits, so no further field is read.
		Boolean IsEqual = true;
		
		IsEqual = IsEqual && this.ReceiptID == foundDBReceipt.ReceiptID;
		IsEqual = IsEqual && this.ReceiptDate.compareTo(foundDBReceipt.ReceiptDate) == 0;
		IsEqual = IsEqual && Math.round(this.ReceiptPrice * 100) == Math.round(foundDBReceipt.ReceiptPrice * 100);
		IsEqual = IsEqual && this.StoreName.equals(foundDBReceipt.StoreName);
		IsEqual = IsEqual && this.StoreImageLink.equals(foundDBReceipt.StoreImageLink);
		// StoreAddress stays null when the JSON had none
		IsEqual = IsEqual && (this.StoreAddress == null
				? foundDBReceipt.StoreAddress == null
				: this.StoreAddress.equals(foundDBReceipt.StoreAddress));
		IsEqual = IsEqual && this.StoreID == foundDBReceipt.StoreID;
		IsEqual = IsEqual && this.ReceiptStatus == foundDBReceipt.ReceiptStatus;
		IsEqual = IsEqual && this.ISSample == foundDBReceipt.ISSample;
		IsEqual = IsEqual && this.Lat == foundDBReceipt.Lat;
		IsEqual = IsEqual && this.Lon == foundDBReceipt.Lon;
		// A size check is needed because the loop below only looks for this receipt's items in the
		// other list. Equal sizes plus a match for each item still allow duplicate item IDs to
		// match the same found item more than once.
		IsEqual = IsEqual && this.ReceiptItemsList.size() == foundDBReceipt.ReceiptItemsList.size();
		
		ArrayList<PurchaseItem> foundPurchaseItems = foundDBReceipt.getReceiptItemsList();
		PurchaseItem currentPI;
		PurchaseItem foundPI;
		
		
		for (int i = 0; IsEqual && i < getReceiptItemsList().size(); i++) {
			currentPI = getReceiptItemsList().get(i);
			foundPI = null;
			
			// Stops at the first found item with the same ID.
			for (int j = 0; foundPI == null && j < foundPurchaseItems.size(); j ++) {
				if (foundPurchaseItems.get(j).getItemID() == currentPI.getItemID()) {
					foundPI = foundPurchaseItems.get(j);
				}
			}
			
			// If no item with that ID exists, the receipts are unequal and the outer loop ends.
			IsEqual = IsEqual && foundPI != null && currentPI.Compare(foundPI);
		}
		
		return IsEqual;
	}
	
	
}
