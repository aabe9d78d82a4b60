/*
 * Binding record of strings: a target, an attribute and value to compare, and an attribute with
 * values for the match and no-match outcomes.
 */
package com.brironix.subaru.drive.android.foliomodel;

public class MatchOverlayBinding implements IOverlayBinding
{
	public String target;
	public String attributeToMatch;
	public String valueToMatch;
	public String attributeToSet;
	public String valueToSetIfMatch;
	public String valueToSetIfNoMatch;
}
