/*
 * Turns one JSON object describing a store offer into a flat record and tests whether two such
 * records match. The JSON constructor reads each key with the org.json opt methods or
 * SU.optString. It adds a base string from EvvavanUtils in front of the logo and offer image
 * names, so the stored paths are not the raw JSON values. Compare then checks the fields one by
 * one, rounding doubles to a fixed number of decimals. SendCircular is never filled from JSON and
 * is not part of Compare; only its own accessors touch it.
 */
package com.evvavan.data;

import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;

import java.util.Date;

import org.json.JSONObject;

public class Circular {
    /**
     * Taken from EvvavanUtils.Instance() in both constructors; it supplies the string reader and
     * the two base strings used while parsing.
     */
    EvvavanUtils SU = null;
    private int ID;
    private String StoreName;
    private String StoreAddress;
    private String StoreBrandName;
    private String StoreLogoPath;
    private boolean OnLine;
    /**
     * Compare treats two distances as equal when they agree to two decimals.
     */
    private double Distance;
    /**
     * Lat and Lon are compared to six decimals in Compare.
     */
    private double Lat;
    private double Lon;
    /**
     * Built from epoch milliseconds in the JSON constructor; Compare calls compareTo on both
     * dates, so they must be set before it runs.
     */
    private Date StartDate;
    private Date EndDate;
    private int StoreID;
    private String Title;
    private String Description;
    private String Offer;
    private String OfferTerms;
    private String OfferImage;
    private double OfferValue;
    private double OfferQuantity;
    private String OfferUnit;
    private double OriginalPrice;
    /**
     * Held only for callers: neither constructor sets it, so it starts false.
     */
    private boolean SendCircular;

    /**
     * Leaves strings and dates null, numbers 0 and booleans false, so setters must fill the string
     * and date fields before Compare is called on such an object.
     */
    public Circular() { SU = EvvavanUtils.Instance(); }

    /**
     * Any exception thrown while reading is caught and passed to LogManager.Error, and every field
     * after the failing step keeps its default.
     */
    public Circular(JSONObject jObj) {
        SU = EvvavanUtils.Instance();
        try {
            // The opt methods return a default for a missing key instead of throwing: optInt gives
            // 0, optBoolean false and optDouble NaN.
            ID = jObj.optInt("ID");
            StoreName = SU.optString(jObj, "StoreName");
            StoreAddress = SU.optString(jObj, "StoreAddress");
            StoreBrandName = SU.optString(jObj, "StoreBrandName");
            // Stored as the images base string followed by the JSON value, and Compare matches on
            // this combined string.
            StoreLogoPath = SU.GetImagesURL() + SU.optString(jObj, "StoreLogoPath");
            OnLine = jObj.optBoolean("OnLine");
            Distance = jObj.optDouble("Distance");
            Lat = jObj.optDouble("Lat");
            Lon = jObj.optDouble("Lon");
            // The value is read as a double and cast to long milliseconds; a missing key gives
            // NaN, which the cast turns into 0, the epoch.
            StartDate = new Date((long)jObj.optDouble("StartDate"));
            EndDate = new Date((long)jObj.optDouble("EndDate"));
            StoreID = jObj.optInt("StoreID");
            // A Title that reads back as the literal text "null" is stored as an empty string, so
            // Compare sees "" rather than "null".
            Title = SU.optString(jObj, "Title").equals("null") ? "" : SU.optString(jObj, "Title");
            Description = SU.optString(jObj, "Description");
            Offer = SU.optString(jObj, "Offer");
            OfferTerms = SU.optString(jObj, "OfferTerms");
            // Uses the offer images base from GetOfferImagesURL, not the one used for the logo.
            OfferImage = SU.GetOfferImagesURL() + SU.optString(jObj, "OfferImage");
            OfferValue = jObj.optDouble("OfferValue");
            OfferQuantity = jObj.optDouble("OfferQuantity");
            OfferUnit = SU.optString(jObj, "OfferUnit");
            OriginalPrice = jObj.optDouble("OriginalPrice");
        }
        catch(Exception ex) { LogManager.Error(ex); }
    }

    /**
     * True only when every listed field matches. Strings use equals, and doubles are scaled and
     * passed through Math.round. The && chain stops at the first mismatch. For example, distances
     * 1.234 and 1.2349 both give 123 and match, while 1.234 and 1.236 give 123 and 124 and do not.
     * Math.round turns NaN into 0, so a missing double matches any value under 0.005. SendCircular
     * is left out. The argument and this object's string and date fields must be non-null.
     */
    public boolean Compare(Circular foundDBCircular){
        return ID == foundDBCircular.ID &&
               StoreName.equals(foundDBCircular.StoreName) &&
               StoreAddress.equals(foundDBCircular.StoreAddress) &&
               StoreBrandName.equals(foundDBCircular.StoreBrandName) &&
               StoreLogoPath.equals(foundDBCircular.StoreLogoPath) &&
               OnLine == foundDBCircular.OnLine &&
               Math.round(Distance*100) == Math.round(foundDBCircular.Distance*100) &&
               Math.round(Lat*1000000) == Math.round(foundDBCircular.Lat*1000000) &&
               Math.round(Lon*1000000) == Math.round(foundDBCircular.Lon*1000000) &&
               StartDate.compareTo(foundDBCircular.StartDate) == 0 &&
               EndDate.compareTo(foundDBCircular.EndDate) == 0 &&
               StoreID == foundDBCircular.StoreID &&
               Title.equals(foundDBCircular.Title) &&
               Description.equals(foundDBCircular.Description) &&
               Offer.equals(foundDBCircular.Offer) &&
               OfferTerms.equals(foundDBCircular.OfferTerms) &&
               OfferImage.equals(foundDBCircular.OfferImage) &&
               Math.round(OfferValue*100) == Math.round(foundDBCircular.OfferValue*100) &&
               Math.round(OfferQuantity*100) == Math.round(foundDBCircular.OfferQuantity*100) &&
               OfferUnit.equals(foundDBCircular.OfferUnit) &&
               Math.round(OriginalPrice*100) == Math.round(foundDBCircular.OriginalPrice*100)
                ;
    }

    // simple getter methods //
    public int GetID() { return ID; }
    public String GetStoreName() { return StoreName; }
    public String GetStoreAddress() { return StoreAddress; }
    public String GetStoreBrandName() { return StoreBrandName; }
    /**
     * Returns the prefixed path built in the JSON constructor.
     */
    public String GetStoreLogoPath() { return StoreLogoPath; }
    public boolean GetOnLine() { return OnLine; }
    public double GetDistance() { return Distance; }
    public double GetLat() { return Lat; }
    public double GetLon() { return Lon; }
    public Date GetStartDate() { return StartDate; }
    public Date GetEndDate() { return EndDate; }
    public int GetStoreID() { return StoreID; }
    public String GetTitle() { return Title; }
    public String GetDescription() { return Description; }
    public String GetOffer() { return Offer; }
    public String GetOfferTerms() { return OfferTerms; }
    public String GetOfferImage() { return OfferImage; }
    public double GetOfferValue() { return OfferValue; }
    public double GetOfferQuantity() { return OfferQuantity; }
    public String GetOfferUnit() { return OfferUnit; }
    public double GetOriginalPrice() { return OriginalPrice; }

    // simple setter methods //
    public void SetID(int id) { ID = id; }
    public void SetStoreName(String storeName) { StoreName = storeName; }
    public void SetStoreAddress(String storeAddress) { StoreAddress = storeAddress; }
    public void SetStoreBrandName(String storeBrandName) { StoreBrandName = storeBrandName; }
    public void SetStoreLogoPath(String storeLogoPath) { StoreLogoPath = storeLogoPath; }
    public void SetOnLine(boolean onLine) { OnLine = onLine; }
    public void SetDistance(double distance) { Distance = distance; }
    public void SetLat(double lat) { Lat = lat; }
    public void SetLon(double lon) { Lon = lon; }
    public void SetStartDate(Date startDate) { StartDate = startDate; }
    public void SetEndDate(Date endDate) { EndDate = endDate; }
    public void SetStoreID(int storeID) { StoreID = storeID; }
    public void SetTitle(String title) { Title = title; }
    public void SetDescription(String description) { Description = description; }
    public void SetOffer(String offer) { Offer = offer; }
    public void SetOfferTerms(String offerTerms) { OfferTerms = offerTerms; }
    public void SetOfferImage(String offerImage) { OfferImage = offerImage; }
    public void SetOfferValue(double offerValue) { OfferValue = offerValue; }
    public void SetOfferQuantity(double offerQuantity) { OfferQuantity = offerQuantity; }
    public void SetOfferUnit(String offerUnit) { OfferUnit = offerUnit; }
    public void SetOriginalPrice(double originalPrice) { OriginalPrice = originalPrice; }

    /**
     * Reports only what SetSendCircular last stored; parsing and Compare ignore it.
     */
    public boolean IsSendCircular() { return this.SendCircular; }
    public void SetSendCircular(boolean sC) { SendCircular = sC; }
}
