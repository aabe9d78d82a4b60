/*
 * Lets page JavaScript open a URL, either in the app's own WebViewActivity or through
 * ExternalIntentHandler. getInitJson announces the service under its path, and call dispatches
 * each incoming action on its method field.
 */
package com.brironix.subaru.drive.android.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.WebViewActivity;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DialogApi extends JsApiService {

    ExternalIntentHandler _externalIntentHandler;

    @Inject
    public DialogApi(ExternalIntentHandler externalIntentHandler){
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "dialogService";
    }

    @Override
    protected JSONObject getInitJson() {
        // Yields {"path":"dialogService"}; a JSON error is logged and null is returned instead.
        JSONObject obj = null;
        try{
            obj = new JSONObject();
            obj.put("path", getName());
        }catch(JSONException e){
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            obj = null;
        }
        return obj;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String method = action.data.getString("method");
            // Both keys are required for every method, so a missing url throws JSONException, the
            // catch below logs a warning, and nothing is opened.
            String url = action.data.getString("url");
            if(method.equals("open")) {
                openUrl(url);
            } else if(method.equals("openExternal")) {
                _externalIntentHandler.handleUri(Uri.parse(url));
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by " + "native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private void openUrl(String url) {
        // A foreground activity is needed as the launch context; with none, the request is only
        // logged.
        Activity activity = MainApplication.getCurrentActivity();
        if(activity != null) {
            Intent intent = new Intent();
            intent.setClass(activity, WebViewActivity.class);
            intent.putExtra("url", url);
            // If a WebViewActivity already exists in the task, it is brought to the front and
            // receives this intent instead of a new one being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }

}
