package com.brironix.subaru.drive.android.content;

import android.graphics.Rect;

/**
 * Content that can be rescaled. Containers pass a viewport rectangle relative to the child, or
 * null when the child needs none.
 */
public interface IScalableContent {

	/**
	 * Initiate a rescaling of the content according to the scalingFactors
	 * @param scale the new scale factor.
	 * @param calculateRect forces the rescaling even when the scale factor
	 * 					is unchanged
	 */
	public void setScalingFactor(float scaleLimit, float scale, Rect viewportRect, boolean calculateRect);
	
	/**
	 * Updates only the viewport of content that is already scaled.
	 */
	public void setViewportWhenScaled(Rect viewportRect, boolean calculateRect);

}
