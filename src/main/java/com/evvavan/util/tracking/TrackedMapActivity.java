package com.evvavan.util.tracking;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;
import com.evvavan.util.EvvavanUtils;

/**
 * Base activity that starts and ends a Flurry Agent session, for showing maps
 *
 */
public class TrackedMapActivity extends MapActivity {

    /**
     * The session opens in onStart and closes in onStop, matching the other tracked base classes.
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

    /**
     * MapActivity requires this method; false declares that no route is displayed.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

}
