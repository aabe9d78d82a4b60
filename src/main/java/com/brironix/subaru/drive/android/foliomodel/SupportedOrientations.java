package com.brironix.subaru.drive.android.foliomodel;

public enum SupportedOrientations
{
	/**
	 * The names map as NONE to "never" and BOTH to "always", so the enum names and the parsed
	 * strings differ.
	 */
	NONE				("never"),
	BOTH				("always"),
	LANDSCAPE_ONLY		("landscape"),
	PORTRAIT_ONLY		("portrait");
	
	private String _name;
	
	private SupportedOrientations(String name) { _name = name; }

	@Override
	public String toString() { return _name; }
	
	public static SupportedOrientations fromString(String val)
	{
		if(val != null)
		{
			for(SupportedOrientations v : values())
			{
				if(val.equalsIgnoreCase(v.toString()))
					return v;
			}
		}
		
		throw new IllegalArgumentException("Unknown orientation");
	}
	
	/**
	 * @param l the left operand of the intersection operator
	 * @param r the right operand of the intersection operator
	 * @return the lowest common denominator of orientations supported by the specified operands.
	 */
	public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations l, SupportedOrientations r)
	{
		// A null operand counts the same as NONE.
		if (l == null || l == NONE || r == null || r == NONE)
			return NONE;

		// BOTH is the identity: BOTH with PORTRAIT_ONLY gives PORTRAIT_ONLY, while LANDSCAPE_ONLY
		// with PORTRAIT_ONLY gives NONE.
		if (l == BOTH)
			return r;
		else if (r == BOTH)
			return l;
		else if (l == r)
			return l;
		
		return NONE;
	}
}
