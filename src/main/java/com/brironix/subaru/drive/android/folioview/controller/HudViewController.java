/*
 * Shows and hides the reader's HUD, meaning the action bar plus the system status and navigation
 * bars, for an activity displaying a folio. showHud reveals the bars and starts a three-second
 * timer posted on the content view, whose HudTimerTask calls hideHud, and hideHud cancels any
 * pending timer. The activity is held weakly, so every call first checks that it is still alive
 * and otherwise does nothing or reports that the HUD is hidden.
 */
package com.brironix.subaru.drive.android.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.library.model.Marketplace;
import com.brironix.subaru.drive.android.model.Folio;

import java.lang.ref.WeakReference;

public class HudViewController {
	
	/**
	 * A weak reference, so this controller does not keep a finished activity alive.
	 */
	private final WeakReference<Activity> _activity;	
	private final SettingsService _settingsService;

	/**
	 * The pending auto-hide callback, kept so it can be removed from the content view; null when
	 * no timer is pending.
	 */
	private Runnable _hudTimerTask = null;

	HudViewController(Activity activity, SettingsService settingsService) {
		if (activity == null) {
			throw new NullPointerException("Expected a non-null activity!");
		}
		
		_activity = new WeakReference<Activity>(activity);

		_settingsService = settingsService;
	}

	public void initWithFolio(Folio folio) {
		Activity activity = _activity.get();
		if (activity != null) {
			// make sure we show the hud
			activity.requestWindowFeature(Window.FEATURE_ACTION_BAR); //show the action bar by default

			ActionBar actionBar = activity.getActionBar();

			// Show the Up button in the action bar.
	        if (_settingsService.getMarketplace() != Marketplace.SAMSUNG ){
	    		actionBar.setDisplayHomeAsUpEnabled(true);
	        }
	      
			actionBar.setTitle(folio.getMagazineTitle());

			actionBar.setSubtitle(folio.getFolioNumber());

		}
	}
	
	/**
	 * A static nested class, so the posted callback holds only the controller, which it keeps
	 * strongly while the callback is queued.
	 */
	static final class HudTimerTask implements Runnable {

		private final HudViewController _controller;

		HudTimerTask(HudViewController controller) {
			_controller = controller;
		}

		@Override
		public void run() {
			_controller.hideHud();
		}
	}

	public synchronized void startHudTimer() {		
		// Cancelling first ensures only one hide callback is queued, so repeated calls push the
		// hide back to three seconds after the latest one.
		stopHudTimer();		
		_hudTimerTask = new HudTimerTask(this);
		getContentView().postDelayed(_hudTimerTask, 3000);	
	}

	public synchronized void stopHudTimer() {
		if (_hudTimerTask != null) {
			getContentView().removeCallbacks(_hudTimerTask);
			_hudTimerTask = null;
		}
	}

	@SuppressLint("InlinedApi")
	public void hideHud() {
		Activity activity = _activity.get();
		if (activity != null) {
			activity.getActionBar().hide();
		}
		View content = getContentView();
		if (content != null) {
			// Below API 16 only the action bar is hidden, because neither branch sets any system
			// UI flags.
			if (Build.VERSION.SDK_INT >= 19) { // KITKAT
				// Hide the bottom bar (SYSTEM_UI_FLAG_HIDE_NAVIGATION) and also overlay the
				// status bar and bottom bar using FLAG_FULLSCREEN and SYSTEM_UI_FLAG_LAYOUT_STABLE
				// This combination is only available in SDKs >= 19
				
				content.setSystemUiVisibility(
		        		View.SYSTEM_UI_FLAG_LOW_PROFILE
		        		| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		        		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		        		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		        		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);

				// The window flag is added only while the activity has focus.
				if (activity.hasWindowFocus()) {
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
			else if (Build.VERSION.SDK_INT > 15) { // JELLY_BEAN
				content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
													| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
													| View.SYSTEM_UI_FLAG_FULLSCREEN);
				
				if (activity.hasWindowFocus()) {
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
			// The HUD is already hidden, so a pending auto-hide is no longer needed.
			stopHudTimer();
		}
	}

	@SuppressLint("InlinedApi")
	public void showHud() {
		Activity activity = _activity.get();
		if (activity != null) {
			activity.getActionBar().show();
			if (Build.VERSION.SDK_INT > 15) { // JELLY_BEAN
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}

		View content = getContentView();
		if (content != null) {
			// The layout flags are kept so the content does not shift when the bars reappear,
			// while the hide and immersive flags are dropped.
			if (Build.VERSION.SDK_INT >= 19) { //KITKAT
				// Proper combination of flags to show the status bar & bottom bar removing the IMMERSIVE mode
				content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
			else if (Build.VERSION.SDK_INT > 15) { // JELLY_BEAN
				content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
			// Restarting the timer makes a shown HUD hide itself again after three seconds.
			startHudTimer();
		}
	}

	public boolean hudIsVisible() {		
		Activity activity = _activity.get();
		if (activity != null) {
			// The action bar's state stands for the whole HUD, and a collected activity counts as
			// hidden.
			return activity.getActionBar().isShowing();
		}				
		return false;
	}

	private View getContentView() {
		Activity activity = _activity.get();
		if (activity == null) {
			return null;
		}
		else {
			// android.R.id.content is the activity's root content view, which hosts the timer
			// callbacks and the system UI flags.
			return activity.findViewById(android.R.id.content);
		}
	}

}
