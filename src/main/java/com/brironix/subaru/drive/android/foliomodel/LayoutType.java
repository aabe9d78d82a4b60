/*
 * Maps layout direction keywords to enum values and back.
 */
package com.brironix.subaru.drive.android.foliomodel;

public enum LayoutType
{
	VERTICAL			("vertical"),
	HORIZONTAL			("horizontal");

	private String _name;
	
	private LayoutType(String name) { _name = name; }

	@Override
	public String toString() { return _name; }
	
	public static LayoutType fromString(String val)
	{
		if(val != null)
		{
			for(LayoutType v : values())
			{
				// Matching ignores case, so "Vertical" yields VERTICAL; null or any other word
				// throws instead of returning a default.
				if(val.equalsIgnoreCase(v.toString()))
					return v;
			}
		}
		throw new IllegalArgumentException("Unknown layout");
	}
}
