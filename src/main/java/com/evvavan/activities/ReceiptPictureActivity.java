/*
 * Shows the stored picture of one receipt, chosen by the "receiptID" intent extra. onCreate loads
 * the receipt from the local database and does nothing more for sample receipts. For other
 * receipts it first tries a cached file named after the receipt ID. Only when that yields no
 * bitmap does it start a spinner and run GetReceiptImageTask. That task posts the request off the
 * UI thread and hands the response to ProcessImage on the UI thread, which shows the decoded image
 * and stops the spinner.
 */
package com.evvavan.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evvavan.R;
import com.evvavan.data.Receipt;
import com.evvavan.util.FileCache;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.tracking.TrackedActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptPictureActivity extends TrackedActivity {
	
	/**
	 * Read from the intent in onCreate (0 when the extra is absent), then used both for the
	 * database lookup and for the request body built on the background thread.
	 */
	int ReceiptID;
	EvvavanUtils SU = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.receiptpicturelayout);

		// Get Receipt ID passed via extras
		ReceiptID = getIntent().getIntExtra("receiptID", 0);
		
		SU = EvvavanUtils.Instance(this);
		
		// Associate action to Home button click
		ImageButton homeButton = (ImageButton) findViewById(R.id.homeImageButton);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    finish();
			}
		});
		
		Receipt rcpt = SU.GetDataHelper().GetReceiptDBHelper().GetReceipt(ReceiptID);
		
		// Sample receipts skip both the cache and the network, so the loading layout keeps
		// whatever visibility the layout file gives it.
		if (!rcpt.getISSample()) {
			//Define FileCache
			FileCache fileCache = new FileCache(this);
			// Get Receipt Image 
			File f = fileCache.getFile(Integer.toString(rcpt.getReceiptID()));
			Bitmap bmp = EvvavanUtils.decodeFile(f,0);
			
			// A null bitmap means no usable cached file, which is the only case that falls back to
			// the network.
			if (bmp != null)
			{
				// Set bitmap to image view
				ImageView receiptImageView = (ImageView) findViewById(R.id.receiptImageView);
				receiptImageView.setImageBitmap(bmp);
				
				// Make layout disappear
				findViewById(R.id.LoadingLinearReceiptImageLayout).setVisibility(ImageView.INVISIBLE);				

			} else {
				// Retrieve receipt image
				GetReceiptImageTask receiptImageTask = new GetReceiptImageTask();
					
				ImageView imageViewLoadingReceiptImageIcon = (ImageView) findViewById(R.id.imageViewLoadingReceiptImageIcon);
				Animation rotate_continously = AnimationUtils.loadAnimation(this, R.anim.rotate_continously);
				// The animation starts before execute so the spinner is already running when
				// ProcessImage later clears it.
				imageViewLoadingReceiptImageIcon.startAnimation(rotate_continously);
					
				receiptImageTask.execute();
			}		
		}
	}
	
	/**
	 * Expects a response shaped like {"data":{"receiptImage":"<base64>"}}. Any parse or decode
	 * error is logged and leaves the image view unchanged, while the spinner is stopped and the
	 * loading layout hidden in every case, a null response included.
	 */
	protected void ProcessImage(String JSonData) {
		if (JSonData != null) {
			try {

				JSONObject jObj = new JSONObject(JSonData);
				
				JSONObject jData = jObj.getJSONObject("data");
				String imgStr = jData.getString("receiptImage");
					
				// A missing key makes getString throw, so that case ends in the JSONException
				// catch rather than skipping this block.
				if (imgStr != null)
				{ 
					byte[] ba = Base64.decode(imgStr, Base64.DEFAULT);
					InputStream is = new ByteArrayInputStream(ba);
					// decodeStream yields null for bytes that are not a decodable image.
					Bitmap bmp= BitmapFactory.decodeStream(is);
					// Set bitmap to image view
					ImageView receiptImageView = (ImageView) findViewById(R.id.receiptImageView);
					receiptImageView.setImageBitmap(bmp);
				}
				
			} catch (JSONException e) {
				LogManager.Error("ProcessImage",e);	
			}
			catch (Exception ex) {
				LogManager.Error("ProcessImage",ex);		
			}
		}
		
		// Stop Loading Image Animation
		ImageView imageViewLoadingReceiptImageIcon = (ImageView) findViewById(R.id.imageViewLoadingReceiptImageIcon);
		imageViewLoadingReceiptImageIcon.clearAnimation();
		
		// Make layout disappear
		findViewById(R.id.LoadingLinearReceiptImageLayout).setVisibility(ImageView.INVISIBLE);
	}

	
	private class GetReceiptImageTask extends AsyncTask<String, Void, String>{
	    protected String doInBackground(String... urls) {
	    	JSONObject jObject = new JSONObject();
			try{

				JSONObject JsonObj = new JSONObject();
				// userguid is added only when a current user exists; receiptid is always added.
				if (SU.GetCurrentUser() != null)
					JsonObj.put("userguid", SU.GetCurrentUser().getUserGUID());

				JsonObj.put("receiptid", ReceiptID);

				jObject.put("data", JsonObj);

			}	
			catch(JSONException e) {
				e.printStackTrace();
				LogManager.Error("GetReceiptImageTask",e);
				
			}
			// Sent even if building the JSON failed above, with whatever jObject holds at that
			// point.
			return EvvavanUtils.HTTPRequest("GetReceiptImage", "http://tempuri.org/IEvvavanService/GetReceiptImage", jObject.toString());
	    }

	    /**
	     * Runs on the UI thread, which is why ProcessImage may touch views directly.
	     */
	    protected void onPostExecute(String result) {
	    	LogManager.Info("GetReceiptImageTask - " + result);
	    	
	        // Process image
		    ProcessImage(result);
	    }
	}
}
