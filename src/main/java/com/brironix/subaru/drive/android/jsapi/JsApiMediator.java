package com.brironix.subaru.drive.android.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.utils.Version;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Base class intended to be sub-classed to allow for different WebViews to
 * communicate with Java via a JavaScript/Java bridge
 * 
 */
public class JsApiMediator {

	/**
	 * Static fields
	 */
	// Maximum message length before a message would need to be split into
	// partial inputs
	public static int MESSAGE_CHUNK_SIZE = 1024 * 1024;

	@Inject
	ThreadUtils _threadUtils;

	/**
	 * Insertion order is kept, so services are activated and their init JSON is sent in the order
	 * they were registered.
	 */
	protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();

	private String _bridgeLocation = null;
	private Version _apiVersion = null;
	private String _apiId = null;
	private Boolean _canSendPartialInput = null;

	private WebView _webView = null;

	/**
	 * Constructor
	 * 
	 * @param webView
	 *            - WebView used to communicate with the remote JS APIs
	 */
	public JsApiMediator(WebView webView) {
		_webView = webView;
		// Injection runs in the base constructor, so subclass @Inject fields are already set when
		// a subclass constructor body runs. LibraryApiMediator depends on this to register its
		// services.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Passes events from remote APIs to the correct JS APIs
	 * 
	 * @param jsonStr
	 *            - JSON message from remote API
	 */
	@JavascriptInterface
	public void out(String jsonStr) {
		try {
			// The payload may be one event object or an array of them. Any other top-level value,
			// such as a bare string or number, is ignored without logging.
			Object jsonObj = new JSONTokener(jsonStr).nextValue();

			if (jsonObj instanceof JSONArray) {
				JSONArray jsonArr = (JSONArray) jsonObj;

				int count = jsonArr.length();
				for (int i = 0; i < count; i++) {
					JSONObject jsonData = jsonArr.getJSONObject(i);

					// A malformed element throws and skips the rest of the array, but the elements
					// before it have already been processed.
					processJson(jsonData);
				}
			} else if (jsonObj instanceof JSONObject) {
				JSONObject jsonData = (JSONObject) jsonObj;

				processJson(jsonData);
			}

		} catch (JSONException e) {
			// This also catches missing keys inside processJson, because getJSONObject and
			// getString throw JSONException.
			DpsLog.e(DpsLogCategory.JS_BRIDGE,
					"Can't parse JSON data from bridge: %s", jsonStr);
		}
	}

	/**
	 * Executes a JSON update message from an API service
	 * 
	 * @param jsonData
	 *            - JSON data to send
	 * @param path
	 *            - path to update
	 */
	public void sendJsonUpdate(JSONObject jsonData, String path) {
		try {
			// Writes into the caller's object. When several mediators share the same object, each
			// one overwrites "path" with the same value.
			jsonData.put("path", path);

			JSONArray json = new JSONArray();
			json.put(jsonData);

			sendToBridge(json, "_update");
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	protected String getJsApiReadyEventType() {
		return "";
	}

	protected String getJsApiActionsEventType() {
		return "";
	}

	/**
	 * Executes an initialization message for each service registered with the
	 * WebView
	 */
	private void initializeServices() {
		JSONArray initJson = new JSONArray();

		for (JsApiService service : _services.values()) {
			JSONObject json = service.activate(this);

			if (json != null) {
				initJson.put(json);
			}
		}

		sendToBridge(initJson, "_initialize");
	}

	/**
	 * Processes JSON from the JS API
	 * 
	 * @param jsonData
	 *            - JSON from JS
	 * 
	 * @throws JSONException
	 */
	private void processJson(JSONObject jsonData) throws JSONException {
		JSONObject evt = jsonData.getJSONObject("event");
		String evtType = evt.getString("type");

		// Every later send uses _bridgeLocation as the JS object name, so this event has to arrive
		// before anything is sent.
		if (evtType.equals("BridgeInitialized")) {
			_bridgeLocation = evt.getString("bridgeLocation");
		} else if (evtType.equals(getJsApiReadyEventType())) {
			// APIReady
			_apiVersion = Version.fromString(evt.getString("version"));
			_apiId = evt.getString("id");

			DpsLog.v(DpsLogCategory.JS_BRIDGE,
					"%s: version: %s id: %s",
					getJsApiReadyEventType(),
					_apiVersion,
					_apiId);

			// Each ready event activates every service again and resends its full state. The
			// services keep mediators in a set, so repeated events do not register this mediator
			// twice.
			initializeServices();
		} else if (evtType.equals(getJsApiActionsEventType())) {
			// New actions
			JSONArray actions = evt.getJSONArray("actions");
			int count = actions.length();
			for (int i = 0; i < count; i++) {
				JSONObject actionJson = actions.getJSONObject(i);

				JsApiAction action = new JsApiAction(actionJson);

				// Actions for a destination with no registered service are dropped without
				// logging.
				if (_services.containsKey(action.getDestination())) {
					_services.get(action.getDestination()).processAction(action);
				}
			}
		}

	}

	/**
	 * 
	 * @return - Boolean value stating whether or not the mediator can send
	 *         partial input messages to the JavaScript bridge
	 */
	private boolean canSendPartialInput() {
		if (_canSendPartialInput == null) {
			// The result is cached on the first call, so a later ready event with a different
			// version does not change it. The comparison is strict, so version 1.0 itself gives
			// false.
			_canSendPartialInput = _apiVersion.compareTo(new Version(1, 0)) > 0;
		}

		return _canSendPartialInput;
	}

	/**
	 * Sends input string to the bridge
	 * 
	 * @param json
	 *            - String to send
	 * @param method
	 *            - name of method on bridge service to invoke
	 */
	private void sendToBridge(JSONArray json, String method) {
		String jsonStr = json.toString();

		if (canSendPartialInput() && jsonStr.length() > MESSAGE_CHUNK_SIZE) {
			// TODO: Break up message into chunks and send partial input calls
			// to the bridge
		}

		// partial inputs aren't sent, just send everything
		final String messageString = jsonStr;

		// WebView has to be called on the UI thread, and @JavascriptInterface calls arrive on
		// another thread. The runnable reads _bridgeLocation when it runs, not when it is queued.
		_threadUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The message goes in as a raw JSON literal and the method name in single quotes.
				// For example, bridge location "bridge" and method "_update" give
				// javascript:bridge.input([...],'_update').
				_webView.loadUrl(String
						.format(Locale.US,
								"javascript:%s.input(%s,'%s')",
								_bridgeLocation,
								messageString,
								method));
			}

		});
	}

	public String getId() {
		return _apiId;
	}
}
