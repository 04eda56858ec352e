/*
 * Runs ReceiptUploadService directly against the backend and records every status broadcast it
 * sends with its class name as the action. parts writes count copies of the test JPEG to the files
 * directory. upload registers a receiver that records the broadcasts, then starts the service with
 * the ids, location and paths. It then waits for the last broadcast to carry a Status other than
 * "UploadedPart", which is the final result. The last test hands DataUpdateReceiver status intents
 * directly to check how each Status changes the stored receipt.
 */
package com.evvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evvavan.activities.EvvavanActivity;
import com.evvavan.data.Receipt;
import com.evvavan.services.ReceiptUploadService;
import com.evvavan.util.DataUpdateReceiver;
import com.evvavan.util.EvvavanUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** ReceiptUploadService's parts, commit flag and final status, and what DataUpdateReceiver makes of them. */
public class UploadRulesTest extends AppTestBase {
	/**
	 * The list collects broadcasts for the current test, and JUnit gives each test a fresh
	 * instance.
	 */
	final List<Intent> broadcasts = new ArrayList<Intent>();

	ArrayList<String> parts(int count) throws Exception {
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// The files are named part0.jpg, part1.jpg and so on in the app's files directory, and
			// the service deletes them after the upload.
			File f = new File(app.getFilesDir(), "part" + i + ".jpg");
			FileOutputStream out = new FileOutputStream(f);
			out.write(jpeg());
			out.close();
			paths.add(f.getAbsolutePath());
		}
		return paths;
	}

	void upload(String guid, int receiptId, int rawId, ArrayList<String> paths) {
		// The receiver listens for the action set to the service's class name, which is where the
		// service broadcasts its status.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter(ReceiptUploadService.class.getName()));
		Intent intent = new Intent(app, ReceiptUploadService.class).putExtra("userguid", guid).putExtra("receiptid", receiptId)
				.putExtra("rawreceiptid", rawId).putExtra("lat", LAT).putExtra("lon", LON).putStringArrayListExtra("storedImageFilesPath", paths);
		Robolectric.buildService(ReceiptUploadService.class, intent).create().startCommand(0, 1);
		// The test checks the last broadcast, not the count, because "UploadedPart" progress
		// broadcasts come first and the final status comes last.
		waitFor(() -> broadcasts.size() > 0 && !"UploadedPart".equals(broadcasts.get(broadcasts.size() - 1).getStringExtra("Status")));
	}

	@Test
	public void eachPartGoesInOneSessionAndOnlyTheLastCommits() throws Exception {
		recordRequests(true);
		// The user and the upload registration are created by direct HTTP calls, without any
		// activity.
		String guid = new JSONObject(EvvavanUtils.HTTPRequest("CreateUser", "", "{\"data\":{\"client_version\":\"1.0\"}}"))
				.getJSONObject("data").getJSONObject("user").getString("UserGUID");
		JSONObject reg = new JSONObject(EvvavanUtils.HTTPRequest("RegisterUploadReceipts", "", "{\"data\":{\"userguid\":\"" + guid + "\"}}"))
				.getJSONObject("data");
		ArrayList<String> paths = parts(3);
		upload(guid, reg.getInt("receiptid"), reg.getInt("raw_receipt_id"), paths);

		List<String> sentParts = sent("UploadSinglePhoto");
		assertEquals(3, sentParts.size());
		// The first part goes with an empty session and commit 0. The backend then gives a session
		// GUID, and the regex takes it from the second body.
		assertTrue(sentParts.get(0).contains("\"session_guid\": \"\"") && sentParts.get(0).contains("\"commit\": 0"));
		String session = sentParts.get(1).replaceAll("(?s).*\"session_guid\": \"([^\"]+)\".*", "$1");
		assertEquals(36, session.length());
		assertTrue(sentParts.get(2).contains("\"session_guid\": \"" + session + "\"") && sentParts.get(2).contains("\"commit\": 1"));
		// Four broadcasts are three per-part progress updates plus the final status.
		assertEquals(4, broadcasts.size());
		assertEquals(0, broadcasts.get(0).getIntExtra("UploadProgress", -1));
		// The progress is the percentage of parts done: 2 × 100 / 3 = 66 with integer division.
		assertEquals(66, broadcasts.get(2).getIntExtra("UploadProgress", -1));
		assertEquals("UploadedSuccessful", broadcasts.get(3).getStringExtra("Status"));
		for (String path : paths)
			assertFalse(new File(path).exists());
	}

	@Test
	public void aLaterImageTooLargeToSendFailsTheUpload() throws Exception {
		String guid = new JSONObject(EvvavanUtils.HTTPRequest("CreateUser", "", "{\"data\":{\"client_version\":\"1.0\"}}"))
				.getJSONObject("data").getJSONObject("user").getString("UserGUID");
		JSONObject reg = new JSONObject(EvvavanUtils.HTTPRequest("RegisterUploadReceipts", "", "{\"data\":{\"userguid\":\"" + guid + "\"}}"))
				.getJSONObject("data");
		ArrayList<String> paths = parts(2);
		// Over 20,000,000 characters once in Base64.
		FileOutputStream out = new FileOutputStream(paths.get(1));
		// 15,200,000 bytes encode to 4 × ceil(15,200,000 / 3) = 20,266,668 Base64 characters
		// before any line breaks.
		out.write(new byte[15200000]);
		out.close();
		upload(guid, reg.getInt("receiptid"), reg.getInt("raw_receipt_id"), paths);
		assertEquals("UploadedFailed", broadcasts.get(broadcasts.size() - 1).getStringExtra("Status"));
	}

	@Test
	public void anUploadTheBackendRefusesFails() throws Exception {
		ArrayList<String> paths = parts(1);
		// The backend refuses an unknown user and receipt, and the part file is still deleted
		// after the failure.
		upload("no-such-user", 999, 1, paths);
		assertEquals("UploadedFailed", broadcasts.get(broadcasts.size() - 1).getStringExtra("Status"));
		assertFalse(new File(paths.get(0)).exists());
	}

	@Test
	public void theReceiverMarksTheStoredReceiptUploadedOrFailed() throws Exception {
		EvvavanActivity home = startApp();
		waitFor(() -> home.findViewById(R.id.gallery));
		Receipt uploading = new Receipt();
		uploading.setReceiptID(77);
		uploading.setReceiptStatus(Receipt.STATUS_UPLOAD);
		su().GetDataHelper().GetReceiptDBHelper().AddReceipt(uploading);
		// onReceive is called directly, so the receiver needs no registration.
		DataUpdateReceiver receiver = new DataUpdateReceiver(home);
		// BroadcastName must match the service's class name, and receiptid selects the stored
		// receipt to update.
		Intent status = new Intent().putExtra("BroadcastName", ReceiptUploadService.class.getName()).putExtra("receiptid", 77);

		receiver.onReceive(app, new Intent(status).putExtra("Status", "UploadedPart").putExtra("UploadProgress", 50));
		assertEquals(Receipt.STATUS_UPLOAD, su().GetDataHelper().GetReceiptDBHelper().GetReceipt(77).getReceiptStatus());
		receiver.onReceive(app, new Intent(status).putExtra("Status", "UploadedFailed"));
		assertEquals(Receipt.STATUS_ERROR, su().GetDataHelper().GetReceiptDBHelper().GetReceipt(77).getReceiptStatus());
		receiver.onReceive(app, new Intent(status).putExtra("Status", "UploadedSuccessful"));
		// A success moves the receipt to STATUS_PENDING even after an earlier failure has set
		// STATUS_ERROR.
		assertEquals(Receipt.STATUS_PENDING, su().GetDataHelper().GetReceiptDBHelper().GetReceipt(77).getReceiptStatus());
		// A different BroadcastName is ignored, so the status stays as it was.
		receiver.onReceive(app, new Intent(status).putExtra("BroadcastName", "other").putExtra("Status", "UploadedFailed"));
		assertEquals(Receipt.STATUS_PENDING, su().GetDataHelper().GetReceiptDBHelper().GetReceipt(77).getReceiptStatus());
	}
}
