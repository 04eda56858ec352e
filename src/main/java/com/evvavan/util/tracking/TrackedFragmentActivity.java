/*
 * Pairs each onStart with a Flurry session start and each onStop with its end, so a subclass that
 * overrides either hook must call super to keep them balanced.
 */
package com.evvavan.util.tracking;

import android.support.v4.app.FragmentActivity;

import com.flurry.android.FlurryAgent;
import com.evvavan.util.EvvavanUtils;

/**
 * Base activity that starts and ends a Flurry Agent session
 */
public class TrackedFragmentActivity extends FragmentActivity {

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
