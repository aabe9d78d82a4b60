/*
 * Bridges native library operations to a JavaScript transactionManager object. JavaScript creates
 * transactions through add, which chooses a factory method by the type string, tracks the result
 * in _allOperations and announces it to the other mediators. call then routes start, pause,
 * resume, cancel and suspend to that operation by the id in the action path. Handlers built in
 * init push state, step, progress and errors back under _allTransactions['id'], and a remove
 * message ends each transaction.
 */
package com.brironix.subaru.drive.android.jsapi;

import android.app.Activity;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.LibraryActivity;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;
import com.brironix.subaru.drive.android.auth.AuthenticationProvider;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.entitlement.exceptions.EntitlementException;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.operation.BaseFolioDownload;
import com.brironix.subaru.drive.android.library.operation.FolioArchive;
import com.brironix.subaru.drive.android.library.operation.FolioDownload;
import com.brironix.subaru.drive.android.library.operation.FolioDownloadProgress;
import com.brironix.subaru.drive.android.library.operation.FolioPurchase;
import com.brironix.subaru.drive.android.library.operation.FolioUpdate;
import com.brironix.subaru.drive.android.library.operation.GetFolioInfo;
import com.brironix.subaru.drive.android.library.operation.LibraryUpdate;
import com.brironix.subaru.drive.android.library.operation.LoadPreview;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.library.operation.OperationFactory;
import com.brironix.subaru.drive.android.library.operation.OperationManager;
import com.brironix.subaru.drive.android.library.operation.OperationOwner;
import com.brironix.subaru.drive.android.library.operation.OperationState;
import com.brironix.subaru.drive.android.library.operation.ViewFolio;
import com.brironix.subaru.drive.android.library.operation.exceptions.DistributionException;
import com.brironix.subaru.drive.android.library.operation.exceptions.FolioDownloadException;
import com.brironix.subaru.drive.android.library.operation.exceptions.ManifestRetrievalFailedException;
import com.brironix.subaru.drive.android.library.operation.exceptions.MetadataRetrievalFailedException;
import com.brironix.subaru.drive.android.library.operation.exceptions.NetworkUnavailableException;
import com.brironix.subaru.drive.android.library.operation.exceptions.OperationException;
import com.brironix.subaru.drive.android.library.operation.exceptions.PartDownloadException;
import com.brironix.subaru.drive.android.library.operation.exceptions.PurchasingException;
import com.brironix.subaru.drive.android.library.operation.exceptions.SectionDownloadException;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TransactionManager JavaScript API
 */

@Singleton
public class TransactionApi extends JsApiService {

	/**
	 * Filled by the generated inject adapter, which assigns these package-visible fields directly
	 * instead of going through the constructor.
	 */
	@Inject OperationFactory _libraryOperationFactory;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject LibraryModel _libraryModel;
	@Inject OperationManager _operationManager;
	@Inject BackgroundExecutor _executor;
	
	/**
	 * One handler instance of each kind is shared by every operation it is attached to. These
	 * fields stay null until init runs.
	 */
	private Signal.Handler<Operation<Void>> _operationRemovedHandler;
	private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;
	
    /**
     * Operations known to JavaScript, keyed by transaction id. call looks operations up here and
     * operationComplete removes them.
     */
    protected Map<String, Operation<?>> _allOperations = new HashMap<String, Operation<?>>();


	@Inject
	public TransactionApi() {
	}
	
	@Override
	public String getName() {
		// Root name of the JavaScript object. It is the same prefix that call strips from action
		// paths and that sendTransactionAdd puts in its update path.
		return "transactionManager";
	}

	@Override
	public JSONObject onActivate() {
        // Creates the handlers before the superclass activation, so operations registered
        // afterwards get non-null handlers rather than the initial nulls.
        init();
        
		return super.onActivate();
	}
	
	private void init() {
        // Generic operations only report removal and state change. Downloads get a separate set of
        // handlers typed on FolioDownloadProgress, which adds progress.
        _operationRemovedHandler = new Signal.Handler<Operation<Void>>() {
            @Override
            public void onDispatch(Operation<Void> operation) {
                onOperationRemove(operation);
            };
        };
        
        _operationStateChangeHandler = new Signal.Handler<Operation<Void>>() {
            @Override
            public void onDispatch(Operation<Void> operation) {
                onOperationStateChange(operation);
            };
        };
        
		// Download completion goes through the same removal path as generic operations.
		_downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
    		@Override
    		public void onDispatch(Operation<FolioDownloadProgress> operation) {
    			onOperationRemove(operation);
    		}
    	};

		_downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
    		@Override
    		public void onDispatch(Operation<FolioDownloadProgress> operation) {
    			onOperationStateChange(operation);
    		}
    	};

        _downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
    		// Last per-mille value that was sent. It starts at -1 so the first dispatch always
    		// sends. Because the handler is shared, this one value serves every download it is
    		// attached to.
    		private int _lastProgress = -1;

    		@Override
    		public void onDispatch(Operation<FolioDownloadProgress> operation) {
				try {
					FolioDownloadProgress progress = operation.getProgress();
					// Progress in tenths of a percent: 512 of 2048 bytes gives 1000.0*512/2048 =
					// 250. Callbacks that leave this integer unchanged send nothing, which
					// throttles byte-level progress signals.
					int b = (int)(1000.0 * progress.getBytesDownloaded() / progress.getTotalBytes());

                    if (b != _lastProgress) {
                        _lastProgress = b;

                        JSONObject operationprop = new JSONObject();
                        // Step and percentage go out together; for the same example
                        // normalizeProgress gives 25.0.
                        operationprop.put("step", getDownloadStep(operation));
                        operationprop.put("progress", normalizeProgress(progress));
                        
                        sendTransactionUpdate(operationprop, operation);
    				}
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
    		}
    	};
	}
	
    /**
	 * Creates the initial JSON object for transaction manager.
	 * <p>
	 * Enumerates the folio-owned operations tracked in the operation manager
	 * 
	 * @see com.brironix.subaru.drive.android.jsapi.JsApiService#getInitJson()
	 */
	@Override
	protected JSONObject getInitJson() {
		JSONObject root = null;
		try {
			root = new JSONObject();
			root.put("path", getName());
			JSONObject update = new JSONObject();

			// the next step is to enumerate through the operations tracked in
			// the operation manager
			
			JSONArray operationPropsArray = new JSONArray();
			// Copies the manager's operations into a new list before iterating over them and
			// registering handlers.
			List<Operation<?>> currentOperations = new ArrayList<Operation<?>>(_operationManager.getCurrentOperations().values());
			for (Operation<?> operation : currentOperations) {
				
                JSONObject operationprop = null;
                
                // we only report on operations iff they have a folio as the owner on the native side.
                
                OperationOwner owner = operation.getOwner();
                
                if (owner != null && owner instanceof Folio) {
                    Folio folio = (Folio)owner;
                    // Uses the same capability, state and download fields that add sends, extended
                    // with the id, the folio id and the type string from getOperationType.
                    operationprop = getOperationPropsJSON(operation);
                    operationprop.put("id", operation.getId());
                    operationprop.put("folio", folio.getId());
                    operationprop.put("type", getOperationType(operation));
                    operationPropsArray.put(operationprop);
                    
                    // Subscribes to the operation and adds it to _allOperations, so call actions
                    // from JavaScript can reach operations that existed before activation.
                    registerSignalHandler(operation.getId(), operation);
                }
			}
			
			update.put("_allTransactions", operationPropsArray);

			root.put("update", update);
			
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE,e);
			// A JSON failure returns null instead of a partially built root.
			root = null;
		}
		return root;
	}
	
	/**
	 * called when javascript creates a new transaction; builds the matching
	 * native operation, or sends a remove signal if none could be created.
	 * 
	 * @param action the action containing the info sent from javascript to construct a specific operation
	 */
	@Override
	protected void add(JsApiAction action) {
        Operation<?> operation = null;

        try {
        	// type and id are required. If either is missing, getString throws JSONException,
        	// which is only logged, so neither an operation nor a remove signal is produced.
        	String type = action.data.getString("type");
        	String id = action.data.getString("id");

        	// optString yields an empty string when the key is absent, and the lookup below is
        	// skipped for an empty id, which leaves folio null.
        	String folioId = action.data.optString("folio");
            
            Folio folio = null;
        	
        	JSONObject operationProps = action.data;
        	
            if (!Strings.isNullOrEmpty(folioId)) {
                folio = _libraryModel.getFolios().get(folioId);
            }
            
            // Library-wide, sign-in, sign-out and folio-info transactions need no folio, but they
            // are created only while the library model has no state-changing operation in
            // progress. Folio transactions need a resolved folio. Download, update, archive and
            // purchase also need the folio to allow a new state-changing operation.
            if (type.equals("LibraryUpdateTransaction")) {
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    operation = _libraryOperationFactory.createUpdate(id, _libraryModel);
                }

        	} else if (type.equals("PreviewImageTransaction")) {
        	    
        	    if (folio != null) {
            		// Missing fields default to false and 0, so an absent isPortrait selects
            		// LANDSCAPE.
            		boolean isPortrait = action.data.optBoolean("isPortrait");
            		int width = action.data.optInt("width");
            		int height = action.data.optInt("height");
            
					operation = _libraryOperationFactory.createLoadPreview(id,
							folio, (isPortrait ? Orientation.PORTRAIT
									: Orientation.LANDSCAPE), width, height);
        	    }
            } else if (type.equals("DownloadTransaction")) {
                if (folio != null && folio.isNewStateChangingOperationAllowed()) {
                    operation = _libraryOperationFactory.createFolioDownload(id, folio);
                }

			} else if (type.equals("ViewTransaction")) {
			    if (folio != null) {
                    operation = _libraryOperationFactory.createViewFolio(id, folio);
                }
			} else if (type.equals("UpdateTransaction")) {
			    if (folio != null && folio.isNewStateChangingOperationAllowed()) {
                    operation = _libraryOperationFactory.createFolioUpdate(id, folio);
                }
                
			} else if (type.equals("ArchiveTransaction")) {
			    if (folio != null && folio.isNewStateChangingOperationAllowed()) {
                    operation = _libraryOperationFactory.createFolioArchive(id, folio);
                }
        	} else if (type.equals("PurchaseTransaction")) {
        	    // a purchase needs the current library activity
        	    Activity activity = MainApplication.getCurrentActivity();
        	    
        	    // If the foreground activity is not a LibraryActivity, no purchase is created and
        	    // JavaScript gets a remove signal for the id.
        	    if (activity instanceof LibraryActivity 
        	            && folio != null && folio.isNewStateChangingOperationAllowed()) {
        	        operation = _libraryOperationFactory.createFolioPurchase(id, folio, 
        	                (LibraryActivity)activity);
        	    }
                
     		} else if (type.equals("UserSigninTransaction")) {
        		
        	    if (_libraryModel.getCurrentStateChangingOperation() == null) {
        	        // Absent credentials reach createSignIn as empty strings rather than null.
        	        String username = action.data.optString("username");
        	        String password = action.data.optString("password");
        	        String token = action.data.optString("token");
        	        
        	        operation = _libraryOperationFactory.createSignIn(id, username, password, token);
        	    } 
            } else if (type.equals("UserSignoutTransaction")) {
        		
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    operation = _libraryOperationFactory.createSignOut(id);
                } 
                
            } else if (type.equals("FolioInfoTransaction")) {
        		
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    // NOTE revisit - passing product id instead of folio id
                    String productId = action.data.optString("productId");
                    operation = _libraryOperationFactory.createGetFolioInfo(
                            id, productId, _libraryModel);
                } 
                
            } else {
                // An unknown type leaves operation null, so JavaScript still receives a remove for
                // the id.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from "
                		+ "javascript is not recognized");
        	}

            if (operation != null) {
                // Registration comes first so the map entry and the handlers exist before the
                // first property update goes out. The whole action data, including type and id, is
                // relayed to the other mediators as the add payload.
                registerOperation(id, operation, operationProps);
                
                // Pushes the initial capability flags, state and, for downloads, step and progress
                // to the new id.
                sendOperationProperties(operation);
            } else {
            	// the setup failed, we need send a remove signal
            	sendRemoveSignal(id);
            }
        } catch (JSONException e) {
			
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on add action");
		}
	}
	
	/**
	 * called when invoking a method on a framework auto operation
	 * 
	 * @param action the action containing the info sent from javascript to call a specific method on the native operation
	 */
	@Override
	protected void call(JsApiAction action) {
		try {
			// strip the "transactionManager._allTransactions['" prefix and the
			// "']" suffix from the path; what remains is the operation id
			int i = "transactionManager._allTransactions['".length();
			int k = action.path.length() - "']".length();
			// For the path transactionManager._allTransactions['abc'], i is 37 and k is 42 - 2 =
			// 40, so substring returns abc. A path shorter than prefix plus suffix throws
			// StringIndexOutOfBoundsException, which the catch below handles.
			String operationId = action.path.substring(i, k);

            // Only operations registered through add or getInitJson are found here; an unknown id
            // gives null and only a warning.
            Operation<?> operation = _allOperations.get(operationId); 
            
			// getString throws when method is missing rather than returning null, so that case
			// ends in the catch.
			String procName = action.data.getString("method");
			
            if (operation != null && procName != null) {
                if (procName.equals("start")) {
                    try {
                        // Runs the operation on the injected executor; a second start is logged
                        // instead of propagated.
                        operation.start(_executor);
                    } catch (Operation.DoubleStartException e) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Unexpected double start");
                    }
                } else if  (procName.equals("pause")) {
                    // pause, resume, cancel and suspend signal refusal by returning false, which
                    // is only logged. A method name matching none of the five branches does
                    // nothing.
                    if (!operation.pause()) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s", operationId);
                    }
                } else if  (procName.equals("resume")) {
                    if (!operation.resume()) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s", operationId);
                    }
                } else if  (procName.equals("cancel")) {
                    if (!operation.cancel()) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s", operationId);
                    }
                } else if  (procName.equals("suspend")) {
                    if (!operation.suspend()) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s", operationId);
                    }
                } 
            } else {
            	DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript is not recognized by native viewer");
            }
			
		} catch (JSONException | StringIndexOutOfBoundsException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}
	
	/**
	 * Records the operation in _allOperations and attaches the handlers built by init.
	 * BaseFolioDownload instances get the removed, state-change and progress handlers; every other
	 * operation gets only the removed and state-change pair.
	 */
	protected void registerSignalHandler(String operationId, Operation<?> operation) {
		// track the operation and register for its events.
		_allOperations.put(operationId, operation);

		if (operation instanceof BaseFolioDownload) {
		    BaseFolioDownload folioDownload = (BaseFolioDownload) operation;
		    
            @SuppressWarnings("unchecked")
            Signal<Operation<FolioDownloadProgress>> removed = folioDownload.getRemovedSignal();
            removed.add(_downloadCompleteHandler);
            
            @SuppressWarnings("unchecked")
            Signal<Operation<FolioDownloadProgress>> stateChange = folioDownload.getStateChangeSignal();
            stateChange.add(_downloadStateChangeHandler);
            
            @SuppressWarnings("unchecked")
            Signal<Operation<FolioDownloadProgress>> progressChange = folioDownload.getProgressSignal();
            progressChange.add(_downloadProgressHandler);
        } else {
            ((Signal) operation.getRemovedSignal()).add(_operationRemovedHandler);
            ((Signal) operation.getStateChangeSignal()).add(_operationStateChangeHandler);
        }
	}

	protected void registerOperation(String operationId, Operation<?> operation, JSONObject operationProps) throws JSONException {
        
		// Handlers are attached before the other mediators are told about the transaction.
		registerSignalHandler(operationId, operation);
		
		// A null props object registers the operation without notifying other mediators.
		if (operationProps != null) {
			sendTransactionAdd(operationProps);
		}
		
	}

	private void sendOperationProperties(Operation<?> operation) {
	    try {
	        JSONObject props = getOperationPropsJSON(operation);
	        sendTransactionUpdate(props, operation);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
	}

    /**
     * Always returns an object. A null operation gives an empty one, and a JSON failure partway
     * returns the keys set before it.
     */
    private JSONObject getOperationPropsJSON(Operation<?> operation) {
        JSONObject props = new JSONObject();
        if ( operation != null) {
            try {
                props.put("isCancelable", operation.isCancelable());
                props.put("isPausable", operation.isPausable());
                props.put("isDeterminate", operation.isDeterminate());
                props.put("state", (getOperationState(operation)));
                
                if (operation instanceof BaseFolioDownload) {
                    props.put("step", getDownloadStep((BaseFolioDownload)operation));
                    // The cast assumes a BaseFolioDownload reports FolioDownloadProgress, the same
                    // assumption registerSignalHandler makes.
                    props.put("progress", normalizeProgress((FolioDownloadProgress)operation.getProgress()));
                }
                
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
        }
        return props;
    }
	
	private void operationComplete(Operation<?> operation) {
        // Removed from the map before any message is sent, so later call actions for this id only
        // log a warning.
        _allOperations.remove(operation.getId());
        try {
            Throwable t = operation.getThrowable();
            
            // An error update is sent only when the operation recorded a throwable.
            // ViewerException subclasses get codes from getErrorCode; any other throwable gets a
            // code from getGenericErrorCode.
            if (t != null) {
            	
    			JSONObject jsError = new JSONObject();

            	if (t instanceof ViewerException) {
            		jsError.put("code", getErrorCode((ViewerException)t));
            	} else {
            		jsError.put("code", getGenericErrorCode(t));
            	}
            	JSONObject errorObject = new JSONObject();
            	errorObject.put("error", jsError);
                sendTransactionUpdate(errorObject, operation);
            }
            
            // Sent for successful and failed operations alike, telling JavaScript to drop the id.
            // A JSON failure while building the error skips it.
            sendRemoveSignal(operation.getId());
        }
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }
    
	private void sendRemoveSignal(String operationId) {
        try {
            JSONObject remove = new JSONObject();
            remove.put("remove", operationId);
            // Targets the collection path, not the per-id path that sendTransactionUpdate uses.
            sendUpdate(remove, "_allTransactions");
        }
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }
	
    private void onOperationStateChange(Operation<?> operation) {
        
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", operation.getState());
        
        // For operations with generic state properties.
        try {
            JSONObject props = new JSONObject();
            
            // Every state change resends the mapped state plus at most one type-specific field.
            // That field is the preview image path, the download step, or, once a folio-info
            // lookup completes with a folio, a one-element array of that folio's id.
            props.put("state", getOperationState(operation));
            
            if (operation instanceof LoadPreview) {
            	props.put("previewImageURL", ((LoadPreview)operation).getPreviewImagePath());
            } else if (operation instanceof BaseFolioDownload) {
            	props.put("step", getDownloadStep((BaseFolioDownload)operation));
			} else if (operation instanceof GetFolioInfo) {
			    if (operation.getState().equals(OperationState.COMPLETED)) {
                    GetFolioInfo getFolioInfo = (GetFolioInfo) operation;
                    
                    if (getFolioInfo.getFolio() != null) {
                        JSONArray jsonFolioIds = new JSONArray();
                        jsonFolioIds.put(((GetFolioInfo) operation).getFolio().getId());
                        props.put("folios", jsonFolioIds);
                    }
			    }
			}
            
            sendTransactionUpdate(props, operation);
        }
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    private void onOperationRemove(Operation<?> operation) {
        
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", operation.getId());
    
        // Handlers stay registered for operations whose failure is not terminal.
        if (operation instanceof BaseFolioDownload) {
            // Any state other than a non-terminal FAILED detaches all three download handlers. A
            // download that failed non-terminally keeps them, so its later signals still reach
            // JavaScript.
            if (operation.getState() != OperationState.FAILED || operation.isFailureTerminal()) {
                @SuppressWarnings("unchecked")
                Signal<Operation<FolioDownloadProgress>> removedSignal = 
                    (Signal<Operation<FolioDownloadProgress>>) (Signal) operation.getRemovedSignal();
                removedSignal.remove(_downloadCompleteHandler);
                
                @SuppressWarnings("unchecked")
                Signal<Operation<FolioDownloadProgress>> progressSignal = 
                    (Signal<Operation<FolioDownloadProgress>>) (Signal) operation.getProgressSignal();
                progressSignal.remove(_downloadProgressHandler);

                @SuppressWarnings("unchecked")
                Signal<Operation<FolioDownloadProgress>> stateChangeSignal = 
                    (Signal<Operation<FolioDownloadProgress>>) (Signal) operation.getStateChangeSignal();
                stateChangeSignal.remove(_downloadStateChangeHandler);
            }
        }
        else {
            // Same rule for generic operations, covering their two handlers.
            if (operation.getState() != OperationState.FAILED || operation.isFailureTerminal()) {
                Signal<Operation<?>> removedSignal = (Signal<Operation<?>>) operation.getRemovedSignal();
                removedSignal.remove((Signal.Handler<Operation<?>>) (Signal.Handler) _operationRemovedHandler);
                
                Signal<Operation<?>> stateChangeSignal = (Signal<Operation<?>>) operation.getStateChangeSignal();
                stateChangeSignal.remove((Signal.Handler<Operation<?>>) (Signal.Handler) _operationStateChangeHandler);
            }
        }
        
        // Runs in every branch, so the operation leaves _allOperations and a remove is attempted
        // even when handlers stay attached.
        operationComplete(operation);
    }

	/*
	 * utility functions
	 */
	
	private void sendTransactionUpdate(JSONObject operationprop, Operation<?> operation) throws JSONException {
		JSONObject update = new JSONObject();
        update.put("update", operationprop);
        // For id abc the path is _allTransactions['abc'] and the payload is {"update": props}.
        sendUpdate(update, "_allTransactions['" + operation.getId() + "']");
	}
	
	/**
	 * sends the added operation to all currently bootstrapped documents on the client side,
	 * except the document that originated it.
	 * 
	 * @param operationProps the operation properties, including its id
	 * @throws JSONException
	 */
	private void sendTransactionAdd(JSONObject operationProps) throws JSONException {
		
		// Nothing is sent while the service is inactive.
		if (_active) {
            String messageId = operationProps.getString("id");
            
            // The message id has 2 parts.  The first part is the mediator id, and the second part is a number.
            // Ids starting with "Native-" have no originating mediator; those notifications
            // are sent to all active mediators.
            if (!messageId.startsWith("Native-")) {
                // An id like m7-3 yields m7, and the mediator with that id is skipped; an id
                // without a dash stays whole and is compared as is.
                String[] components = messageId.split("-");
                if (components != null && components.length > 0) {
                    messageId = components[0];
                }
            } else {
                messageId = null;
            }
            
            for (JsApiMediator mediator : _mediators) {
                
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd, " +
                                "message.id=%s, mediatorId=%s",
                            (messageId != null ? messageId : "null"), mediator.getId());
                
                // skip the originating mediator

                if (messageId != null && messageId.equals(mediator.getId())) {
                    continue;
                }

                // Builds a fresh array and wrapper for each mediator, each holding the same props
                // object.
                JSONArray operationProps2 = new JSONArray();
                operationProps2.put(operationProps);
                
        	    JSONObject operation = new JSONObject();
        	    operation.put("add", operationProps2);
                mediator.sendJsonUpdate(operation, getName() + "._allTransactions");
            }
		}
	}

	/**
	 * normalizes the bytes downloaded to a percentage.
	 * 
	 * @param progress download progress
	 * @return percentage of bytes downloaded (0-100)
	 */
	private float normalizeProgress(FolioDownloadProgress progress) {
		
		// Percentage as a float: 512 of 2048 bytes gives 25.0. Unlike the progress handler's
		// per-mille integer, it is not truncated.
		float p = (float)(progress.getBytesDownloaded() / (double)progress.getTotalBytes() * (double)100);
		return p;
	}

	/**
	 * maps native operation states to javascript operation states.
	 * 
	 * @param operation
	 *            to be translated
	 * @return an integer representing the associated javascript state
	 */
	private int getOperationState(Operation<?> operation) {

		// Mapping: INITIALIZED 0, PAUSED 100, ACTIVE 200, COMPLETED 400, CANCELLED and SUSPENDED
		// -1, and any other state 0.
		int retValue = 0;

		OperationState state = operation.getState();
		
		if (state == OperationState.INITIALIZED)
		    retValue = 0;
		else if (state == OperationState.PAUSED)
		    retValue = 100;
		else if (state == OperationState.ACTIVE)
		    retValue = 200;
		else if (state == OperationState.COMPLETED)
		    retValue = 400;
		else if (state == OperationState.FAILED) {
            // A failed download reports the same value as PAUSED, while any other failed operation
            // reports -100.
            retValue = (operation instanceof BaseFolioDownload ? 100 : -100);
        }
		else if (state == OperationState.CANCELLED)
		    retValue = -1;
		else if (state == OperationState.SUSPENDED)
		    retValue = -1;
		else 
			retValue = 0;

		return retValue;
	}
	
	/**
	 * determines the download step that corresponds to the specified operation.
	 * 
	 * @param operation the download operation
	 * @return 0 before downloading, 1 while downloading, 2 after downloading
	 */
	private int getDownloadStep(Operation<FolioDownloadProgress> operation) {

		int retValue = 0;
		
		FolioDownloadProgress progress = operation.getProgress();
		
		FolioDownloadProgress.State state = progress.getState();
		
		// Depends on enum declaration order. States declared before DOWNLOADING give 0, states
		// after it give 2, and DOWNLOADING itself gives 1, so reordering the enum changes the
		// reported step.
		if (state.ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal()) {
			retValue = 0;
		} else if (state.ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal()) {
			retValue = 2;
		} else {
			retValue = 1;
		}
		return retValue;
	}
	
	/**
	 * maps native viewer operations to javascript operation types
	 * @param operation the native operation
	 * @return a string containing a op type consistent with javascript
	 */
	private String getOperationType(Operation<?> operation) {

		// The first matching class wins. An operation matching none of the listed classes gets an
		// empty type string.
		String retValue = "";

		if (operation instanceof FolioDownload) {
			retValue = "DownloadTransaction";
		} else if (operation instanceof FolioUpdate ) {
			retValue = "UpdateTransaction";
		} else if (operation instanceof LoadPreview ) {
			retValue = "PreviewImageTransaction";
		} else if (operation instanceof LibraryUpdate ) {
			retValue = "LibraryUpdateTransaction";
		} else if (operation instanceof ViewFolio ) {
			retValue = "ViewTransaction";
		} else if (operation instanceof FolioArchive ) {
			retValue = "ArchiveTransaction";
		} else if (operation instanceof FolioPurchase ) {
			retValue = "PurchaseTransaction";
		} else if (operation instanceof GetFolioInfo ) {
			retValue = "FolioInfoTransaction";
		}
		
		return retValue;
	}
	

	/**
	 * maps the native viewer generic errors to javascript transaction generic errors.
	 * 
	 * @param t the error
	 * @return an integer representing the appropriate javascript error code
	 */
	private int getGenericErrorCode(Throwable t) {
		
		// Only UnknownHostException is singled out; every other non-viewer throwable gets -900.
		int retVal = -900; // generic error
		
		if (t instanceof UnknownHostException) {
			retVal = -100; // NetNotConnected 		
		}
		
		return retVal;
	}
	
	
	/**
	 * maps native viewer exceptions to javascript transaction exceptions. 
	 * <p>
	 * this code relies on the <code>ViewerExceptionCode</code> code associated 
	 * with the generating ViewerException.
	 * 
	 * @param e the viewer exception
	 * @return an integer for the corresponding js exception code.
	 */
	private int getErrorCode(ViewerException e) {

		// -150 is also the code that INVALID_TICKET, ENTITLEMENT_VERIFICATION_FAILED and
		// INVALID_CREDENTIALS end up with.
		int retVal = -150; // generic errors
		
		// Branches are tested in order, so an exception that extends a type listed earlier
		// receives that earlier branch's code.
		if (e instanceof DistributionException) {
			
			if (e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
				retVal = -150; // AcInvalidTicket
				
			} else if (e.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE ||
					e.getErrorCode() == ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE) {

				retVal = -510; // WebServerInvalidPath 
				
			} else {
				retVal = -110; // WebServerOtherError
			}

		} else if (e instanceof FolioDownloadException) {
			
			// Error codes not listed in this switch fall to the default of -900.
			switch (e.getErrorCode()) {
			case ENTITLEMENT_VERIFICATION_FAILED:
				// keeps the default code
				break;
				
			case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
				retVal = -100; // NetNotConnected 					
				break;

			case APP_VERSION_NOT_SUPPORTED:
			case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
				retVal = -400; // AssetProductExpired 					
				break;
				
			case DOWNLOAD_VERIFICATION_FAILED:
				retVal = -300; // ChecksumFailed 
				break;
				
			case SD_FILESYSTEM_ERROR:
			case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
			case EXTERNAL_STORAGE_ERROR:
				retVal = -500; // DiskSpaceExceeded 				
				break;
				
			default:
				retVal = -900; // generic error
			}
			
		} else if (e instanceof EntitlementException) {
			
			// Only INVALID_CREDENTIALS keeps -150; every other entitlement error becomes -900.
			switch (e.getErrorCode()) {
            case INVALID_CREDENTIALS:
                // keeps the default code
                break; 
                
            default:
                retVal = -900; // generic error
			}

		} else if (e instanceof ManifestRetrievalFailedException) {
		    
		    retVal = -510; // WebServerInvalidPath 
		} else if (e instanceof MetadataRetrievalFailedException) {
			retVal = -510; // WebServerInvalidPath 
		} else if (e instanceof NetworkUnavailableException) {
		    retVal = -100; // NetNotConnected 
		} else if (e instanceof OperationException) {
		    retVal = -900; // generic error
		} else if (e instanceof PurchasingException) {
			retVal = -210; // AcUserTransactionFailed
		} else if (e instanceof SectionDownloadException) {
			retVal = -510; // WebServerInvalidPath 
		} else if (e instanceof PartDownloadException) {
			retVal = -510; // WebServerInvalidPath 
		} else {
			retVal = -900; // generic error
		}

		return retVal;
	}

}
