/*
 * Support-library counterpart of DpsActivity that logs only resume, pause, destroy and
 * configuration changes. It keeps MainApplication's current-activity reference the same way: set
 * on resume, and cleared on pause and destroy only while it still points to this instance.
 */
package com.brironix.subaru.drive.android.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

public abstract class DpsFragmentActivity extends FragmentActivity {
	
	@Override
	protected void onResume() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", 
				 getClass().getSimpleName(), 
				 Integer.toHexString(hashCode()));
		super.onResume();
		// Registered after super.onResume returns; onPause clears it again before super.onPause
		// runs.
		MainApplication.setCurrentActivity(this);
	}
	
	@Override
	protected void onPause() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause()", 
				 getClass().getSimpleName(), 
				 Integer.toHexString(hashCode()));
		clearReferences();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy()", 
				 getClass().getSimpleName(), 
				 Integer.toHexString(hashCode()));
		clearReferences();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", 
				 getClass().getSimpleName(), 
				 Integer.toHexString(hashCode()));
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * If this is the current activity, clear the application's reference to it
	 * to prevent leaking.
	 */
	private void clearReferences(){
	    Activity currentActivity = MainApplication.getCurrentActivity();
	    // Leaves the reference alone when another activity has since made itself current, so
	    // pausing or destroying this one never unsets a newer activity.
	    if (currentActivity != null && currentActivity.equals(this)){
	        MainApplication.setCurrentActivity(null);
	    }
	}
	
}
