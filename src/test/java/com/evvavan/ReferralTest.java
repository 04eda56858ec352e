/*
 * Sends the install-referrer broadcast and checks what its receiver keeps in the
 * "ReferralParamsFile" preferences. It keeps the decoded referrer string, and each parameter under
 * its own key. The first test then starts the app and checks that the kept parameters go out in
 * the first CreateUser request.
 */
package com.evvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;

public class ReferralTest extends AppTestBase {

	@Test
	public void theInstallReferrerIsKeptAndSentWithTheFirstCreateUser() throws Exception {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Demail"));
		// The receiver's writes are polled for instead of read at once.
		waitFor(() -> app.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).contains("utm_source"));
		SharedPreferences kept = app.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
		assertEquals("news", kept.getString("utm_source", null));
		assertEquals("utm_source=news&utm_medium=email", kept.getString("referrer", null));
		recordRequests(true);
		startApp();
		String body = sent("CreateUser").get(0);
		assertTrue(body.contains("\"utm_source\":\"news\""));
		assertTrue(body.contains("\"utm_medium\":\"email\""));
	}

	@Test
	public void aReferrerThatDoesNotDecodeIsKeptAsItCame() {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=news%zz&utm_medium=email"));
		// The test waits for utm_medium to prove the raw string was still split into parameters.
		waitFor(() -> app.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).contains("utm_medium"));
		SharedPreferences kept = app.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
		assertEquals("utm_source=news%zz&utm_medium=email", kept.getString("referrer", null));
		// The undecodable value is kept as it came, escape included.
		assertEquals("news%zz", kept.getString("utm_source", null));
	}
}
