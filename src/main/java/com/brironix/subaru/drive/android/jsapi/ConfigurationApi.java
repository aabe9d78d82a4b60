package com.brironix.subaru.drive.android.jsapi;

import android.net.Uri;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 This class is the "bridge" equivalent of ConfigurationService.js. It's
 responsible for all native to javascript configuration communication and vice
 versa.

 Members:
 - getName()
 Provides the bridge channel name

 - getInitJson()
 Provides the json for initializing the bridge channel.

 - canUrlBeOpened(String)
 Checks whether the external intent handler can handle the given url.

 - call(JsApiAction)
 Handles method calls originating from the ConfigurationService.js
 */
public class ConfigurationApi extends JsApiService
{
    private DeviceUtils _deviceUtils;

    // External URL handler
    private ExternalIntentHandler _externalIntentHandler;

    @Inject
    public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler)
    {
        _deviceUtils = deviceUtils;
        _externalIntentHandler = externalIntentHandler;
    }

    /**
     * The bridge channel name
     */
    @Override
    public String getName()
    {
        return "configurationService";
    }


    /**
     * Provides the json for initializing the bridge channel.
     */
    @Override
    protected JSONObject getInitJson()
    {
        // Returns null if building the JSON fails, instead of a partial object.
        JSONObject result = null;
        try
        {
            result = new JSONObject();
            JSONObject updateObject = new JSONObject();
            result.put("path", getName());
            // Both application identifiers come from DeviceUtils, while adobeApplicationVersion
            // comes from MainApplication.VIEWER_VERSION.
            updateObject.put("applicationID", _deviceUtils.getApplicationId());
            updateObject.put("applicationVersion", _deviceUtils.getMarketingVersion());
            updateObject.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());
            result.put("update", updateObject);
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            result = null;
        }

        return result;
    }

    /**
     * Handles method calls originating from the ConfigurationService.js
     */
    @Override
    protected void call(JsApiAction jsApiAction)
    {
        try
        {
            String method = jsApiAction.data.getString("method");

            // only supported method received from javascript
            if (method.equals("canOpenURL"))
            {
                // getString throws when url or callbackId is missing. That case is logged by the
                // catch below as "Method not found".
                String url = jsApiAction.data.getString("url");
                String callbackId = jsApiAction.data.getString("callbackId");
                // An empty url or callbackId produces no reply at all, so the script side gets
                // nothing back for that request.
                if (!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId))
                {
                    JSONObject result = new JSONObject();
                    JSONObject updateObject = new JSONObject();
                    updateObject.put("callbackId", callbackId);
                    updateObject.put("urlCanBeOpened", canUrlBeOpened(url));
                    // The reply has no "path" key. It echoes callbackId so the script can match
                    // the answer to its request.
                    result.put("update", updateObject);
                    sendUpdate(result);
                }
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

    /**
     * Any exception from Uri.parse or the intent handler is swallowed and reported as false.
     */
    private boolean canUrlBeOpened(String url)
    {
        boolean ret = false;
        try
        {
            Uri uri = Uri.parse(url);
            ret = _externalIntentHandler.canHandleUri(uri);
        }
        catch(Exception e)
        {

        }
        return ret;
    }

}
