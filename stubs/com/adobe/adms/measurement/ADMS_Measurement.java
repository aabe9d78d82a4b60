// Stand-in for the Adobe mobile measurement library (com.adobe.adms.measurement.ADMS_Measurement): sends nothing; it keeps the variables it is given and records each track()/trackLink() call in `hits` as a snapshot of them.
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ADMS_Measurement {
	private static ADMS_Measurement _sharedInstance;

	/**
	 * Variables as set: "reportSuiteIds", "trackingServer", "visitorID", "charSet", "currencyCode",
	 * "offlineTrackingEnabled", "events", "products", "appState", "eVar<n>", "prop<n>". Setting null removes one.
	 */
	private final Map<String, Object> _variables = new HashMap<String, Object>();
	/**
	 * One unmodifiable map per hit: the variables at that moment plus "hitType" ("track" or "trackLink");
	 * a link also holds "linkURL", "linkName", "linkType", its variables and its "contextData" map.
	 */
	public final List<Map<String, Object>> hits = new CopyOnWriteArrayList<Map<String, Object>>();
	/** The activity between startActivity and stopActivity, else null. */
	public volatile Activity activity;

	public static synchronized ADMS_Measurement sharedInstance(Context context) {
		if (_sharedInstance == null) {
			_sharedInstance = new ADMS_Measurement();
		}
		return _sharedInstance;
	}

	public synchronized Map<String, Object> getVariables() {
		return new HashMap<String, Object>(_variables);
	}

	public void startActivity(Activity activity) {
		this.activity = activity;
	}

	public void stopActivity() {
		activity = null;
	}

	public void setProducts(String products) {
		set("products", products);
	}

	public void setAppState(String appState) {
		set("appState", appState);
	}

	public void setEvents(String events) {
		set("events", events);
	}

	public void setVisitorID(String visitorId) {
		set("visitorID", visitorId);
	}

	public void setCharSet(String charSet) {
		set("charSet", charSet);
	}

	public void setCurrencyCode(String currencyCode) {
		set("currencyCode", currencyCode);
	}

	public void setEvar(int index, String value) {
		set("eVar" + index, value);
	}

	public void setProp(int index, String value) {
		set("prop" + index, value);
	}

	public void configureMeasurement(String reportSuiteIds, String trackingServer) {
		set("reportSuiteIds", reportSuiteIds);
		set("trackingServer", trackingServer);
	}

	public void setOfflineTrackingEnabled(boolean enabled) {
		set("offlineTrackingEnabled", enabled);
	}

	/**
	 * Unlike the Adobe library, which sends each hit to the configured tracking server, the only
	 * effect here is the entry in hits.
	 */
	public synchronized void track() {
		Map<String, Object> hit = new HashMap<String, Object>(_variables);
		hit.put("hitType", "track");
		hits.add(Collections.unmodifiableMap(hit));
	}

	public synchronized void trackLink(String linkUrl, String linkName, String linkType,
			Hashtable<String, Object> variables, Hashtable<String, Object> contextData) {
		Map<String, Object> hit = new HashMap<String, Object>(_variables);
		if (variables != null) {
			hit.putAll(variables);
		}
		hit.put("hitType", "trackLink");
		hit.put("linkURL", linkUrl);
		hit.put("linkName", linkName);
		hit.put("linkType", linkType);
		hit.put("contextData", contextData == null ? Collections.emptyMap() : new HashMap<String, Object>(contextData));
		hits.add(Collections.unmodifiableMap(hit));
	}

	private synchronized void set(String name, Object value) {
		if (value == null) {
			_variables.remove(name);
		} else {
			_variables.put(name, value);
		}
	}
}
