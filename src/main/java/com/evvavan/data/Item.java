/*
 * Holds one item read from a JSON object: its ID, name and quantity, plus an image path built from
 * EvvavanUtils' image base and the ImageLargePath value.
 */
package com.evvavan.data;

import com.evvavan.util.EvvavanUtils;

import org.json.JSONObject;

// This class represents an item from json
public class Item {
    /**
     * Assigned only when the JSON constructor gets a non-null object; otherwise it stays null.
     */
    EvvavanUtils SU = null;
    private int ItemID;
    private String ItemName;
    private double ItemQuantity;
    private String ItemDescription;
    private String ItemBarCode;
    private String ItemImageLink;

    public Item() { }

    /**
     * A null argument leaves every field at its default, with null strings and zero numbers;
     * optDouble gives NaN for a missing Quantity.
     */
    public Item(JSONObject jObj) {
        if (jObj != null) {
            SU = EvvavanUtils.Instance();
            ItemID = jObj.optInt("ID");
            ItemName = SU.optString(jObj, "Name");
            ItemQuantity = jObj.optDouble("Quantity");
            // Description and bar code are not read from JSON; they start as empty strings and
            // change only through their setters.
            ItemDescription = "";
            ItemBarCode = "";
            ItemImageLink = SU.GetImagesURL() + SU.optString(jObj, "ImageLargePath");
        }
    }

    // getters
    public int getItemID()          { return ItemID; }
    public String getItemName()     { return ItemName; }
    public double getItemQuantity() { return ItemQuantity; }
    public String getItemDescription() { return ItemDescription; }
    public String getItemBarCode()  { return ItemBarCode; }
    public String getItemImageLink(){ return ItemImageLink; }

    //setters
    public void setItemID(int v) { ItemID = v; }
    public void setItemName(String v) { ItemName = v; }
    public void setItemQuantity(double v) { ItemQuantity = v; }
    public void setItemDescription(String v) { ItemDescription = v; }
    public void setItemBarCode(String v) { ItemBarCode = v; }
    public void setItemImageLink(String v) { ItemImageLink = v; }
}
