package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class LibraryApi extends FolioApiService {

	/**
	 * Signal handlers
	 */
	private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
	private Signal.Handler<List<Folio>> _folioAddedHandler = null;

	/**
	 * Models
	 */
	private LibraryModel _libraryModel = null;

	/**
	 * Constructor, initializes the model
	 * 
	 * @param libraryModel
	 *            - Library model to use
	 */
	@Inject
	LibraryApi(LibraryModel libraryModel) {
		_libraryModel = libraryModel;
	}

	/**
	 * Gets library service's name ("libraryService")
	 * 
	 * @return - string containing library service's name
	 */
	@Override
	public String getName() {
		return "libraryService";
	}

	/**
	 * Performs all actions necessary to make the JsApiMediator active and
	 * returns the Json object to send to the bridge
	 * 
	 * @return - initialization JSON object or null
	 */
	@Override
	public JSONObject onActivate() {
		// init creates the handlers, so it has to run before they are added to the signals.
		// Otherwise null handlers would be registered.
		init();

		SignalingMap<String, Folio> folioMap = _libraryModel.getFolios();

		// onActivate runs once, so if the map is null here, no add or remove handlers are ever
		// attached for this instance.
		if (folioMap != null) {
			folioMap.getAddSignal().add(_folioAddedHandler);
			folioMap.getRemoveSignal().add(_folioRemovedHandler);

			// Folios already in the map get their signals here. Folios added later get them in
			// onFolioAdded.
			for (Folio folio : folioMap.values()) {
				addFolioSignals(folio);
			}
		}

		return super.onActivate();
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
			initJson = new JSONObject();
			// The resulting shape is {"path":"libraryService","update":{"folioMap":[...]}}.
			initJson.put("path", getName());

			JSONObject updateJson = new JSONObject();
			JSONArray foliosJson = new JSONArray();

			SignalingMap<String, Folio> folioMap = _libraryModel.getFolios();
			Map<String, Folio> folios = folioMap != null ? folioMap.clone() : null;

			if (folios != null) {
				for (Folio folio : folios.values()) {
					foliosJson.put(getFolioJson(folio));
				}
			}
			// With no folio map, folioMap is sent as an empty array rather than left out.
			updateJson.put("folioMap", foliosJson);

			initJson.put("update", updateJson);

		} catch (JSONException e) {
			// A null return is skipped by the mediator when it builds the _initialize array.
			initJson = null;
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}

		return initJson;
	}

	/**
	 * Initializes the API
	 */
	@Override
	protected void init() {
		super.init();
		// Signal handlers
		_folioAddedHandler = new Signal.Handler<List<Folio>>() {

			@Override
			public void onDispatch(List<Folio> folios) {
				onFolioAdded(folios);
			}

		};

		_folioRemovedHandler = new Signal.Handler<List<Folio>>() {

			@Override
			public void onDispatch(List<Folio> folios) {
				onFolioRemoved(folios);
			}

		};
	}

	/**
	 * Updates the library for a folio update
	 * 
	 * @param jsonData
	 *            - JSON data to send to JS
	 * @param folio
	 *            - folio to update
	 * 
	 * @throws JSONException
	 */
	@Override
	protected void sendFolioUpdate(JSONObject jsonData, Folio folio)
			throws JSONException {
		JSONObject json = new JSONObject();

		json.put("update", jsonData);

		// Update just the appropriate folio
		sendUpdate(json, "folioMap['" + folio.getId() + "']");
	}

	/**
	 * Updates the library for a folioMap update
	 * 
	 * @param jsonData
	 *            - JSON data to send to JS
	 * 
	 * @throws JSONException
	 */
	private void sendFolioMapUpdate(JSONObject jsonData) throws JSONException {
		sendUpdate(jsonData, "folioMap");
	}

	/**
	 * Handler for when folios have been added to the library
	 * 
	 * @param addedFolios
	 *            - folios that have been added
	 */
	private void onFolioAdded(List<Folio> addedFolios) {
		try {
			JSONObject jsonEvt = new JSONObject();
			JSONArray foliosJson = new JSONArray();

			for (Folio folio : addedFolios) {
				// Each added folio gets its signals before the add message goes out.
				addFolioSignals(folio);

				foliosJson.put(getFolioJson(folio));
			}

			// An empty list still sends {"add":[]}.
			jsonEvt.put("add", foliosJson);

			sendFolioMapUpdate(jsonEvt);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	/**
	 * Handler for when folios have been removed from the library
	 * 
	 * @param removedFolios
	 *            - folios that have been removed
	 */
	private void onFolioRemoved(List<Folio> removedFolios) {
		try {
			JSONObject jsonEvt = new JSONObject();
			JSONArray foliosJson = new JSONArray();

			for (Folio folio : removedFolios) {
				removeFolioSignals(folio);

				// Removals send only ids, for example {"remove":["a","b"]}, while additions send
				// full folio JSON.
				foliosJson.put(folio.getId());
			}

			jsonEvt.put("remove", foliosJson);

			sendFolioMapUpdate(jsonEvt);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
}
