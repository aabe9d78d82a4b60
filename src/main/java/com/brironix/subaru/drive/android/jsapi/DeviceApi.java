package com.brironix.subaru.drive.android.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.purchasing.PurchasingServiceFactory;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.NetworkType;
import com.brironix.subaru.drive.android.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
  This class is the "bridge" equivalent of DeviceService.js. It's responsible
  for native to javascript device communication.

  Members:
    - getName()
      Provides the bridge channel name

    - getInitJson()
      When DeviceService.js is initialized

    - onActivate()
      When activated, the network change handler is registered

    - _networkChangeHandler
      The network change listener handler that is notified when the device
      loses or gains connectivity

 */
@Singleton
public class DeviceApi extends JsApiService
{
    DeviceUtils _deviceUtils;
    NetworkUtils _networkUtils;
    PurchasingServiceFactory _purchasingServiceFactory;

    private Signal.Handler<NetworkInfo> _networkChangeHandler = null;


    @Inject
    DeviceApi(
        DeviceUtils deviceUtils,
        NetworkUtils networkUtils,
        PurchasingServiceFactory purchasingServiceFactory)
    {
        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        _purchasingServiceFactory = purchasingServiceFactory;
    }

    /**
     * The bridge channel name
     */
    @Override
    public String getName()
    {
        return "deviceService";
    }

    /**
     * When DeviceService.js is initialized
     */
    @Override
    protected JSONObject getInitJson()
    {
        // Returns null if building the JSON fails.
        JSONObject json = null;

        try
        {
            json = new JSONObject();
            JSONObject updateJson = new JSONObject();

            json.put("path", getName());
            updateJson.put("deviceId", _deviceUtils.getDeviceId());
            updateJson.put("os", "Android " + Build.VERSION.RELEASE);
            updateJson.put("deviceName", _deviceUtils.getDeviceName());

            // purchasing is enabled when a purchasing service is available
            updateJson.put("isPurchasingEnabled", (_purchasingServiceFactory.getPurchasingService() != null));
            updateJson.put("isOnline", _networkUtils.isOnline());
            // The initial network type is taken from the current network info. Later changes
            // arrive through the handler registered in onActivate.
            updateJson.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
            // Carries the same value as deviceId.
            updateJson.put("omnitureVisitorId", _deviceUtils.getDeviceId());
            json.put("update", updateJson);
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }

        return json;
    }

    /**
     * When activated, registers the network change handler
     */
    @Override
    public JSONObject onActivate()
    {
        // Each onActivate call builds and registers a new handler. The field keeps only the latest
        // one.
        _networkChangeHandler = new Signal.Handler<NetworkInfo>()
        {
            @Override
            public void onDispatch(NetworkInfo value)
            {
                JSONObject json = new JSONObject();
                JSONObject updateJson = new JSONObject();

                // Null network info counts as offline.
                boolean isOnline = (value != null && value.isConnected());

                try
                {
                    // getNetworkType is called only when online, so value is non-null there.
                    // Offline always reports UNKNOWN.
                    updateJson.put("networkType", (isOnline ? NetworkType.getNetworkType(value) : NetworkType.UNKNOWN).toString());
                    updateJson.put("isOnline", isOnline);
                    json.put("update", updateJson);
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
                // Sent outside the try, so after a failed put whatever was built is still sent.
                // Change updates carry no "path" key.
                sendUpdate(json);
            }
        };
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

        // Call super
        return super.onActivate();
    }

}
