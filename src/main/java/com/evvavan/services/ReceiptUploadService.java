/*
 * Uploads a receipt's stored image files to the server, one image per request, then deletes the
 * files and reports the outcome by broadcast. onHandleIntent builds each request body by hand from
 * the intent extras and adds one Base64 image from prepareImageToUpload. It carries the
 * session_guid from each response into the next request. After each part it broadcasts progress;
 * after the loop it deletes the files and sends a final broadcast whose status GetOperationStatus
 * takes from the last response only.
 */
package com.evvavan.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Base64;

import com.flurry.android.FlurryAgent;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptUploadService extends IntentService {

	public ReceiptUploadService() {
		super("ReceiptUploadService");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Starts an analytics session before the base class queues the intent for onHandleIntent.
		FlurryAgent.onStartSession(this, EvvavanUtils.GetFlurryCode());
		super.onStart(intent, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogManager.Info("onHandleIntent");

		// Gets data from the incoming Intent
		String userguid = intent.getStringExtra("userguid");
		// Missing coordinates default to 0, so lon and lat are then written as 0.0.
		String lon = String.valueOf(intent.getDoubleExtra("lon",0));
		String lat = String.valueOf(intent.getDoubleExtra("lat",0));
		int receiptid = intent.getIntExtra("receiptid", 0);
		int rawreceiptid = intent.getIntExtra("rawreceiptid", 0);
		// When this list is null no upload runs and retJson stays empty, which GetOperationStatus
		// reports as UploadedFailed.
		ArrayList<String> storedImageFilesPath = intent.getStringArrayListExtra("storedImageFilesPath");
		String retJson = "";

		if (storedImageFilesPath != null) {
			try {
				Date now = new Date();
				// Empty for the first request; each non-null response replaces it, so part n is
				// sent with the session_guid returned for part n-1.
				String sessionGuid = "";
				String METHOD_NAME_UPLOAD = "UploadSinglePhoto";
				String SOAP_ACTION_UPLOAD = "http://tempuri.org/IEvvavanService/UploadSinglePhoto";
				for (int currFileIndex = 0; currFileIndex < storedImageFilesPath
						.size(); currFileIndex++) {
					StringBuilder json = new StringBuilder(100000);
					json.append("{\r\n");
					json.append("\"data\": {\r\n");
					json.append("\"userguid\": \"" + userguid + "\",\r\n");
					json.append("\"receiptid\": " + receiptid + ",\r\n");
					json.append("\"raw_receipt_id\": " + rawreceiptid + ",\r\n");
					json.append("\"session_guid\": \"" + sessionGuid + "\",\r\n");
					json.append("\"lon\": " + lon + ",\r\n");
					json.append("\"lat\": " + lat + ",\r\n");
					// commit is 1 only for the last file; with three files the flags sent are 0,
					// 0, 1.
					json.append("\"commit\": " + ((currFileIndex == storedImageFilesPath.size() - 1)?1:0) + ",\r\n");
					json.append("\"date\": \"" + EvvavanUtils.GetDateFormatter().format(now) + " " + EvvavanUtils.GetTimeFormatter().format(now) + "\",\r\n");
					json.append("\"images\": [\r\n");
					json.append("[\r\n\""
							+ prepareImageToUpload(
									storedImageFilesPath.get(currFileIndex),
									currFileIndex) + "\"\r\n]\r\n");

					// The check runs before the closing brackets are added; once a request passes
					// 20,000,000 characters, no further images are sent and the upload counts as
					// failed.
					if (json.length() > 20000000) {
						// Request too large: stop uploading the remaining images
						retJson = null;
						break;
					}

					json.append("]\r\n}\r\n}");

					retJson = EvvavanUtils.HTTPRequest(METHOD_NAME_UPLOAD, SOAP_ACTION_UPLOAD, json.toString(),0, 3*60*1000);

					if (retJson != null) {
						JSONObject jObj = new JSONObject(retJson);
						JSONObject jsonData = jObj.getJSONObject("data");
						// A null response leaves sessionGuid unchanged; a response without data or
						// session_guid throws and ends the loop in the catch block.
						sessionGuid = jsonData.getString("session_guid");
					}

					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.evvavan.services.ReceiptUploadService"); 
					broadcastIntent.putExtra("BroadcastName", this.getClass().getName());
					broadcastIntent.putExtra("Status", "UploadedPart");
					broadcastIntent.putExtra("receiptid", receiptid);
					broadcastIntent.putExtra("rawreceiptid", rawreceiptid);
					broadcastIntent.putExtra("PartNumber",currFileIndex);
					broadcastIntent.putExtra("TotalParts", storedImageFilesPath.size());
					// Uses the zero-based index of the part just sent, so with four files the
					// broadcasts carry 0, 25, 50 and 75.
					int UploadProgress = currFileIndex * 100 / storedImageFilesPath.size();	
					broadcastIntent.putExtra("UploadProgress", UploadProgress);
					sendBroadcast(broadcastIntent);
					System.gc();

				} // for
				
			} catch (Exception e) {
				// Any failure, a JSON parse error included, sends UploadedFailed here; the final
				// broadcast below still follows, with the status of whatever retJson last held.
				LogManager.Error("Error sending images to server", e);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.evvavan.services.ReceiptUploadService"); 
				broadcastIntent.putExtra("BroadcastName", this.getClass().getName());
				broadcastIntent.putExtra("Status", "UploadedFailed");
				broadcastIntent.putExtra("receiptid", receiptid);
				broadcastIntent.putExtra("rawreceiptid", rawreceiptid);
				sendBroadcast(broadcastIntent);
			}
		}

		// Runs whether or not the upload succeeded; a null list throws inside deleteFiles and is
		// only logged there.
		deleteFiles(storedImageFilesPath);

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evvavan.services.ReceiptUploadService"); 
		broadcastIntent.putExtra("BroadcastName", this.getClass().getName());
		// Only the last retJson decides this status, and the raw response text is attached as
		// Json.
		broadcastIntent.putExtra("Status", GetOperationStatus(retJson));
		broadcastIntent.putExtra("receiptid", receiptid);
		broadcastIntent.putExtra("rawreceiptid", rawreceiptid);
		broadcastIntent.putExtra("Json", retJson);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UploadedSuccessful only when the response parses and data.error is 0; null,
	 * unparsable text, a missing key or any other error value gives UploadedFailed.
	 */
	private String GetOperationStatus(String retJson) {

		String status ="";
		if (retJson == null)
			status = "UploadedFailed";
		else
		{
			try {
				JSONObject jObj = new JSONObject(retJson);
				JSONObject jObjDATA = jObj.getJSONObject("data");
				int err_no = jObjDATA.getInt("error");
				if (err_no == 0)
					return "UploadedSuccessful";
			} catch (JSONException e) {
				LogManager.Error("GetOperationStatus", e);
			}
			status = "UploadedFailed";
		}
		return status;
	}

	/**
	 * Reads the whole file into a buffer sized by file.length() and returns it Base64-encoded; on
	 * any exception it logs and returns an empty string, so the request then carries an empty
	 * image.
	 */
	public String prepareImageToUpload(String p_currStoredFilePath, int p_frameIndex) {

		String encodedImage="";
		try {
			File file = new File(p_currStoredFilePath);
			byte[] imageData = new byte[(int) file.length()];
			FileInputStream fileInputStream = new FileInputStream(file);
			fileInputStream.read(imageData);
			fileInputStream.close();

			LogManager.Debug("ProcessImage: Finished compressing image");
			LogManager.Debug("ProcessImage: Start converting to Base64");
			encodedImage = Base64.encodeToString(imageData, Base64.DEFAULT);
			imageData = null;
			
		} catch (Exception ex) {
			
			LogManager.Error("ProcessImage: Error while processing image" , ex);

		} finally {
			System.gc();
		}
		return encodedImage;
	}

	/**
	 * Deletes each path in turn; a failed delete is logged and the loop goes on, while an
	 * exception stops the remaining deletions.
	 */
	protected void deleteFiles(ArrayList<String> storedImageFilesPath) {
		try {
			for (String currFileToDelete : storedImageFilesPath) {
				File fileToDelete = new File(currFileToDelete);
				LogManager.Info("Deleting file {" + fileToDelete.getAbsolutePath() + "}");

				if (fileToDelete.delete() == false) {
					LogManager.Error("Deleting file failed {Path=" + fileToDelete.getAbsolutePath() + "}");
				}
			}
		} catch (Exception ex) {
			LogManager.Error("Error deleting files",ex);
		}

	}

}
