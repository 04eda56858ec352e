/*
 * Shows the splash screen until a user is available, then opens EvvavanActivity. onCreate starts a
 * polling thread, loads the locally stored user and any referral campaign data, and then runs
 * GetUserTask. That task posts a CreateUser request in the background and hands the response to
 * ProcessUserData on the main thread. ProcessUserData sets CurrentUser, which ends the polling
 * loop. If 60 seconds pass with no server user, the thread falls back to the stored user, or shows
 * an error and exits when there is none.
 */
package com.evvavan.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;
import com.evvavan.R;
import com.evvavan.data.User;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.tracking.ReferralReceiver;
import com.evvavan.util.tracking.TrackedActivity;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends TrackedActivity {

    /**
     * Keeps the wait loop running, and waited only grows while this is true, so the loop ends as
     * soon as it turns false.
     */
    protected boolean _active = true;
    /**
     * Caps the wait in milliseconds: 60000 / 100 = 600 polls of 100 ms.
     */
    protected int _MaxSplashTime = 60000;
    EvvavanUtils SU;
    /**
     * Written on the main thread by ProcessUserData and read by the splash thread; once it is
     * non-null, the wait loop ends.
     */
    User CurrentUser = null;
    /**
     * The user saved on the device from an earlier run, read in onCreate; it is the fallback
     * whenever the server gives no user.
     */
    User StoredUser = null;
    /**
     * Every entry of the referral prefs file; it is sent with the CreateUser request and, on a
     * first run, logged as an event.
     */
    private Map<String, ?> CampaignData = null;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splashscreenlayout);

        SU = EvvavanUtils.Instance(this);

        //send logged errors if any
        ExceptionHandler.register(this, "http://dev.app.example:8081/ErrorReport/server.php");


        // Checks every 100 ms whether ProcessUserData has produced CurrentUser, and decides in
        // finally where to go next.
        Thread splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    while (_active && CurrentUser == null && waited < _MaxSplashTime) {
                        sleep(100);
                        if (_active)
                            waited += 100;
                    }
                } catch (InterruptedException e) {
                    // interrupted: continue with whichever user is available
                } finally {
                    // The server answered in time, so the app continues with the user that
                    // ProcessUserData built.
                    if (CurrentUser != null) {
                        Intent intent = new Intent(SplashScreenActivity.this, EvvavanActivity.class);
                        startActivity(intent);
                        FlurryAgent.setUserId(Integer.toString(CurrentUser.getUserID()));
                        finish();
                    } else {
                        // Timeout or interrupt with no server user: continue only if a stored user
                        // exists.
                        if (StoredUser == null) {
                            // do not allow to continue to app if there is no stored user
                            LogManager.Error("onCreate - Could not retrieve user, exiting");

                            // NoConnectionExit changes views, so it is posted to the main looper
                            // instead of running on this thread.
                            Handler refresh = new Handler(Looper.getMainLooper());
                            refresh.post(new Runnable() {
                                public void run() {
                                    NoConnectionExit();
                                }
                            });

                        } else {
                            // Adopts the stored user as an existing (not new) user and writes it
                            // back to the user database before continuing.
                            CurrentUser = StoredUser;
                            SU.SetIsNewUser(false);

                            SU.GetDataHelper().GetUserDBHelper().UpdateUser(CurrentUser);


                            Intent intent = new Intent(SplashScreenActivity.this, EvvavanActivity.class);
                            startActivity(intent);
                            FlurryAgent.setUserId(Integer.toString(CurrentUser.getUserID()));
                            finish();
                        }
                    }
                }
            }

        };
        // Started before StoredUser and CampaignData are loaded; it reads StoredUser only after
        // the wait loop has ended.
        splashTread.start();

        StoredUser = SU.GetCurrentUser();

        // search for referral campaign
        CampaignData = null;
        // Reads the prefs file that ReferralReceiver uses; if it holds any entries, this run is
        // treated as coming from a campaign install.
        SharedPreferences settings = this.getSharedPreferences(ReferralReceiver.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null)
            CampaignData = settings.getAll();

        //get user from service using the shared var to check if this is the first execution after a campaign install.
        GetUserTask task = new GetUserTask();
        task.execute("");
    }

    // this function will notify the user about Network error and will exit the app
    private void NoConnectionExit() {
        // Shows the error on the splash layout; this must run on the main thread.
        TextView errorTextView = (TextView) findViewById(R.id.errorTextView);
        errorTextView.setText("Could not retrieve user, exiting");
        errorTextView.invalidate();

        // Closes after five seconds without holding the main thread, so the message is drawn.
        errorTextView.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 5000);
    }


    /**
     * Handles the CreateUser response string; a null response means the request failed.
     */
    protected void ProcessUserData(String jSonData) {
        if (jSonData == null) {
            LogManager.Error("onCreate - Could not retrieve user, exiting");

            // Falls back to the stored user and sets CurrentUser, which lets the waiting thread
            // continue at once instead of timing out.
            if (StoredUser != null) {
                CurrentUser = StoredUser;
                SU.SetIsNewUser(false);

                SU.GetDataHelper().GetUserDBHelper().UpdateUser(CurrentUser);
                // Registers for push only when the stored registration id is an empty string.
                if (SU.GetNotificationRegistrationID().length() == 0)
                    SU.RegisterPushNotifications(this);

                FlurryAgent.setUserId(CurrentUser.getUserGUID());
                return;
            } else {
                // do not allow to continue to app if there is no stored user
                LogManager.Error("onCreate - Could not retrieve user, exiting");

                Handler refresh = new Handler(Looper.getMainLooper());
                refresh.post(new Runnable() {
                    public void run() {
                        NoConnectionExit();
                    }
                });
            }
        }

        try {
            JSONObject obj = new JSONObject(jSonData);

            // Expects {"data":{"user":{...}}}; if either key is missing, getJSONObject throws, the
            // catch below logs it, CurrentUser stays null, and the splash thread waits out its
            // timeout.
            JSONObject usr = obj.getJSONObject("data").getJSONObject("user");
            if (usr != null) {
                CurrentUser = new User(usr);

                // With no stored user, the server user is added as a new user; otherwise the
                // existing row is updated.
                if (StoredUser == null) {
                    SU.SetIsNewUser(true);
                    SU.GetDataHelper().GetUserDBHelper().AddUser(CurrentUser);
                } else {
                    SU.SetIsNewUser(false);
                    SU.GetDataHelper().GetUserDBHelper().UpdateUser(CurrentUser);
                }

                SU.SetUser(CurrentUser);

                FlurryAgent.setUserId(CurrentUser.getUserGUID());
                if (SU.GetNotificationRegistrationID().length() == 0)
                    SU.RegisterPushNotifications(this);
            }
        } catch (JSONException e1) {
            LogManager.Error("ProcessUserData", e1);
        } catch (Exception e1) {
            LogManager.Error("ProcessUserData", e1);
        }
    }

    /**
     * This class is for task to retrieve existing user from service.
     */
    private class GetUserTask extends AsyncTask<String, Void, String> {
        /**
         * Builds the request body {"data":{...}} from the stored user, the device and the campaign
         * data, then posts it to CreateUser.
         */
        @Override
        protected String doInBackground(String... params) {

            JSONObject jObject = new JSONObject();
            try {
                JSONObject JsonObj = new JSONObject();

                // A returning user is identified by GUID, email when present, and the push
                // registration id.
                if (StoredUser != null) {
                    JsonObj.put("userguid", StoredUser.getUserGUID());

                    if (StoredUser.getEmail() != null)
                        JsonObj.put("email", StoredUser.getEmail());

                    JsonObj.put("notificationregistrationid", SU.GetNotificationRegistrationID());
                } else {


                    // A first run with campaign data records a FirstExecution event before the
                    // request.
                    if (CampaignData != null) {
                        FlurryAgent.logEvent("FirstExecution", CampaignData);
                    }
                }
                String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                JsonObj.put("deviceid", androidID);

                JsonObj.put("client_version", SU.GetClientVersion());

                JsonObj.put("phone_info", String.format("Carrier:%s,Model:%s,Firmware:%s", Build.BRAND, Build.MODEL, Build.VERSION.RELEASE));

                // Copies each campaign entry as a string field; lat and lon are put afterwards, so
                // they replace any campaign keys with those names.
                if (CampaignData != null) {

                    Iterator<?> it = CampaignData.entrySet().iterator();
                    while (it.hasNext()) {
                        @SuppressWarnings("rawtypes")
                        Map.Entry pair = (Map.Entry) it.next();
                        String entryValue = pair.getValue().toString();
                        if (entryValue != null)
                            JsonObj.put((String) pair.getKey(), entryValue);
                    }
                }

                JsonObj.put("lat", SU.GetLatitude());
                JsonObj.put("lon", SU.GetLongitude());

                jObject.put("data", JsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
                LogManager.Error("GetUserTask", e);
            }

            // If building the JSON failed, whatever was put so far is still sent; the result
            // string, or null, goes to onPostExecute.
            return EvvavanUtils.HTTPRequest("CreateUser", "http://tempuri.org/IEvvavanService/CreateUser", jObject.toString());
        }

        @Override
        protected void onPostExecute(String result) {
            LogManager.Info("GetUserTask - " + result);
            ProcessUserData(result);
        }
    }
}
