/*
 * Carries authentication state between native code and the JavaScript side of the bridge.
 * getInitJson sends the current authenticated flag with the user name and token. onActivate
 * subscribes to the provider's authentication signal, and to its token signal only when the
 * provider is an EntitlementService; each dispatch pushes a fresh update through sendUpdate.
 * Incoming calls support one method, displaySignIn, which opens the sign-in screen on the library
 * activity when the user is not signed in. Token and user name come only from an
 * EntitlementService, so other providers always send them as empty strings.
 */
package com.brironix.subaru.drive.android.jsapi;

import android.app.Activity;

import com.brironix.subaru.drive.android.LibraryActivity;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.auth.AuthenticationProvider;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.entitlement.EntitlementService;
import com.brironix.subaru.drive.android.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
  This class is the "bridge" equivalent of AuthenticationService.js. It's
  responsible for all native to javascript authentication communication and vice
  versa.

  Members:
    - call(JsApiAction)
      Handles method calls originating from the AuthenticationService.js

    - _tokenChangedHandler
      Listens for entitlementService token changes and relays them to
      AuthenticationService.js

    - _authenticationChangedHandler
      Listens for authentication changes and relays them to
      AuthenticationService.js

    - getName()
      Provides the bridge channel name

    - getInitJson()
      Sends the provided json to initialize AuthenticationService.js

    - onActivate()
      When activated, signal handlers are established

    - getTokenUpdateJson(String)
      Used for sending updated tokens to AuthenticationService.js

    - getUpdateJson(String, Boolean)
      Used for sending updated user tokens and authentication states to
      AuthenticationService.js
 */
@Singleton
public class AuthenticationApi extends JsApiService
{
    /**
     * Created in onActivate only when the provider is an EntitlementService; otherwise it stays
     * null.
     */
    private Signal.Handler<String> _tokenChangedHandler = null;
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;

    private AuthenticationProvider _authenticationProvider;

    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider)
    {
        _authenticationProvider = authenticationProvider;
    }

    @Override
    public String getName()
    {
        return "authenticationService";
    }

    @Override
    public JSONObject onActivate()
    {
        // A dispatched true or false produces an update holding the flag, the user name and the
        // token; a null value produces a token-only update.
        _authenticationChangedHandler = new Signal.Handler<Boolean>()
        {
            @Override
            public void onDispatch(Boolean value)
            {
                try
                {
                    // Passing null as the path leaves "path" out, because JSONObject.put removes
                    // the key for a null value.
                    sendUpdate(getUpdateJson(null, value));
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

        if (_authenticationProvider instanceof EntitlementService)
        {
            _tokenChangedHandler = new Signal.Handler<String>()
            {
                @Override
                public void onDispatch(String token)
                {
                    try
                    {
                        // The dispatched token is ignored; getTokenUpdateJson re-reads the current
                        // token from the service.
                        sendUpdate(getTokenUpdateJson(null));
                    }
                    catch (JSONException e)
                    {
                        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                    }
                }
            };
            ((EntitlementService)_authenticationProvider).getTokenChangedChangedSignal().add(_tokenChangedHandler);
        }

        // Call super
        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson()
    {
        JSONObject result = null;

        try
        {
            // Unlike later updates, the init payload carries the channel name as its path and
            // always includes the authenticated flag.
            result = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
        return result;
    }

    @Override
    protected void call(JsApiAction jsApiAction)
    {
        try
        {
            String method = jsApiAction.data.getString("method");
            // Any other method is ignored without a log entry.
            if (method.equals("displaySignIn"))
            {
                if (!_authenticationProvider.isAuthenticated())
                {
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    // instanceof is false for null, so nothing is shown when there is no current
                    // activity or the activity is of another type.
                    if (currentActivity instanceof LibraryActivity)
                    {
                        // Posting to the activity's UI thread makes showAuthentication run there,
                        // whichever thread delivered the call.
                        currentActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((LibraryActivity)currentActivity).showAuthentication();
                            }
                        });
                    }
                }
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Produces an update holding only the token, for example {"update":{"token":""}} when no token
     * is available.
     */
    private JSONObject getTokenUpdateJson(String path) throws JSONException
    {
        return getUpdateJson(path, null);
    }

    /**
     * Example: path "authenticationService" and false, with a provider that is not an
     * EntitlementService, gives
     * {"path":"authenticationService","update":{"isUserAuthenticated":false,"userName":"","token":""}}.
     */
    private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException
    {
        JSONObject result = new JSONObject();
        JSONObject updateObject = new JSONObject();
        String token = null;
        String userName = null;

        if (_authenticationProvider instanceof EntitlementService)
        {
            EntitlementService entitlementService = (EntitlementService)_authenticationProvider;
            token = entitlementService.getToken();
            userName = entitlementService.getUserName();
        }

        result.put("path", path);

        if (isAuthenticated != null)
        {
            updateObject.put("isUserAuthenticated", isAuthenticated);
            updateObject.put("userName", userName == null ? "" : userName);
        }

        // The token key is present in every update, as an empty string when there is no token.
        updateObject.put("token", token == null ? "" : token);
        result.put("update", updateObject);
        return result;
    }

}
