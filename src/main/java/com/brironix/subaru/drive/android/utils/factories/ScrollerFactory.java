package com.brironix.subaru.drive.android.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Object factory for instantiation of {@link OverScroller}.
 */
@Singleton
public class ScrollerFactory
{
	/**
	 * This class SHOULD only be created via dependency injection where needed.
	 */
	@Inject
	public ScrollerFactory(){}
	
	/**
	 * Creates a new over scroller from given container context
	 */
	public OverScroller createOverScroller(Context context)
	{
		// A new scroller on every call, so instances are never shared between views.
		return new OverScroller(context);
	}
}
