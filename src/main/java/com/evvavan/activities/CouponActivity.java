/*
 * Shows one coupon, loaded from the local database by the "couponID" in the "coupon" bundle extra,
 * and lets the user claim it. The claim button needs an email that SU.CheckEmail accepts. If it
 * does, PrintCouponsTask sends the coupon ID and email to the PrintCoupons service, and the
 * activity returns RESULT_OK with the coupon ID under "Coupon" and finishes. Otherwise it opens
 * SettingsActivity. When the request completes, a Flurry "Coupon_Printed" event records the user,
 * the coupon and the location.
 */
package com.evvavan.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvavan.R;
import com.evvavan.data.Coupon;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.tracking.TrackedActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends TrackedActivity {		
	EvvavanUtils SU =null;
	/**
	 * Set only for a non-negative ID; the claim button and PrintCouponsTask both read it.
	 */
	Coupon coupon;    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	    	    
	    setContentView(R.layout.couponlayout);	    
	    SU = EvvavanUtils.Instance(this);
	    ImageButton homeButton;	
	    ImageButton getCouponImageButton; 
	    
		Bundle CouponBundle = getIntent().getBundleExtra("coupon");
        int couponID = CouponBundle.getInt("couponID");
	    
	    TextView titleCouponTextView = (TextView) findViewById(R.id.titleCouponTextView);
	    
	    TextView couponName = (TextView) findViewById(R.id.couponName);
	    TextView couponBrandName = (TextView) findViewById(R.id.couponBrandName);	    
	    ImageView couponPrintPicture = (ImageView) findViewById(R.id.couponPrintPicture);
	    ImageView couponScanPicture = (ImageView) findViewById(R.id.couponScanPicture);
	    TextView couponDescription = (TextView) findViewById(R.id.couponDescription);
	    TextView couponExpDate = (TextView) findViewById(R.id.couponExpDate);
	    ImageView couponPicture = (ImageView) findViewById(R.id.couponPicture);	    
	    	    
	    // A negative ID skips the lookup, leaving every view empty and coupon null, so the get-coupon
	    // button does nothing.
	    if(couponID >= 0)
	    {
	    	coupon = SU.GetDataHelper().GetCouponsDBHelper().GetCoupon(couponID);	    	
		    
		    titleCouponTextView.setText(coupon.GetTitle());
		    couponName.setText(coupon.GetTitle());
		    couponBrandName.setText(coupon.GetStoreBrandName());
		    // Each icon shows only when the coupon's matching print or scan flag is set.
		    couponPrintPicture.setVisibility(coupon.GetPrintCoupon() ? View.VISIBLE : View.INVISIBLE);
		    couponScanPicture.setVisibility(coupon.GetScanCoupon() ? View.VISIBLE : View.INVISIBLE);
		    couponDescription.setText(coupon.GetDescription());
		    couponExpDate.setText("exp: " + EvvavanUtils.GetUSDateFormatter().format(coupon.GetEndDate()));
		    SU.GetImageLoader().DisplayImageOriginalSize(coupon.GetOfferImage(), couponPicture);
		    couponPicture.setTag(coupon);
	    }	     
	    	    
	    homeButton = (ImageButton)findViewById(R.id.homeImageButton);
		homeButton.setOnClickListener(new View.OnClickListener()
		{        
	        public void onClick(View v)
	        {			
	            // Home finishes this screen and returns to whichever activity started it.
	            CouponActivity.this.finish();		           
	        }        
	   });
		
		getCouponImageButton = (ImageButton)findViewById(R.id.getCouponImageButton);
		getCouponImageButton.setOnClickListener(new View.OnClickListener()
		{        
	        public void onClick(View v)
	        {	        	
	        	// Without a coupon (a negative ID) there is nothing to send.
	        	if(coupon == null)
	        		return;
	        	if(SU.CheckEmail(SU.GetCurrentUser().getEmail() ) )
	        	{
	        		PrintCouponsTask printCouponsTask = new PrintCouponsTask();
	        		// The task starts before finish() and keeps running after the activity closes;
	        		// its onPostExecute still reads coupon and SU.
	        		printCouponsTask.execute(new String[]{SU.GetCurrentUser().getEmail()});
	        		
	        		 Intent intent = new Intent();
	        		 // The caller gets the claimed coupon's ID as the result extra.
	        		 intent.putExtra("Coupon", coupon.GetID());
		             setResult(RESULT_OK, intent);
		             finish();
	        	}
	        	else
	        	{		        		   
	        		// If the current user's email fails CheckEmail, the user is sent to settings,
	        		// and this screen stays open underneath.
	        		Intent intent = new Intent(CouponActivity.this, SettingsActivity.class);
		            v.getContext().startActivity(intent);
	        	}		            
	        }        
	   });
	}


/**
 * Posts {"data": {userguid, email, ids}}, where ids is a one-element array holding this coupon's
 * ID and strings[0] is the email passed from the claim button.
 */
private class PrintCouponsTask extends AsyncTask<String, Void, String>
{
	@Override
	protected String doInBackground(String... strings)
	{              
        JSONObject jObject = new JSONObject();
        try 
        {                                
             JSONObject json = new JSONObject();                                
             json.put("userguid", SU.GetCurrentUser().getUserGUID());  
             json.put("email", strings[0]);
             JSONArray CouponIds = new JSONArray();
             CouponIds.put(coupon.GetID());        
             json.put("ids", CouponIds);  
            
         jObject.put("data", json);
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
            LogManager.Error("PrintCouponsTask",e);
        }			
        return EvvavanUtils.HTTPRequest("PrintCoupons","http://tempuri.org/IEvvavanService/PrintCoupons",jObject.toString());
	}
	@Override
	 protected void onPostExecute(String result) 
	{
		// The analytics event is logged whatever the reply says. Its location is SU's position
		// when the request finishes, not when the button was pressed.
		LogManager.Info("PrintCouponsTask - " + result);
		Map<String, String> couponParams = new HashMap<String, String>();
		couponParams.put("userguid", SU.GetCurrentUser().getUserGUID());
		couponParams.put("couponid", Integer.toString(coupon.GetID()));
		couponParams.put("lon", Double.toString(SU.GetLongitude()));
		couponParams.put("lat", Double.toString(SU.GetLatitude()));
		FlurryAgent.logEvent("Coupon_Printed",couponParams);
	}
}
}
