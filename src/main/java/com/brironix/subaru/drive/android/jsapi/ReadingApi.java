package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.signal.ChangeSignalMessage;
import com.brironix.subaru.drive.android.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ReadingApi extends FolioApiService {

	/**
	 * Models
	 */
	private FolioViewModel _folioViewModel = null;

	/**
	 * Signal handlers
	 */
	private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;

	/**
	 * Constructor, initializes the model
	 * 
	 * @param folioViewModel
	 *            - FolioViewModel to use
	 */
	@Inject
	public ReadingApi(FolioViewModel folioViewModel) {
		_folioViewModel = folioViewModel;
	}

	/**
	 * Gets reading service's name ("readingService")
	 * 
	 * @return - string containing reading service's name
	 */
	@Override
	public String getName() {
		return "readingService";
	}

	/**
	 * Returns a json object consisting of this model
	 * 
	 * @return json object consisting of this model
	 */
	@Override
	protected JSONObject getInitJson() {
		JSONObject initJson = null;

		try {
			// The current folio may be null at this point, and it is passed on as it is.
			initJson = getFolioUpdateJson(getCurrentFolio());
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}

		return initJson;
	}

	/**
	 * Adds signal handlers and returns the initial JSON
	 * 
	 * @return - JSON to send on activation
	 */
	@Override
	public JSONObject onActivate() {
		// init creates _currentFolioChanged, so it has to run before that handler is added below.
		init();

		// Signals are attached to the folio that is current at activation. Later switches are
		// handled in onCurrentFolioChanged.
		addFolioSignals(getCurrentFolio());

		_folioViewModel.getCurrentFolioChangedSignal().add(
				_currentFolioChanged);

		return super.onActivate();
	}

	/**
	 * Sends a folio udpate
	 * 
	 * @param jsonData
	 *            - JSON data to send to JS
	 * 
	 * @param folio
	 *            - folio that is getting updated
	 * 
	 * @throws JSONException
	 */
	@Override
	protected void sendFolioUpdate(JSONObject jsonData, Folio folio) throws JSONException {
		JSONObject json = new JSONObject();

		json.put("update", jsonData);

		// Every folio update goes to readingService.currentFolio, whatever the folio argument is.
		sendUpdate(json, "currentFolio");
	}

	/**
	 * Initializes local collections and signal handlers
	 */
	@Override
	protected void init() {
		super.init();
		_currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>() {

			@Override
			public void onDispatch(ChangeSignalMessage<Folio> signal) {
				onCurrentFolioChanged(
						signal.getOldValue(),
						signal.getNewValue());
			}

		};
	}

	/**
	 * Gets the current folio
	 * 
	 * @return - the Folio in the Folio View
	 */
	private Folio getCurrentFolio() {
		return _folioViewModel.getCurrentFolio();
	}

	/**
	 * Add the new folio
	 * 
	 * @param oldFolio
	 *            - folio being removed
	 * @param newFolio
	 *            - folio being added
	 */
	private void onCurrentFolioChanged(Folio oldFolio, Folio newFolio) {
		// The old folio's signals are removed even when there is no new folio. In that case no
		// update is sent, so JS keeps the previous folio's state.
		removeFolioSignals(oldFolio);
		if (newFolio != null) {
			// only add the new set of event handlers & update JS if there is a new Folio
			addFolioSignals(newFolio);

			try {
				// There is no sub-path, so the full path is "readingService". That matches the
				// "path" already placed in the JSON.
				sendUpdate(getFolioUpdateJson(newFolio));
			} catch (JSONException e) {
				DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			}
		}
	}

	/**
	 * Gets JSON object for updating the JS side's currentFolio variable
	 * 
	 * @param folio
	 *            - folio to use
	 * 
	 * @return - the JSONObject to send.
	 * 
	 * @throws JSONException
	 */
	private JSONObject getFolioUpdateJson(Folio folio) throws JSONException {
		// The shape is {"path":"readingService","update":{"currentFolio":{...}}}, the same as the
		// init JSON.
		JSONObject retVal = new JSONObject();

		retVal.put("path", getName());

		JSONObject updateJson = new JSONObject();

		updateJson.put("currentFolio", getFolioJson(folio));

		retVal.put("update", updateJson);

		return retVal;
	}
}
