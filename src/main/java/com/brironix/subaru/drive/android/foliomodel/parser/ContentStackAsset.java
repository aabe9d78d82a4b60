/*
 * Groups the content, scrubber and thumbnail renditions of one stack asset; all three start null.
 */
package com.brironix.subaru.drive.android.foliomodel.parser;

class ContentStackAsset {
	public AssetRendition content;
	public AssetRendition scrubber;
	public AssetRendition thumbnail;
}
