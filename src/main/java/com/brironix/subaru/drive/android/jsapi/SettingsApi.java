/*
 * Exposes analytics settings to JavaScript as the service named settingsService. getInitJson
 * builds the initial state, and call handles requests that arrive from the page. onActivate
 * subscribes to the tracker's enabled signal so that later toggles are pushed through sendUpdate.
 * The TrackerService given to the constructor backs both the initial isEnabled value and the
 * change signal.
 */
package com.brironix.subaru.drive.android.jsapi;

import android.app.Activity;
import android.content.Intent;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.analytics.TrackerService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.settings.SettingsActivity;
import com.brironix.subaru.drive.android.signal.Signal;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsApi extends JsApiService
{
    private TrackerService _trackerService;

    @Inject
    public SettingsApi(TrackerService trackerService)
    {
        _trackerService = trackerService;
    }

    @Override
    public String getName() { return "settingsService"; }

    @Override
    protected JSONObject getInitJson()
    {
        // Built shape:
        // {"path":"settingsService","update":{"analytics":{"update":{"isEnabled":true,"isSupported":true}}}},
        // with isEnabled taken from the tracker.
        JSONObject root;
        try
        {
            root = new JSONObject();
            JSONObject update = new JSONObject();
            root.put("path", getName());

            JSONObject analytics = new JSONObject();
            analytics.put("isEnabled", _trackerService.getTrackerEnabled());
            analytics.put("isSupported", true);

            JSONObject analyticsUpdate = new JSONObject();
            analyticsUpdate.put("update", analytics);
            update.put("analytics", analyticsUpdate);
            root.put("update", update);
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // On a JSON error the caller receives null rather than a partly built object.
            root = null;
        }
        return root;
    }

    @Override
    protected void call(JsApiAction action)
    {
        try
        {
            // getString throws JSONException when the action data has no method key; that reaches
            // the catch below, which only logs a warning.
            String method = action.data.getString("method");

            if (method.equals("displaySettingsDialog")) {
                Activity activity = MainApplication.getCurrentActivity();
                Intent settingsIntent = new Intent(activity, SettingsActivity.class);
                // With REORDER_TO_FRONT, an already running SettingsActivity is brought forward
                // instead of a second copy being stacked.
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivityForResult(settingsIntent, 0);
            }
            else
            {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private Signal.Handler<Boolean> _changeHandler = null;

    @Override
    public JSONObject onActivate() {
        _changeHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean isTrackerEnabled) {
                // Unlike the initial state, a change message nests isEnabled directly under
                // update, e.g. {"path":"settingsService","update":{"isEnabled":false}}, and passes
                // analytics as the second argument to sendUpdate.
                JSONObject root = new JSONObject();
                JSONObject analytics = new JSONObject();
                try
                {
                    root.put("path", getName());
                    analytics.put("isEnabled", isTrackerEnabled);
                    root.put("update", analytics);
                    sendUpdate(root, "analytics");
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        // Registration happens before the base activation runs, and the base result is returned
        // unchanged.
        _trackerService.getTrackerEnabledSignal().add(_changeHandler);
        return super.onActivate();
    }
}
