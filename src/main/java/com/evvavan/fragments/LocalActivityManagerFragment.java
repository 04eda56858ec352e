package com.evvavan.fragments;

import com.evvavan.util.tracking.TrackedFragment;

/**
 * Base class of the app's fragments; sessions are tracked through TrackedFragment.
 */
public class LocalActivityManagerFragment extends TrackedFragment {
}
