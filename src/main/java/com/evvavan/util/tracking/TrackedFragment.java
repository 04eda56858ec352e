package com.evvavan.util.tracking;

import android.support.v4.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.evvavan.util.EvvavanUtils;

/**
 * Base fragment that starts and ends a Flurry Agent session
 *
 */
public class TrackedFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        // The session is bound to the host activity from getActivity(), not to the fragment.
        FlurryAgent.onStartSession(getActivity(), EvvavanUtils.GetFlurryCode());
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }
}
