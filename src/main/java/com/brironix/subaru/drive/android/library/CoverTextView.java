/*
 * A TextView whose typeface and three text colors are read from XML attributes once, at
 * construction; it starts in the default color, and callers switch among the colors with the three
 * setters.
 */
package com.brironix.subaru.drive.android.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brironix.subaru.drive.android.R;

public class CoverTextView extends TextView {
	
	private int _defaultColor;
	private int _highlightColor;
	private int _darkColor;

	public CoverTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		processAttributes(context, attrs);
	}

	public CoverTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		processAttributes(context, attrs);
	}

	/**
	 * Indices 0 to 3 are positions in the CoverTextView styleable (font name, default, highlight,
	 * dark); each color falls back to the given resource when unset.
	 */
	private void processAttributes(Context context, AttributeSet attrs) {
		
		// Get colors from resources
		final Resources resources = context.getResources();
		
		// Get attributes from xml
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);
		
		// Set typeface
		String fontName = ta.getString(0);
		if (fontName == null)
		{
			// Use regular font as default, if none specified
			fontName = "Roboto-Regular";
		}
		// Loads fonts/<name>.ttf from assets, for example fonts/Roboto-Regular.ttf when no font
		// attribute is set.
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
		if (tf != null) {
			this.setTypeface(tf);
		}
		
		// Set default color
		_defaultColor = resources.getColor(ta.getResourceId(1, R.color.foliocover_text));
		
		// Get highlight and dark colors from attributes
		_highlightColor = resources.getColor(ta.getResourceId(2, android.R.color.holo_blue_bright));
		_darkColor = resources.getColor(ta.getResourceId(3, R.color.foliocover_text_dark));
		setDefaultColor();
		
		// Recycle only after the last read; the array must not be used afterwards.
		ta.recycle();
	}
	
	public void setDefaultColor() {
		this.setTextColor(_defaultColor);
	}
	
	public void setHighlightColor() {
		this.setTextColor(_highlightColor);
	}

	public void setDarkColor() {
		this.setTextColor(_darkColor);
	}
}
