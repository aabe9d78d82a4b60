/*
 * Maps image scaling keywords to enum values and back through toString.
 */
package com.brironix.subaru.drive.android.foliomodel;

public enum ScalingBehavior
{
	ISOMORPHIC			("isomorphic"),
	ANISOMORPHIC		("anisomorphic"),
	NONE				("none");
	
	private String _name;
	
	private ScalingBehavior(String name) { _name = name; }
	
	@Override
	public String toString() { return _name; }

	public static ScalingBehavior fromString(CharSequence val)
	{
		if (val != null)
		{
			for(ScalingBehavior v : ScalingBehavior.values())
			{
				// contentEquals accepts any CharSequence and compares exactly, so "None", null or
				// an unknown word ends in IllegalArgumentException.
				if(v.toString().contentEquals(val))
					return v;
			}
		}
			
		throw new IllegalArgumentException("Unknown scaling behavior");
	}
}
