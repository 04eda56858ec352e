package com.evvavan.util.tracking;

import android.app.ListActivity;

import com.flurry.android.FlurryAgent;
import com.evvavan.util.EvvavanUtils;

/**
 * Base activity that starts and ends a Flurry Agent session
 *
 */
public class TrackedListActivity extends ListActivity {

    /**
     * The session opens in onStart and closes in onStop, so it spans the time the list is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, EvvavanUtils.GetFlurryCode());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
