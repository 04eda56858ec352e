package com.evvavan.util;

/**
 * 
 * Class of the markers of store at map.
 *
 */
public class StoreInfo {
	
	private String title;
	private boolean state;
	private String imageLink;
	private int storeID;
	private String storeAddress;
	
	/**
	 * Method which returns the store name
	 * @return - the store name.
	 */
	public String GetTitle(){
		return title;
	}
	
	/**
	 * Method which returns the store state flag. 
	 * @return - the store state flag.
	 */
	public boolean GetState(){
		return state;
	}
	
	/**
	 * Method which returns the store image link.
	 */
	public String GetImageLink(){
		return imageLink;
	}
	
	/**
	 * Method which returns the store id.
	 */
	public int GetStoreID(){
		return storeID;
	}
	
	/**
	 * Method which returns the store address.
	 */
	public String GetStoreAddress(){
		return storeAddress;
	}

	/**
	 * Constructor which initializes the marker data.
	 */
	public StoreInfo(String Title, boolean State, String ImageLink, int StoreID, String StoreAddress) {
		// Values are stored exactly as passed, with no null checks.
		title = Title;
        state=State;
        imageLink = ImageLink;
        storeID = StoreID;
        storeAddress = StoreAddress;
                
    }
	
	/**
	 * State is the only field that can change after construction.
	 */
	public void SetState(boolean State) {
		state = State;
	}
}
