/*
 * Lists each overlay kind with the exact string that stands for it; several strings differ from
 * the constant names, such as 360, imagepan and scrollable frame with its space.
 */
package com.brironix.subaru.drive.android.foliomodel.parser;

public enum OverlayType {
	AD("ad"),
	APPLICATION("application"),
	AUDIO("audio"),
	BUTTON("button"),
	CONTAINER("container"),
	HYPERLINK("hyperlink"),
	IMAGE("image"),
	IMAGE_PAN("imagepan"),
	IMAGE_SEQUENCE("360"),
	PANORAMA("panorama"),
	SCROLLABLE_FRAME("scrollable frame"),
	SLIDESHOW("slideshow"),
	VIDEO("video"),
	WEBVIEW("webview");
	
	private String _name;
	
	private OverlayType(String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	/**
	 * Uses exact, case-sensitive equals, so "Video" or "scrollable_frame" is rejected; null or any
	 * unknown string throws IllegalArgumentException rather than returning null.
	 */
	public static OverlayType fromString(String fromString) {
		if (fromString != null) {
			for(OverlayType type : values()) {
				if(fromString.equals(type.toString())) {
					return type;
				}
			}
		}
		
		throw new IllegalArgumentException("Unknown overlay type");
	}
}
