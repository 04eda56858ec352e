/*
 * Handles the two push intents. On REGISTRATION it starts RegistrationService with the current
 * user's guid, the client version and the new registration id. On RECEIVE it sends an app-internal
 * "push" broadcast that carries none of the message's extras.
 */
package com.evvavan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvavan.data.User;
import com.evvavan.services.RegistrationService;

/**
 * Receives the push service's intents: a registration id goes to the backend through
 * RegistrationService, and a push message is relayed as the "push" broadcast.
 */
public class C2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			// No registration_id means the push service reported a failure, whose reason is in the
			// error extra; nothing is started then.
			if (registrationId == null) {
				LogManager.Error("C2DM registration failed: " + intent.getStringExtra("error"));
				return;
			}
			EvvavanUtils SU = EvvavanUtils.Instance(context);
			User user = SU.GetCurrentUser();
			Intent registration = new Intent(context, RegistrationService.class);
			// Sent as null when no user is stored yet.
			registration.putExtra("userguid", user != null ? user.getUserGUID() : null);
			registration.putExtra("clientVersion", SU.GetClientVersion());
			registration.putExtra("registrationId", registrationId);
			context.startService(registration);
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			// setPackage keeps the broadcast inside this app.
			context.sendBroadcast(new Intent("push").setPackage(context.getPackageName()));
		}
	}
}
