/*
 * Turns one JSON object describing a store coupon into a flat record and tests whether two such
 * records match. The JSON constructor reads each key with the org.json opt methods or
 * SU.optString, and prefixes the logo and offer image names with base strings from EvvavanUtils.
 * Compare checks field by field, rounding doubles to a fixed number of decimals, and it also
 * compares the ScanCoupon and PrintCoupon flags read from JSON. SendCoupon is never filled from
 * JSON and is not compared, so it is changed only through its own accessors.
 */
package com.evvavan.data;

import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;

import java.util.Date;

import org.json.JSONObject;

public class Coupon {
    /**
     * Set from EvvavanUtils.Instance() in both constructors; it supplies optString and the image
     * base strings.
     */
    EvvavanUtils SU = null;
    private int ID;
    private String StoreName;
    private String StoreAddress;
    private String StoreBrandName;
    private String StoreLogoPath;
    private boolean OnLine;
    /**
     * Compared to two decimals in Compare, while Lat and Lon below are compared to six.
     */
    private double Distance;
    private double Lat;
    private double Lon;
    /**
     * Set from epoch milliseconds in the JSON constructor; Compare calls compareTo on both dates,
     * so neither may be null at that point.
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
    /**
     * Read from the JSON keys of the same name and checked by Compare.
     */
    private boolean ScanCoupon;
    private boolean PrintCoupon;
    /**
     * Neither constructor sets this, so it starts false until SetSendCoupon runs.
     */
    private boolean SendCoupon;

    /**
     * Fields keep their defaults (null strings and dates, zero numbers, false flags), so the
     * string and date fields must be set before Compare runs on this object.
     */
    public Coupon() {SU = EvvavanUtils.Instance();}

    /**
     * Exceptions are caught and logged through LogManager.Error, so a failure part way leaves the
     * later fields at their defaults rather than reaching the caller.
     */
    public Coupon(JSONObject jObj) {
        SU = EvvavanUtils.Instance();
        try {
            // Missing keys give defaults instead of throwing: 0 from optInt, false from
            // optBoolean, NaN from optDouble.
            ID = jObj.optInt("ID");
            StoreName = SU.optString(jObj, "StoreName");
            StoreAddress = SU.optString(jObj, "StoreAddress");
            StoreBrandName = SU.optString(jObj, "StoreBrandName");
            StoreLogoPath = SU.GetImagesURL() + SU.optString(jObj, "StoreLogoPath");
            OnLine = jObj.optBoolean("OnLine");
            Distance = jObj.optDouble("Distance");
            Lat = jObj.optDouble("Lat");
            Lon = jObj.optDouble("Lon");
            // A missing date key yields NaN, and the cast to long turns NaN into 0, giving the
            // epoch.
            StartDate = new Date((long)jObj.optDouble("StartDate"));
            EndDate = new Date((long)jObj.optDouble("EndDate"));
            StoreID = jObj.optInt("StoreID");
            // Stored exactly as SU.optString returns it, without the "null" to empty swap done for
            // Circular titles.
            Title = SU.optString(jObj, "Title");
            Description = SU.optString(jObj, "Description");
            Offer = SU.optString(jObj, "Offer");
            OfferTerms = SU.optString(jObj, "OfferTerms");
            // Prefixed with the offer images base, a different string from the logo base above.
            OfferImage = SU.GetOfferImagesURL() + SU.optString(jObj, "OfferImage");
            OfferValue = jObj.optDouble("OfferValue");
            OfferQuantity = jObj.optDouble("OfferQuantity");
            OfferUnit = SU.optString(jObj, "OfferUnit");
            ScanCoupon = jObj.optBoolean("ScanCoupon");
            PrintCoupon = jObj.optBoolean("PrintCoupon");
        }
        catch(Exception ex) { LogManager.Error(ex); }
    }

    /**
     * True only when every listed field matches, stopping at the first mismatch. Doubles are
     * scaled and rounded: offer values 2.499 and 2.501 both round to 250 and match, while 2.49 and
     * 2.51 give 249 and 251 and differ. NaN rounds to 0, so a missing double matches a value under
     * 0.005. SendCoupon is not compared. The argument and this object's string and date fields
     * must be non-null.
     */
    public boolean Compare(Coupon foundDBCoupon){
        return ID == foundDBCoupon.ID &&
               StoreName.equals(foundDBCoupon.StoreName) &&
               StoreAddress.equals(foundDBCoupon.StoreAddress) &&
               StoreBrandName.equals(foundDBCoupon.StoreBrandName) &&
               StoreLogoPath.equals(foundDBCoupon.StoreLogoPath) &&
               OnLine == foundDBCoupon.OnLine &&
               Math.round(Distance*100) == Math.round(foundDBCoupon.Distance*100) &&
               Math.round(Lat*1000000) == Math.round(foundDBCoupon.Lat*1000000) &&
               Math.round(Lon*1000000) == Math.round(foundDBCoupon.Lon*1000000) &&
               StartDate.compareTo(foundDBCoupon.StartDate) == 0 &&
               EndDate.compareTo(foundDBCoupon.EndDate) == 0 &&
               StoreID == foundDBCoupon.StoreID &&
               Title.equals(foundDBCoupon.Title) &&
               Description.equals(foundDBCoupon.Description) &&
               Offer.equals(foundDBCoupon.Offer) &&
               OfferTerms.equals(foundDBCoupon.OfferTerms) &&
               OfferImage.equals(foundDBCoupon.OfferImage) &&
               Math.round(OfferValue*100) == Math.round(foundDBCoupon.OfferValue*100) &&
               Math.round(OfferQuantity*100) == Math.round(foundDBCoupon.OfferQuantity*100) &&
               OfferUnit.equals(foundDBCoupon.OfferUnit) &&
               ScanCoupon == foundDBCoupon.ScanCoupon &&
               PrintCoupon == foundDBCoupon.PrintCoupon
                ;
    }

    // simple getter methods //
    public int GetID() { return ID; }
    public String GetStoreName() { return StoreName; }
    public String GetStoreAddress() { return StoreAddress; }
    public String GetStoreBrandName() { return StoreBrandName; }
    /**
     * Returns the full prefixed path, not the raw JSON value.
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
    public boolean GetScanCoupon() { return ScanCoupon; }
    public boolean GetPrintCoupon() { return PrintCoupon; }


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
    /**
     * Reports only what SetSendCoupon stored; no other code here reads or writes it.
     */
    public boolean IsSendCoupon() { return SendCoupon; }
    public void SetSendCoupon(boolean sendCoupon) { SendCoupon = sendCoupon; }
    public void SetScanCoupon(boolean scanCoupon) { ScanCoupon = scanCoupon; }
    public void SetPrintCoupon(boolean printCoupon) { PrintCoupon = printCoupon; }
}
