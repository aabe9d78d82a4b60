package com.brironix.subaru.drive.android.model;

/**
 * This is an enum to specify the Orientation value
 * 
 */
public enum Orientation
{
	PORTRAIT("Portrait"), LANDSCAPE("Landscape");

	String _orientation;

	Orientation(String value)
	{
		_orientation = value;
	}

	/**
	 * Returns the display value, such as "Portrait", not the constant name.
	 */
	public String toString()
	{
		return _orientation;
	}

}
