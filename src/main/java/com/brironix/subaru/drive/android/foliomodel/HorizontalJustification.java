/*
 * Maps horizontal alignment keywords to enum values and back through toString.
 */
package com.brironix.subaru.drive.android.foliomodel;

public enum HorizontalJustification
{
	LEFT			("left"),
	RIGHT			("right"),
	CENTER			("center");
	
	private String _name;
	
	private HorizontalJustification(String name) { _name = name; }

	@Override
	public String toString() { return _name; }

	public static HorizontalJustification fromString(CharSequence val)
	{
		if (val != null)
		{
			for(HorizontalJustification v : HorizontalJustification.values())
			{
				// contentEquals lets any CharSequence match, exactly and case-sensitively; "Left",
				// null or an unknown word falls through to the exception.
				if(v.toString().contentEquals(val))
					return v;
			}
		}
		
		throw new IllegalArgumentException("Unknown justification value");
	}
}
