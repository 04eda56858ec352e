/*
 * Holds one user's profile, including names, contact details, dates, identifiers and a support
 * flag with its text. It is filled either through setters or from a JSON object. The JSON
 * constructor reads every key with the strict getters, so each key is required. The first missing
 * or mistyped key throws a JSONException. That stops parsing and leaves that field and all later
 * fields null.
 */
package com.evvavan.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	/**
	 * UserID and IsSupported are boxed, so they are null until set; unboxing them in that state
	 * throws NullPointerException.
	 */
	private Integer UserID;
	private String FirstName;
	private String LastName;
	private String Email;
	private Date CreateDate;
	private Date LastLogin;
	private String PhoneUniqueID;
	private String FacebookID;
	private String Address;
	private String ZipCode;
	private String Phone;
	private String City;
	private String State;
	private String Country;
	private String UserGUID;
	private Boolean IsSupported;
	private String SupportedText;
	
	public User() {

	}
	
	public User(JSONObject usr) {
		try {
			this.UserID = usr.getInt("UserID");
			this.FirstName = usr.getString("FirstName");
			this.LastName = usr.getString("LastName");
			this.Email = usr.getString("Email");
			// Dates arrive as millisecond numbers read as a double and cast to long.
			this.CreateDate = new Date((long) usr.getDouble("CreateDate"));
			this.LastLogin = new Date((long) usr.getDouble("LastLogin"));
			this.PhoneUniqueID = usr.getString("PhoneUniqueID");
			this.FacebookID = usr.getString("FacebookID");
			this.Address = usr.getString("Address");
			this.ZipCode = usr.getString("ZipCode");
			this.Phone = usr.getString("Phone");
			this.City = usr.getString("City");
			this.State = usr.getString("State");
			this.Country = usr.getString("Country");
			this.UserGUID = usr.getString("UserGUID");
			this.IsSupported = usr.getBoolean("IsSupported");
			this.SupportedText = usr.getString("SupportedText");
		} catch (JSONException ex) {
			// Only JSONException is caught, and it is printed rather than rethrown, so the
			// constructor still returns a partly filled user.
			ex.printStackTrace();
		}
	}

	public Integer getUserID() {
		return UserID;
	}

	public void setUserID(Integer userID) {
		UserID = userID;
	}

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String firstName) {
		FirstName = firstName;
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String lastName) {
		LastName = lastName;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public Date getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(Date createDate) {
		CreateDate = createDate;
	}

	public Date getLastLogin() {
		return LastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		LastLogin = lastLogin;
	}

	public String getPhoneUniqueID() {
		return PhoneUniqueID;
	}

	public void setPhoneUniqueID(String phoneUniqueID) {
		PhoneUniqueID = phoneUniqueID;
	}

	public String getFacebookID() {
		return FacebookID;
	}

	public void setFacebookID(String facebookID) {
		FacebookID = facebookID;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public String getZipCode() {
		return ZipCode;
	}

	public void setZipCode(String zipCode) {
		ZipCode = zipCode;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}

	public String getCity() {
		return City;
	}

	public void setCity(String city) {
		City = city;
	}

	public String getState() {
		return State;
	}

	public void setState(String state) {
		State = state;
	}

	public String getCountry() {
		return Country;
	}

	public void setCountry(String country) {
		Country = country;
	}

	public String getUserGUID() {
		return UserGUID;
	}

	public void setUserGUID(String userGUID) {
		UserGUID = userGUID;
	}

	/**
	 * Returns null if the JSON lacked the key and the setter was never called.
	 */
	public Boolean getIsSupported() {
		return IsSupported;
	}

	/**
	 * Takes a primitive boolean, which is autoboxed, so this setter cannot put the field back to
	 * null.
	 */
	public void setIsSupported(boolean isSupported) {
		IsSupported = isSupported;
	}

	public String getSupportedText() {
		return SupportedText;
	}

	public void setSupportedText(String supportedText) {
		SupportedText = supportedText;
	}
	
	
}
