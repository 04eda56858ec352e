/*
 * Lets the user view and change the stored email address. onCreate reads the current user once and
 * shows either a read-only email display or the edit form, depending on whether the stored address
 * passes validation. The edit button switches to the form. Submit validates the typed address,
 * saves it to the local user record, then runs UpdateUserEmailTask. That task sends the user,
 * device and location data to the CreateUser service and closes the screen whatever the reply.
 */
package com.evvavan.activities;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvavan.R;
import com.evvavan.data.Coupon;
import com.evvavan.data.User;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.tracking.TrackedActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends TrackedActivity {

	Coupon coupon;
	EvvavanUtils SU = null;
	/**
	 * The single user object read in onCreate; submit mutates its email before starting the task,
	 * so the task body carries the new address.
	 */
	private User StoredUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settingslayout);

		SU = EvvavanUtils.Instance(this);
		// Get current user information
		StoredUser = SU.GetCurrentUser();
		
		// Associate action to Home button click
		ImageButton homeButton = (ImageButton) findViewById(R.id.homeImageButton);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    finish();
			}
		});
		
		// Check for existing email
		boolean validEmail =  (StoredUser.getEmail() != null && StoredUser.getEmail().length() > 0 && SU.CheckEmail(StoredUser.getEmail()));

		if (validEmail) {
			
			RelativeLayout editRelativeLayout = (RelativeLayout) findViewById(R.id.editRelativeLayout);
			RelativeLayout showEmailRelativeLayout = (RelativeLayout) findViewById(R.id.showEmailRelativeLayout);

			editRelativeLayout.setVisibility(RelativeLayout.GONE);
			showEmailRelativeLayout.setVisibility(RelativeLayout.VISIBLE);	

			EditText emailEditView = (EditText) findViewById(R.id.emailEditView);
			// The edit box is prefilled so that tapping edit shows the current address ready to
			// change.
			emailEditView.setText(StoredUser.getEmail());

			TextView editEmailTextView = (TextView) findViewById(R.id.editEmailTextView);
			editEmailTextView.setText(StoredUser.getEmail());
		}

		// Set onclick listeners
		// Associate action to Submit button click
		ImageButton submitImageButton = (ImageButton) findViewById(R.id.submitImageButton);
		submitImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				//Checks for valid email address
				EditText emailEditView = (EditText) findViewById(R.id.emailEditView);
				String email = emailEditView.getText().toString();
				// An empty field short-circuits before CheckEmail is called.
				boolean validEmail =  (email.length() > 0 && SU.CheckEmail(email));

				if (validEmail)
				{
					// The local record is updated before the network call, so it keeps the new
					// address even if the later request fails.
					StoredUser.setEmail(email);
					SU.GetDataHelper().GetUserDBHelper().UpdateUser(StoredUser);
					UpdateUserEmailTask UserEmailTask = new UpdateUserEmailTask();
					UserEmailTask.execute("");	
				}
				else
					Toast.makeText(getApplicationContext(), "Incorrect email address", Toast.LENGTH_SHORT).show();

			}
		});
		
		// Associate action to Edit button click
		ImageButton editEmailImageButton = (ImageButton) findViewById(R.id.editEmailImageButton);
		// Reverses the visibility switch made in onCreate; nothing is saved until submit is
		// pressed.
		editEmailImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				//Show edit layout and hide email display
				RelativeLayout editRelativeLayout = (RelativeLayout) findViewById(R.id.editRelativeLayout);
				RelativeLayout showEmailRelativeLayout = (RelativeLayout) findViewById(R.id.showEmailRelativeLayout);
				
				editRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
				showEmailRelativeLayout.setVisibility(RelativeLayout.GONE);

			}
		});
		
	}

	private class UpdateUserEmailTask extends AsyncTask<String, Void, String>{
		protected String doInBackground(String... params) {

			//Start building Post parameters to forward to Server
			JSONObject jObject = new JSONObject();
			try{
				// Start building data structure and add params
				JSONObject JsonObj = new JSONObject();

				// Without a user, the body still carries device id, client version, phone info and
				// location, but no userguid, email or registration id.
				if (StoredUser != null)
				{
					JsonObj.put("userguid", StoredUser.getUserGUID());

					if (StoredUser.getEmail() != null)
						JsonObj.put("email", StoredUser.getEmail());
					
					//Add notification registration id
					JsonObj.put("notificationregistrationid", SU.GetNotificationRegistrationID());

				}

				//Add device id
				String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
				JsonObj.put("deviceid", android_id);
				JsonObj.put("client_version", SU.GetClientVersion());
				// Joins three Build values as "Carrier:<brand>,Model:<model>,Firmware:<release>".
				String phone_info = String.format("Carrier:%s,Model:%s,Firmware:%s", Build.BRAND, Build.MODEL, Build.VERSION.RELEASE);
				JsonObj.put("phone_info",phone_info);
				JsonObj.put("lat",SU.GetLatitude());
				JsonObj.put("lon", SU.GetLongitude());
				
				jObject.put("data", JsonObj);
			}	
			catch(JSONException e) {
				e.printStackTrace();
				LogManager.Error("UpdateUserEmailTask",e);
			}
			// Uses the CreateUser call to push the updated user data; it is sent even if building
			// the JSON threw above.
			return EvvavanUtils.HTTPRequest("CreateUser", "http://tempuri.org/IEvvavanService/CreateUser", jObject.toString());
		}

		/**
		 * finish runs for any result, so the screen closes after every reply; the logged result is
		 * the only record of how the request went.
		 */
		protected void onPostExecute(String result) {
			LogManager.Info("UpdateUserEmail - " + result);
			
			// Finish activity
			finish();
		}
	}
}
