package com.evvavan.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evvavan.activities.EvvavanActivity;

/**
 * 
 * Broadcast receiver which should be invoked when
 * new push notification received. Invokes activity
 * reload data.
 *
 */
public class PushReceiver extends BroadcastReceiver {

	private Activity activity;

	public PushReceiver(Activity currentActivity){
		activity=currentActivity;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		// Only a EvvavanActivity reacts, reloading receipts with true; other activities ignore the
		// push.
		if(activity.getClass() == EvvavanActivity.class){
			((EvvavanActivity)activity).ReloadReceipts(true);
		}
	}
	
	/**
	 * Filter of push notification intent. 
	 *
	 */
	public static class PushFilter extends IntentFilter {

		private static final int DEFAULT_PUSH_PRIORITY = 1;		
		
		/**
		 * Constructor of the default filter.
		 */
		public PushFilter() {
			this(DEFAULT_PUSH_PRIORITY);
		}
	
		/**
		 * Constructor. Define the filter properties. 
		 * @param priority - the filter priority.
		 */
		public PushFilter(int priority) {
			// Matches intents whose action is the plain string "push".
			super("push");
			// For ordered broadcasts, higher-priority receivers run first; the default here is 1.
			setPriority(priority);
		}
	}

}
