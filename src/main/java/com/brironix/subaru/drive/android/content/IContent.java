package com.brironix.subaru.drive.android.content;

import android.view.View;

import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;

/**
 * The Interface IContent.
 */
public interface IContent {
	
	/**
	 * Gets the view.
	 */
	public View getView();
	/**
	 * Get the lifecycle Delegate-Object for this class
	 */
	public IContentLifecycle getLifecycleDelegate();
	/**
	 * Sets the View's layer type
	 */
	public boolean setLayerType(int layerType);
	/**
	 * Gets the memory estimate for this view. 
	 */
	public int getMemoryEstimate(IContentLifecycle.LifecycleState componentTrimLevel);
}
