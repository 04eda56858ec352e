/*
 * Handles the install-referrer broadcast. The referrer extra is URL-decoded and saved whole, then
 * split into key=value pairs that are saved one by one in the same private preferences file. The
 * pairs are then sent as parameters of a Flurry "NewInstallation" event inside a session opened
 * and closed just for it. Other actions, and an empty or absent referrer, do nothing beyond
 * logging.
 */
package com.evvavan.util.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferralReceiver extends BroadcastReceiver {
	public static final String PREFS_FILE_NAME = "ReferralParamsFile";

	@Override
	public void onReceive(Context context, Intent intent) {

		LogManager.Info("ReferralReceiver intent.action="
				+ intent.getAction());
		LogManager.Info("ReferralReceiver intent.DataString="
				+ intent.getDataString());
		LogManager.Info("ReferralReceiver intent.intent="
				+ intent.toString());
		try {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				// Forces the extras to unparcel so a malformed bundle fails here
				extras.containsKey(null);
			}
		} catch (Exception e) {
			// An unreadable extras bundle drops the whole broadcast before any storage or
			// tracking.
			return;
		}

		// 'referralParams' values are included in the Flurry event
		// parameters.
		Map<String, String> referralParams = new HashMap<String, String>();

		if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			String referrer = intent.getStringExtra("referrer");
			if (referrer != null && referrer.length() != 0) {
				
				try {
					// For example, utm_source%3Dads%26utm_medium%3Dcpc decodes to
					// utm_source=ads&utm_medium=cpc. On a decoding error the raw string is kept.
					referrer = URLDecoder.decode(referrer, "UTF-8");
				} catch (UnsupportedEncodingException | IllegalArgumentException e1) {
					e1.printStackTrace();
				}
				// This logs the undecoded extra, not the decoded value.
				LogManager.Info("ReferralReceiver intent.referrer="
						+ intent.getStringExtra("referrer"));
				
				SharedPreferences storage = context
				        .getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = storage.edit();			
				editor.putString("referrer", referrer);
				editor.commit();

				try {
					if (intent.hasExtra("referrer")) {
						String[] referrers = referrer.split("&");
						for(String s : referrers) {
							String[] keyValue = s.split("=");
							// Only exact pairs are kept: utm_source=ads gives utm_source -> ads.
							// Entries like flag, a= (split drops the trailing empty part) and
							// a=b=c are skipped, and a repeated key keeps its last value.
							if(keyValue.length == 2) {
								referralParams.put(keyValue[0], keyValue[1]);
							}
						}
					}
				} catch (Exception e) {
					LogManager.Error(e);
					// A parsing failure skips saving the pairs and the Flurry event, but the whole
					// referrer is already committed.
					return;
				}
				
				storeReferralParams(context, referralParams);

				// Send values to Flurry using custom event name.
				final String FlurryCode = EvvavanUtils.GetFlurryCode();
				FlurryAgent.onStartSession(context, FlurryCode);
				FlurryAgent.logEvent("NewInstallation", referralParams);
				FlurryAgent.onEndSession(context);
				LogManager.Info("New_Install");
			}
		}
	}
	
	/**
	 * Writes each pair as a string into the same file in one commit. A pair keyed referrer
	 * replaces the whole string that onReceive saved earlier.
	 */
	public static void storeReferralParams(final Context context, Map<String, String> referralParams) {
		SharedPreferences storage = context
				.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		for (Map.Entry<String, ? extends Object> e : referralParams.entrySet()) {
			String val = e.getValue().toString();
			if (val != null) {
				editor.putString(e.getKey(), val);
			}
		}

		editor.commit();
	}
}
