/*
 * Holds one receipt line read from a JSON object, tagged with the receipt ID passed in by the
 * caller, and compares two such lines. Price comes from the OriginalPrice key and the image path
 * is the EvvavanUtils image base plus ImageLargePath. Compare matches quantity exactly but price
 * only to whole hundredths.
 */
package com.evvavan.data;

import com.evvavan.util.EvvavanUtils;

import org.json.JSONObject;

// This class represents a purchased item from a receipt json
public class PurchaseItem {
    EvvavanUtils SU = null;
    private int ItemID;
    private String ItemName;
    private double ItemQuantity;
    private double ItemPrice;
    private String ItemDescription;
    private String ItemBarCode;
    private String ItemImageLink;
    /**
     * Comes from the constructor argument, not from the JSON, and Compare requires it to match.
     */
    private int ReceiptID;

    public PurchaseItem() { }

    /**
     * A null jO leaves all fields at their defaults and SU null.
     */
    public PurchaseItem(JSONObject jO, int receiptID) {
        if (jO != null) {
            SU = EvvavanUtils.Instance();
            ItemID = jO.optInt("ID");
            ItemName = SU.optString(jO, "Name");
            ItemQuantity = jO.optDouble("Quantity");
            // The item price is taken from the JSON key OriginalPrice.
            ItemPrice = jO.optDouble("OriginalPrice");
            ItemDescription = "";
            ItemBarCode = "";
            ItemImageLink = SU.GetImagesURL() + SU.optString(jO, "ImageLargePath");
            ReceiptID = receiptID;
        }
    }

    // getters
    public int getItemID()          { return ItemID; }
    public int getReceiptID()       { return ReceiptID; }
    public String getItemName()     { return ItemName; }
    public double getItemQuantity() { return ItemQuantity; }
    public double getItemPrice()    { return ItemPrice; }
    public String getItemDescription() { return ItemDescription; }
    public String getItemBarCode()  { return ItemBarCode; }
    public String getItemImageLink(){ return ItemImageLink; }

    //setters
    public void setItemID(int v) { ItemID = v; }
    public void setReceiptID(int v) { ReceiptID = v; }
    public void setItemName(String v) { ItemName = v; }
    public void setItemQuantity(double v) { ItemQuantity = v; }
    public void setItemPrice(double v) { ItemPrice = v; }
    public void setItemDescription(String v) { ItemDescription = v; }
    public void setItemBarCode(String v) { ItemBarCode = v; }
    public void setItemImageLink(String v) { ItemImageLink = v; }

    /**
     * Quantities must be exactly equal, while prices are scaled by 100 and floored. For example,
     * 1.991 and 1.999 both floor to 199 and match, while 1.999 and 2.00 give 199 and 200 and
     * differ. The argument and this object's name, description, bar code and image link must be
     * non-null.
     */
    public boolean Compare(PurchaseItem foundPI){
        return (ItemID == foundPI.ItemID) &&
                (ReceiptID == foundPI.ReceiptID) &&
                (ItemName.equals(foundPI.ItemName)) &&
                (ItemQuantity == foundPI.ItemQuantity) &&
                (Math.floor(ItemPrice*100) == Math.floor(foundPI.ItemPrice*100)) &&
                (ItemDescription.equals(foundPI.ItemDescription)) &&
                (ItemBarCode.equals(foundPI.ItemBarCode)) &&
                (ItemImageLink.equals(foundPI.ItemImageLink)) ;
    }
}
