/*
 * Names the three asset kinds and their string forms; HTML's string form is web, not html.
 */
package com.brironix.subaru.drive.android.foliomodel.parser;

enum AssetType {
	RASTER("raster"),
	PDF("pdf"),
	HTML("web");
	
	private String _name;
	
	private AssetType(String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	/**
	 * The lookup ignores case, so "PDF" and "pdf" both give PDF; an unknown string throws
	 * IllegalArgumentException, and a null argument fails on the equalsIgnoreCase call.
	 */
	static AssetType fromString(String fromString) {
		for(AssetType type: values()) {
			if(fromString.equalsIgnoreCase(type.toString())) {
				return type;
			}
		}
		
		throw new IllegalArgumentException("Unknown asset type");
	}
}
