/*
 * Base activity whose subclasses log each lifecycle callback at debug level under the ACTIVITY
 * category, tagged with the simple class name and the hex hash code so instances can be told
 * apart. It also keeps MainApplication's current-activity reference: onResume sets it to this
 * instance, and onPause and onDestroy call clearReferences, which resets it to null only while it
 * still points here.
 */
package com.brironix.subaru.drive.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

/**
 * Like {@link Activity} but logs lifecycle events.
 * 
 */
public abstract class DpsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", 
				 getClass().getSimpleName(), 
				 Integer.toHexString(hashCode()));
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", 
				 getClass().getSimpleName(), 
				 Integer.toHexString(hashCode()));
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", 
				 getClass().getSimpleName(), 
				 Integer.toHexString(hashCode()));
		super.onResume();
		// Set after super.onResume returns, so the activity is registered only once it is resumed;
		// the matching clear runs in onPause and onDestroy.
		MainApplication.setCurrentActivity(this);
	}
	
	@Override
	protected void onPause() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", 
				 getClass().getSimpleName(), 
				 Integer.toHexString(hashCode()), 
				 isFinishing());
		// Cleared before super.onPause, so the application no longer points at this activity once
		// it starts to leave the foreground.
		clearReferences();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", 
				 getClass().getSimpleName(), 
				 Integer.toHexString(hashCode()), 
				 isChangingConfigurations());
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", 
				 getClass().getSimpleName(), 
				 Integer.toHexString(hashCode()));
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", 
				 getClass().getSimpleName(), 
				 Integer.toHexString(hashCode()), 
				 isFinishing(),
				 isChangingConfigurations());
		// A second call is harmless: if onPause already cleared the reference, or another activity
		// has registered since, the check in clearReferences leaves it untouched.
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
	    // The equality check keeps a newer activity's registration: if another activity has set
	    // itself current since this one resumed, this instance does not reset it to null.
	    if (currentActivity != null && currentActivity.equals(this)){
	        MainApplication.setCurrentActivity(null);
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", 
				 getClass().getSimpleName(), 
				 Integer.toHexString(hashCode()), 
				 isFinishing(),
				 isChangingConfigurations());
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
