/*
 * Sends the device's notification registration id to the server through the CreateUser call, then
 * keeps that id in the default shared preferences. The request nests userguid,
 * notificationregistrationid, client_version and a phone_info string under a data key, and the
 * server's reply is only logged.
 */
package com.evvavan.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationService extends IntentService {

	public RegistrationService() {
		super("RegistrationService");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		FlurryAgent.onStartSession(this, EvvavanUtils.GetFlurryCode());
		super.onStart(intent, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogManager.Info("onHandleIntent");
		
	    String userguid = intent.getStringExtra("userguid");
	    String clientVersion = intent.getStringExtra("clientVersion");
	    String registrationId = intent.getStringExtra("registrationId");
	    
		LogManager.Debug("C2DM - Sending registration ID to my application server");

		JSONObject jObject = new JSONObject();
		try {
			JSONObject JsonObj = new JSONObject();
			JsonObj.put("userguid", userguid);
			JsonObj.put("notificationregistrationid", registrationId);
			JsonObj.put("client_version", clientVersion);
			// Produces text such as Carrier:<brand>,Model:<model>,Firmware:<release>, with
			// Build.BRAND filling the Carrier field.
			JsonObj.put("phone_info",String.format("Carrier:%s,Model:%s,Firmware:%s", 
					Build.BRAND,Build.MODEL,
					Build.VERSION.RELEASE));	
			jObject.put("data", JsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
			LogManager.Error("sendRegistrationIdToServer", e);
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.Error("sendRegistrationIdToServer", e);
	    }
		
		// If building the object failed, the error was only logged and the request still goes out
		// with whatever jObject holds.
		LogManager.Info(jObject.toString());
		String response = EvvavanUtils.HTTPRequest("CreateUser", "http://tempuri.org/IEvvavanService/CreateUser", jObject.toString());
		LogManager.Info(response);
		
		//store in the SharedPreferences authentication
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String regID = prefs.getString("authentication", "");		
		// The id is written under authentication whatever the server replied, and only when it
		// differs from the stored value; a null registrationId makes putString remove the key.
		if (regID.equals(registrationId) == false)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("authentication", registrationId);
			edit.commit();
		}
	}
}
