// Stand-in for the com.adobe.widget progress view library: a framework ProgressBar styled by the app's ProgressBar attributes.
package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.brironix.subaru.drive.android.R;

public class ProgressBar extends android.widget.ProgressBar {

	public ProgressBar(Context context) {
		this(context, null);
	}

	public ProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.progressBarStyle);
	}

	public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyle, 0);
		Drawable drawable = a.getDrawable(R.styleable.ProgressBar_progressDrawable);
		if (drawable != null) {
			setProgressDrawable(drawable);
		}
		drawable = a.getDrawable(R.styleable.ProgressBar_indeterminateDrawable);
		if (drawable != null) {
			setIndeterminateDrawable(drawable);
		}
		setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
		setProgress(a.getInt(R.styleable.ProgressBar_progress, getProgress()));
		setSecondaryProgress(a.getInt(R.styleable.ProgressBar_secondaryProgress, getSecondaryProgress()));
		setIndeterminate(a.getBoolean(R.styleable.ProgressBar_indeterminate, isIndeterminate()));
		a.recycle();
	}
}
