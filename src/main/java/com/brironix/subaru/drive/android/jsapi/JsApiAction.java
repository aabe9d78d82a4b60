/*
 * A parsed bridge message; the constructor requires action, path and data keys and throws
 * JSONException if any is missing.
 */
package com.brironix.subaru.drive.android.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction {
    private static final Pattern _pathPattern = Pattern.compile("\\.");

    public final String action;
    public final String path;
    public final JSONObject data;

    public JsApiAction(JSONObject obj) throws JSONException {
        action = obj.getString("action");
        path = obj.getString("path");
        data = obj.getJSONObject("data");
    }

    public String getDestination() {
        // Returns the path up to its first dot, so dialogService.x gives dialogService.
        String[] parts = _pathPattern.split(path);
        return parts[0];
    }

}
