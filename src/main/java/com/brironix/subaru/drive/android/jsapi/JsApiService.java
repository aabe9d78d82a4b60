package com.brironix.subaru.drive.android.jsapi;

import com.google.common.base.Strings;
import com.google.common.collect.MapMaker;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

/**
 * Abstract class intended to be sub-classed to allow for modular javascript API
 * services to be registered with JsApiMediator classes
 * 
 */
public abstract class JsApiService {

	protected boolean _active = false;
	// Weak keys: a mediator stays only while its web view holds it, so the shared service
	// keeps no destroyed screen alive.
	protected Set<JsApiMediator> _mediators = Collections.newSetFromMap(new MapMaker().weakKeys().<JsApiMediator, Boolean>makeMap());

	/**
	 * Gets the name of the service
	 * 
	 * @return - string containing service's name
	 */
	public abstract String getName();

	/**
	 * Gets a JSON object that contains the entire state of the service for
	 * injecting into an existing mediator
	 * 
	 * @return - JSONObject the contains the service's state
	 */
	protected abstract JSONObject getInitJson();

	/**
	 * Called when the service is activated for the first time and returns the
	 * initialization content
	 * 
	 * @return - JSONObject that contains the initialization content for this
	 *         service, or null if it can't be activated
	 */
	public JSONObject onActivate() {
		return getInitJson();
	}

	/**
	 * Marks an existing mediator as active for this service and returns the
	 * mediator's initialization content
	 * 
	 * @param mediator
	 *            - mediator to add
	 * 
	 * @return - JSONObject that contains the initialization content for this
	 *         service, or null if it can't be created
	 */
	public JSONObject activate(JsApiMediator mediator) {
		_mediators.add(mediator);

		JSONObject retVal = null;
		if (!_active) {
			_active = true;

			retVal = onActivate();
		} else {
			retVal = getInitJson();
		}

		return retVal;
	}

	/**
	 * Processes the JsApiAction sent to the service from the remote JS API
	 * 
	 * @param action
	 *            - action to process
	 */
	public void processAction(JsApiAction action) {
		if (action.action.equals("add")) {
			add(action);
		} else if (action.action.equals("call")) {
			call(action);
		} else {
			DpsLog.w(DpsLogCategory.JS_BRIDGE,
					"Unknown JS action: %s",
					action.action);
		}
	}

	/**
	 * Processes the "add" action
	 * 
	 * @param action
	 *            - action to process
	 */
	protected void add(JsApiAction action) {
		// by default, don't do anything during an add action
	}

	/**
	 * Processes the "call" action
	 * 
	 * @param action
	 *            - action to process
	 */
	protected void call(JsApiAction action) {
		// by default, don't do anything during a call action
	}

	/**
	 * Sends an update message for the service to JS
	 * 
	 * @param jsonData
	 *            - JSON data to send
	 */
	protected void sendUpdate(JSONObject jsonData) {
		sendUpdate(jsonData, null);
	}

	/**
	 * Sends an update message for the service to JS at relative path starting
	 * at the service's name + path
	 * 
	 * @param jsonData
	 *            - JSON data to send
	 * @param path
	 *            - path to update
	 */
	protected void sendUpdate(JSONObject jsonData, String path) {
		if (_active) {
			String fullPath = getName();

			if (!Strings.isNullOrEmpty(path)) {
				fullPath += "." + path;
			}

			for (JsApiMediator mediator : _mediators) {
				mediator.sendJsonUpdate(jsonData, fullPath);
			}
		}
	}

}
