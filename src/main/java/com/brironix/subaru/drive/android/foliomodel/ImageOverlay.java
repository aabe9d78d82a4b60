/*
 * Describes an image overlay: image and PDF thumbnail assets for each orientation, plus colour,
 * scaling and alignment settings. Scaling defaults to NONE and both alignments to CENTER.
 */
package com.brironix.subaru.drive.android.foliomodel;

public class ImageOverlay extends Overlay
{
	public int backgroundColor = 0;
	public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
	public VerticalJustification verticalJustification = VerticalJustification.CENTER;
	public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
	
	public Asset portraitAsset;
	public Asset landscapeAsset;
	public Asset portraitPdfThumbnail;
	public Asset landscapePdfThumbnail;
    public int pdfBackgroundColor = 0xFFFFFFFF;

	public ImageOverlay(String id)
	{
		super(id);
	}
}
