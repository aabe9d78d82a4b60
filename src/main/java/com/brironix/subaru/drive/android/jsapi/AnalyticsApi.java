/*
 * Relays analytics events sent from the JavaScript side of the bridge to the tracker service. call
 * reads a method name and an event object with its variables. It maps the two purchase methods to
 * fixed purchase event types, and maps custom events to one of ten custom types through
 * getCustomEventType. It then forwards the variable values. Malformed actions and unknown methods
 * are only logged and never thrown back to the caller.
 */
package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.analytics.PurchaseType;
import com.brironix.subaru.drive.android.analytics.TrackEventType;
import com.brironix.subaru.drive.android.analytics.TrackerService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
  This class is the "bridge" equivalent of AnalyticsService.js. It forwards
  analytics tracking calls from javascript to the tracker service.

  Members:
    - call(JsApiAction)
      Handles method calls originating from the AnalyticsService.js

    - getName()
      Provides the bridge channel name

    - getInitJson()
      Provides the json for initializing the bridge channel
 */
@Singleton
public class AnalyticsApi extends JsApiService
{
    /**
     * Set once by the constructor; every tracking call in call goes through it.
     */
    TrackerService _trackerService;

    @Inject
    AnalyticsApi(TrackerService trackerService)
    {
        _trackerService = trackerService;
    }

    /**
     * The bridge channel name
     */
    @Override
    public String getName()
    {
        // The same string becomes the path sent in getInitJson.
        return "analyticsService";
    }

    /**
     * Provides the json for initializing the bridge channel.
     */
    @Override
    protected JSONObject getInitJson()
    {
        // Stays null if building fails, so callers get null rather than a partial object.
        JSONObject json = null;

        try
        {
            json = new JSONObject();
            // Only the path is sent; unlike the other channels, no update object is included.
            json.put("path", getName());
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }
        return json;
    }

    /**
     * Handles method calls originating from the AnalyticsService.js
     */
    @Override
    protected void call(JsApiAction jsApiAction)
    {
        try
        {
            // getString and getJSONObject throw JSONException when a key is missing. An action
            // without method, event or event.variables therefore reaches the catch below, and
            // nothing is tracked.
            String method = jsApiAction.data.getString("method");
            JSONObject event = jsApiAction.data.getJSONObject("event");
            JSONObject variables = event.getJSONObject("variables");

            if (method.equals("trackPurchaseStart"))
            {
                // Missing variables become empty strings because optString falls back to "". The
                // start event sends "" in the price slot where the completion call passes
                // purchasePrice. Both calls pass "" and two nulls in the same fixed slots.
                _trackerService.trackFolioPurchaseExtra(
                    TrackEventType.FOLIO_PURCHASE_START,
                    PurchaseType.fromString(variables.optString("entitlementCategory")),
                    variables.optString("productId"),
                    "",
                    variables.optString("folioManifestId"),
                    "",
                    null,
                    null,
                    variables.optString("screenId"),
                    variables.optString("stackId"),
                    variables.optString("stackTitle"),
                    variables.optString("customVariable1"),
                    variables.optString("customVariable2"),
                    variables.optString("customVariable3"),
                    variables.optString("customVariable4"),
                    variables.optString("customVariable5"),
                    variables.optString("customVariable6"),
                    variables.optString("customVariable7"),
                    variables.optString("customVariable8"),
                    variables.optString("customVariable9"),
                    variables.optString("customVariable10")
                );
            }
            else if (method.equals("trackPurchaseComplete"))
            {
                // Same argument order as the start event, with FOLIO_PURCHASE_COMPLETE as the type
                // and purchasePrice filled in.
                _trackerService.trackFolioPurchaseExtra(
                    TrackEventType.FOLIO_PURCHASE_COMPLETE,
                    PurchaseType.fromString(variables.optString("entitlementCategory")),
                    variables.optString("productId"),
                    "",
                    variables.optString("folioManifestId"),
                    variables.optString("purchasePrice"),
                    null,
                    null,
                    variables.optString("screenId"),
                    variables.optString("stackId"),
                    variables.optString("stackTitle"),
                    variables.optString("customVariable1"),
                    variables.optString("customVariable2"),
                    variables.optString("customVariable3"),
                    variables.optString("customVariable4"),
                    variables.optString("customVariable5"),
                    variables.optString("customVariable6"),
                    variables.optString("customVariable7"),
                    variables.optString("customVariable8"),
                    variables.optString("customVariable9"),
                    variables.optString("customVariable10")
                );
            }
            else if (method.equals("trackCustomEvent"))
            {
                // The custom event name is read from the event object itself, not from its
                // variables; for example, analyticsEvent "customEvent3" selects CUSTOM_EVENT3.
                TrackEventType type = getCustomEventType(event.optString("analyticsEvent"));
                // An unrecognised name such as "customEvent11" yields null, and the event is
                // dropped without a log entry.
                if (type != null)
                {
                    _trackerService.trackCustom(
                        type,
                        variables.optString("productId"),
                        variables.optString("folioManifestId"),
                        variables.optString("purchasePrice"),
                        variables.optString("screenId"),
                        variables.optString("stackId"),
                        variables.optString("stackTitle"),
                        variables.optString("customVariable1"),
                        variables.optString("customVariable2"),
                        variables.optString("customVariable3"),
                        variables.optString("customVariable4"),
                        variables.optString("customVariable5"),
                        variables.optString("customVariable6"),
                        variables.optString("customVariable7"),
                        variables.optString("customVariable8"),
                        variables.optString("customVariable9"),
                        variables.optString("customVariable10")
                    );
                }
            }
            else
            {
                // Unknown method names are logged rather than raised, so the JavaScript side gets
                // no error back.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        }
        catch (JSONException e)
        {
            // A missing key in any of the three lookups above lands here, although the message
            // mentions only the method.
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Maps the exact, case-sensitive names customEvent1 through customEvent10 to the matching
     * type; any other string, or null, returns null.
     */
    private TrackEventType getCustomEventType(String ev)
    {
        TrackEventType ret = null;
        if (ev != null)
        {
            if (ev.equals("customEvent1"))
            {
                ret = TrackEventType.CUSTOM_EVENT1;
            }
            else if (ev.equals("customEvent2"))
            {
                ret = TrackEventType.CUSTOM_EVENT2;
            }
            else if (ev.equals("customEvent3"))
            {
                ret = TrackEventType.CUSTOM_EVENT3;
            }
            else if (ev.equals("customEvent4"))
            {
                ret = TrackEventType.CUSTOM_EVENT4;
            }
            else if (ev.equals("customEvent5"))
            {
                ret = TrackEventType.CUSTOM_EVENT5;
            }
            else if (ev.equals("customEvent6"))
            {
                ret = TrackEventType.CUSTOM_EVENT6;
            }
            else if (ev.equals("customEvent7"))
            {
                ret = TrackEventType.CUSTOM_EVENT7;
            }
            else if (ev.equals("customEvent8"))
            {
                ret = TrackEventType.CUSTOM_EVENT8;
            }
            else if (ev.equals("customEvent9"))
            {
                ret = TrackEventType.CUSTOM_EVENT9;
            }
            else if (ev.equals("customEvent10"))
            {
                ret = TrackEventType.CUSTOM_EVENT10;
            }
        }
        return ret;
    }

}
