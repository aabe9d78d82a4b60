/*
 * Holds the settings of an ad slot: slot name, provider, targeting and blocking keywords, and
 * key-value pairs. The linked collections keep entries in insertion order.
 */
package com.brironix.subaru.drive.android.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay
{
	public String slotName = "";

	public Set<String> keywords = new LinkedHashSet<String>();
	public Set<String> blockingKeywords = new LinkedHashSet<String>();

	public Map<String, String> keyValues = new LinkedHashMap<String, String>();

	public String provider = "";

	public AdOverlay(String id)
	{
		super(id);
	}
}
