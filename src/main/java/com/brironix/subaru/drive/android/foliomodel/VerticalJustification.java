/*
 * Maps the lowercase strings top, bottom and center to justification values, and each value back
 * to its string through toString.
 */
package com.brironix.subaru.drive.android.foliomodel;

public enum VerticalJustification {
	TOP("top"),
	BOTTOM("bottom"),
	CENTER("center");
	
	private String _name;
	
	private VerticalJustification(String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	/**
	 * The match is exact and case-sensitive through contentEquals, so "Top" fails; a null or
	 * unmatched value throws IllegalArgumentException and never returns null.
	 */
	public static VerticalJustification fromString(CharSequence value) {
		if (value != null) {
			for (VerticalJustification type: values()) {
				if (type.toString().contentEquals(value)) {
					return type;
				}
			}
		}

        throw new IllegalArgumentException("Unknown justification value");
	}
}
