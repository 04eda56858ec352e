/*
 * Shows one circular offer on its own screen. The circular's ID arrives in a bundle extra on the
 * launching intent, and the record is fetched through the shared utilities' data helper. Its
 * title, store brand, description, expiry date, picture and optional original price then fill the
 * layout, and the home button just closes the screen.
 */
package com.evvavan.activities;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvavan.R;
import com.evvavan.data.Circular;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.tracking.TrackedActivity;

public class CircularActivity extends TrackedActivity {

    EvvavanUtils SU = null;
    Circular circular;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.circularlayout);
        
        SU = EvvavanUtils.Instance(this);
        
        // The ID is read from the "circular" bundle extra; a negative value leaves every view with
        // its layout defaults.
        int circularID = getIntent().getBundleExtra("circular").getInt("circularID");
        
        TextView titleCircularTextView = (TextView) findViewById(R.id.titleCircularTextView);
        TextView circularName = (TextView) findViewById(R.id.circularName);
        TextView circularOriginalPriceTextView = (TextView) findViewById(R.id.circularOriginalPriceTextView);
        TextView circularBrandName = (TextView) findViewById(R.id.circularBrandName);
        // The original price is drawn struck through, keeping any paint flags the view already
        // has.
        circularOriginalPriceTextView.setPaintFlags(circularOriginalPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        TextView circularDescription = (TextView) findViewById(R.id.circularDescription);
        TextView circularExpDate = (TextView) findViewById(R.id.circularExpDate);

        ImageView circularPicture = (ImageView) findViewById(R.id.circularPicture);

    	if (circularID >= 0) {
    		circular = SU.GetDataHelper().GetCircularsDBHelper().GetCircular(circularID);
    		titleCircularTextView.setText(circular.GetTitle());
    		circularName.setText(circular.GetTitle());
    		// A price of zero or less hides the view (GONE also frees its space); a price of 4.5
    		// shows as "$4.50".
    		if(circular.GetOriginalPrice() > 0){
    			circularOriginalPriceTextView.setText(String.format("$%.2f",circular.GetOriginalPrice()));
    		}else{
    			circularOriginalPriceTextView.setVisibility(View.GONE);
    		}
    		circularBrandName.setText(circular.GetStoreBrandName());
    		circularDescription.setText(circular.GetDescription());
    		circularExpDate.setText("exp: " + EvvavanUtils.GetUSDateFormatter().format(circular.GetEndDate()));
    		SU.GetImageLoader().DisplayImageOriginalSize(circular.GetOfferImage(), circularPicture);
    		// Tagging the picture with the circular keeps the record reachable from code that
    		// holds only the view.
    		circularPicture.setTag(circular);
    	}
    	
    	ImageButton homeButton=(ImageButton)findViewById(R.id.homeImageButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
    	
    }

}
