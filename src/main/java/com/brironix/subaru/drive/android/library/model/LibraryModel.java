package com.brironix.subaru.drive.android.library.model;

import com.brironix.subaru.drive.android.auth.AuthenticationProvider;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.operation.LibraryUpdate;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.library.operation.OperationFactory;
import com.brironix.subaru.drive.android.library.operation.OperationOwner;
import com.brironix.subaru.drive.android.library.operation.SignIn;
import com.brironix.subaru.drive.android.library.operation.SignOut;
import com.brironix.subaru.drive.android.library.operation.Subscribe;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.FolioFactory;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.model.Subscription;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.purchasing.PurchasingService;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.signal.collection.SignalingHashMap;
import com.brironix.subaru.drive.android.signal.collection.SignalingMap;
import com.brironix.subaru.drive.android.utils.AssetUtils;
import com.brironix.subaru.drive.android.utils.ModificationKey;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Single shared store of folios, subscriptions and running operations. Only the holder of the
 * current modification key, which is handed to the one running state-changing operation, may
 * change the collections.
 */
@Singleton
@SuppressWarnings("unused")
public class LibraryModel implements OperationOwner {

  @Inject
  PersistenceManager _persistenceManager;

  @Inject
  OperationFactory _operationFactory;

  @Inject
  BackgroundExecutor _executor;

  @Inject
  SignalFactory _signalFactory;

  @Inject
  FolioFactory _folioFactory;

  @Inject
  AssetUtils _assetUtils;

  @Inject
  SettingsService _settingsService;

  /**
   * The current modification key for the LibraryModel.
   */
  protected ModificationKey _modificationKey = new ModificationKey();

  /**
   * Store the currently running operations (usually should only be one at a time)
   */
  protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

  /**
   * save references to state changing operations just for easy checks.
   */
  protected Operation<?> _currentStateChangingOperation = null;

  /**
   * Whether we've loaded entities from the database or not.
   */
  private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
  /**
   * Set to true before loading starts, so a database failure still counts as loaded and nothing is
   * retried.
   */
  protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);

  /**
   * Collection of all the folios we know about.
   */
  private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
  private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions =
      new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();
  private String _serverLastModifiedDate = null;

  /**
   * If there is an active subscription for the current user, it will be stored here.
   */
  private Subscription _activeSubscription = null;

  // The authentication provider.
  final AuthenticationProvider _authenticationProvider;

  /**
   * A signal that is dispatched whenever state of the LibraryModel changes.
   */
  private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;

  /*
   * The handler to handle signing out after the LibraryUpdate is canceled.
   */
  private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>() {
    @Override
    public void onDispatch(Operation<Void> obj) {
      // Runs after the cancelled LibraryUpdate has been removed. _signOut checks again and does
      // nothing if another state-changing operation has started in the meantime.
      _signOut();
    }
  };

  /*
 * Handler to watch for subscription changes.
 */
  private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler =
      new Signal.Handler<List<PropertyChange<Subscription>>>() {

        @Override
        public void onDispatch(List<PropertyChange<Subscription>> obj) {
          for (PropertyChange<Subscription> change : obj) {
            // Only a change to endDate can move a subscription into or out of the active state, so
            // other property changes are ignored.
            if (change.getPropertyName().equals("endDate")) {
              refreshIsCurrentlySubscribed();
            }
          }
        }
      };

  /*
  * Handler to watch for authentication changes.
  */
  private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>() {
    @Override
    public void onDispatch(Boolean newAuthenticationState) {
      // The old value is taken as the negation of the new one, so every dispatch reports a flip
      // even if the state did not change.
      _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !newAuthenticationState, newAuthenticationState));
    }
  };

  @Inject
  public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
    _changedSignal = signalFactory.createSignal();
    _authenticationProvider = authenticationProvider;
    // Registered in the constructor, so the model relays authentication changes for its whole
    // lifetime; nothing removes the handler.
    _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
  }

  /**
   * @return the map of Folios currently in the model
   */
  public SignalingMap<String, Folio> getFolios() {
    try {
      // The first call loads from the database. On SQLException the map is returned as it stands,
      // perhaps empty.
      return _getFolios();
    } catch (SQLException e) {
      DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
      return _folios;
    }
  }

  /**
   * Internal method to make sure that the Folios are loaded from the database the first time
   * they are requested.
   * @return the map of Folios currently in the model (including all in the database)
   * @throws SQLException
   */
  private SignalingHashMap<String, Folio> _getFolios() throws SQLException {
    synchronized (_haveLoadedFolios) {
      // getAndSet lets only the first caller load. The flag is already true even if loading then
      // fails, so there is no retry.
      if (_haveLoadedFolios.getAndSet(true) == false) {// false means we haven't done this yet.
        // The map changes under the model's lock, so it cannot clash with addFolios or
        // removeFolios.
        synchronized (this) {
          try {
            for (Folio folio : Folio.getDao()) {

              if (!folio.shouldPersist()) {
                // A non-persisted folio is kept only if an installed version exists (above -1);
                // otherwise its stored row is deleted.
                if (folio.getInstalledVersion() > -1) {
                  _folios.put(folio.getId(), folio);
                  // The folio was not persisted, but the installed version is greater than -1,
                  // so we keep it.
                } else {
                  folio.unpersist();
                  // The folio is not meant to be persisted, so we leave it out of the cachedFolios
                  // and unpersist it all together.
                }
              } else {
                // We got it from the database, so our copy is good.
                _folios.put(folio.getId(), folio);
              }
            }
          } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
          }
        }
      }
    }
    return _folios;
  }

  /*
      Returns the global collection of Subscriptions
   */
  public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions() {
    return _getSubscriptions();
  }

  private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions() {
    synchronized (_haveLoadedSubscriptions) {
      // Loads once, just like _getFolios. refreshIsCurrentlySubscribed calls back into this
      // method, but the flag is already set, so it does not load again.
      if (!_haveLoadedSubscriptions.getAndSet(true)) {
        try {
          synchronized (this) {
            for (Subscription subscription : Subscription.getDao()) {
              _subscriptions.put(subscription.getHashKey(), subscription);
            }
            // Picks the active subscription from what was just loaded, so isCurrentlySubscribed is
            // correct after the first load.
            refreshIsCurrentlySubscribed();
          }
        } catch (SQLException e) {
          DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }
      }
    }

    return _subscriptions;
  }

  /**
   * @return The Signal that is dispatched whenever the state of the LibraryModel changed.
   */
  public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
    return this._changedSignal;
  }

  /**
   * Add Folios to the list of Folios in the LibraryModel.
   *
   * @throws IllegalArgumentException if the key is not valid
   */
  public void addFolios(ModificationKey key, List<Folio> folios) {
    // make sure we'll allow changes.
    if (!validateKey(key)) {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }
    try {

      // Builds a map first, so if two folios share an id the later one wins.
      Map<String, Folio> map = new HashMap<String, Folio>();
      for (Folio folio : folios) {
        map.put(folio.getId(), folio);
      }

      // Loads from the database first, so the database copy cannot later overwrite folios added
      // here.
      SignalingHashMap<String, Folio> cachedFolios = _getFolios();
      synchronized (this) {
        cachedFolios.putAll(map);
      }
    } catch (SQLException e) {
      DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
    }
  }


  /**
   * Remove Folios from the list of Folios in the LibraryModel.
   *
   * @throws IllegalArgumentException if the key is not valid
   */
  public void removeFolios(ModificationKey key, List<Folio> folios) {
    // If the model key is wrong, the call still passes if every folio accepts the key. An empty
    // list leaves it rejected.
    boolean isKeyValid = validateKey(key);

    if (!isKeyValid) {
      // try validating all the folios.
      for (Folio folio : folios) {
        isKeyValid = folio.validateKey(key);
        if (!isKeyValid) {
          break;
        }
      }
    }


    if (!isKeyValid) {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }
    try {

      List<String> cachedFolioIds = new ArrayList<String>();

      for (Folio folio : folios) {
        cachedFolioIds.add(folio.getId());
      }
      SignalingHashMap<String, Folio> cachedFolios = _getFolios();

      synchronized (this) {
        // Ids that are not in the map are ignored.
        cachedFolios.removeAll(cachedFolioIds);
      }
    } catch (SQLException e) {
      DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
    }

  }

  /**
   * Add Subscriptions to the global set of subscriptions.
   *
   * @param key           The key to validate that it is ok to modify this instance
   * @param subscriptions The Subscriptions to add
   */
  public void addSubscriptions(ModificationKey key, List<Subscription> subscriptions) {

    // make sure we'll allow changes.
    if (!validateKey(key)) {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }

    Map<Subscription.SubscriptionHashKey, Subscription> map = new HashMap<Subscription.SubscriptionHashKey, Subscription>();
    for (Subscription subscription : subscriptions) {
      map.put(subscription.getHashKey(), subscription);
    }

    SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptionMap = _getSubscriptions();
    synchronized (this) {
      subscriptionMap.putAll(map);
      // The active subscription is worked out again under the same lock, so listeners see the new
      // set.
      refreshIsCurrentlySubscribed();
    }
  }

  /**
   * Remove Subscriptions from the global set of subscriptions.
   *
   * @param key           The key to validate that it is ok to modify this instance
   * @param subscriptions The Subscriptions to remove
   */
  public void removeSubscriptions(ModificationKey key, List<Subscription> subscriptions) {

    if (!validateKey(key)) {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }

    List<Subscription.SubscriptionHashKey> cachedSubscriptionIds = new ArrayList<Subscription.SubscriptionHashKey>();

    for (Subscription subscription : subscriptions) {
      cachedSubscriptionIds.add(subscription.getHashKey());
    }
    SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptionMap = _getSubscriptions();

    synchronized (this) {
      subscriptionMap.removeAll(cachedSubscriptionIds);
      refreshIsCurrentlySubscribed();
    }
  }


  /**
   * Try to update the model. It may already have an operation currently running, in that case,
   * we won't call update again.
   * @return The current LibraryUpdate operation, if it was able to be started.
   */
  public LibraryUpdate update() {
    LibraryUpdate operation = null;

    Operation<?> currentStateChangeOperation = this.getCurrentStateChangingOperation();
    // Only one state-changing operation may run at a time. If one is running, null is returned and
    // nothing starts.
    if (currentStateChangeOperation == null) {
      operation = _operationFactory.createUpdate(this);
      try {
        operation.start(_executor);
      } catch (Operation.DoubleStartException e) {
        // This would probably only occur if something else is broken.
        operation = null;
        DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
      }
    }

    return operation;
  }

  /**
   * Sign in, but only if not currently running another state changing operation.
   * @param username
   * @param password
   * @return Operation that is running, or null if the operation could not start.
   */
  public SignIn signIn(String username, String password) {
    SignIn operation = null;

    Operation<?> currentStateChangeOperation = this.getCurrentStateChangingOperation();
    if (currentStateChangeOperation == null) {
      // The last argument to createSignIn is null.
      operation = _operationFactory.createSignIn(username, password, null);
      try {
        operation.start(_executor);
      } catch (Operation.DoubleStartException e) {
        // This would probably only occur if something else is broken.
        operation = null;
        DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
      }
    }

    return operation;
  }

  /**
   * Sign out the currently authenticated user.
   * @return Operation that is running, or null if it could not be started right away.
   */
  public SignOut signOut() {
    SignOut operation = null;

    Operation<?> currentStateChangingOperation = this.getCurrentStateChangingOperation();
    if (currentStateChangingOperation == null) {
      operation = _signOut();
    } else if (currentStateChangingOperation instanceof LibraryUpdate) {
      // If there's an update running, cancel it and sign out afterwards.
      ((LibraryUpdate) currentStateChangingOperation).getRemovedSignal().addOnce(_chainedSignOutHandler);
      // Sign-out is not started here, so the caller gets null; it runs later through
      // _chainedSignOutHandler.
      currentStateChangingOperation.cancel();
    }

    return operation;
  }

  private SignOut _signOut() {
    SignOut operation = null;
    Operation<?> currentStateChangingOperation = this.getCurrentStateChangingOperation();
    if (currentStateChangingOperation == null) {
      operation = _operationFactory.createSignOut();
      try {
        operation.start(_executor);
      } catch (Operation.DoubleStartException e) {
        // This would probably only occur if something else is broken.
        operation = null;
        DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
      }
    }

    return operation;
  }

  /**
   * Subscribe the current user.
   * @param orderId
   * @param response
   * @return The created operation, or null if another state changing operation is running.
   */
  public Subscribe subscribe(String orderId, PurchasingService.PurchaseResponse response) {
    Subscribe operation = null;

    Operation<?> currentStateChangeOperation = this.getCurrentStateChangingOperation();
    if (currentStateChangeOperation == null) {
      operation = _operationFactory.createSubscribe(this, orderId, response);
      try {
        // Unlike the other starters, a double start keeps the operation reference and returns it.
        operation.start(_executor);
      } catch (Operation.DoubleStartException e) {
        // This would probably only occur if something else is broken.
        DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
      }
    }

    return operation;
  }

  /**
   * This isn't really secure, but putting a layer of thought between developers and the modification of this item.
   * Only StateChangingOperations can modify the Library's collections, and then only if the key is valid.
   */
  public synchronized boolean validateKey(ModificationKey key) {
    // Checked by reference: only the exact instance given out to the current operation passes.
    return key == this._modificationKey;
  }


  /**
   * @return The currently running operation or null;
   */
  public synchronized Operation<?> getCurrentStateChangingOperation() {
    return _currentStateChangingOperation;
  }

  /**
   * Register (save) a currently running Operation.
   */
  @Override
  public synchronized void registerOperation(Operation<?> operation) {
    List<PropertyChange<LibraryModel>> changes = null;
    if (operation.isStateChanging()) {
      // This is just some error checking.
      if (_currentStateChangingOperation != null) {
        // Keeps the rule of one state-changing operation: a second one fails before it gets a key.
        throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
      }
      _currentStateChangingOperation = operation;
      // The key is handed over before the change signal is sent, so listeners see an operation
      // that can already make changes.
      _currentStateChangingOperation.provideKey(_modificationKey);
      changes = PropertyChange.createList(this, "currentStateChangingOperation", null, _currentStateChangingOperation);
    }

    _currentOperations.put(operation.getId(), operation);

    if (changes != null) {
      // Dispatched last, after the operation is in _currentOperations.
      _changedSignal.dispatch(changes);
    }
  }

  /**
   * Remove the Operation and clear its key from the model. NOTE: Make sure you remove it from
   * _currentStateChangingOperation and from _currentOperations
   */
  @Override
  public synchronized void operationComplete(Operation<?> operation) {
    _currentOperations.remove(operation.getId());
    if (operation == _currentStateChangingOperation) {
      _currentStateChangingOperation = null;

      // We're done with the operation, so the modifications are complete as well
      _modificationKey = new ModificationKey();

      List<PropertyChange<LibraryModel>> changes =
          PropertyChange.createList(this, "currentStateChangingOperation", operation, null);

      _changedSignal.dispatch(changes);
    }
  }

  /**
   * @return The date the server last reported having been modified.
   */
  public synchronized String getServerLastModifiedDate() {
    return _serverLastModifiedDate;
  }

  /**
   * Set the date the server last reported having been modified.
   */
  public void setServerLastModifiedDate(ModificationKey key, String serverLastModifiedDate) {
    // You can't modify this property of the LibraryModel if you didn't get the key
    if (!validateKey(key)) {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }
    synchronized (this) {
      _serverLastModifiedDate = serverLastModifiedDate;
    }
  }

  /**
   * @return Whether or not there is a persisted authentication.
   */
  public boolean isSignedIn() {
    return _authenticationProvider.isAuthenticated();
  }

  /**
   * @return Whether or not there is a persisted, active subscription.
   */
  public boolean isCurrentlySubscribed() {
    // Loading subscriptions on first use sets _activeSubscription; without it the answer would be
    // false until something else loaded them.
    if (!_haveLoadedSubscriptions.get()) {
      _getSubscriptions();
    }

    return _activeSubscription != null;
  }

  private void refreshIsCurrentlySubscribed() {
    SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
    // newState stays true while an active subscription exists. It only matters when the active
    // subscription appears or goes away.
    boolean newState = true;
    boolean needToDispatch = false;
    synchronized (this) {
      Subscription potentialActiveSubscription = null;

      // The first subscription without an end date is considered the active one.
      for (Subscription subscription : subscriptions.values()) {
        if (subscription.getEndDate() != null) {
          continue;
        }
        potentialActiveSubscription = subscription;
        break;
      }
      if (potentialActiveSubscription != null) {
        // Reference comparison: a switch from one active subscription to another also dispatches,
        // with old value false and new value true.
        if (_activeSubscription != potentialActiveSubscription) {
          needToDispatch = true;
          if (_activeSubscription != null) {
            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
          }
          _activeSubscription = potentialActiveSubscription;
          // The handler is moved so that only the current active subscription's endDate changes
          // are watched.
          _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
        }
      } else {
        newState = false;
      }


      if (!newState && _activeSubscription != null) {
        needToDispatch = true;
        _activeSubscription = null;
      }
    }

    if (needToDispatch) {
      // Dispatched outside the lock so that listeners do not run while holding the model.
      _changedSignal.dispatch(PropertyChange.createList(this, "isCurrentlySubscribed", !newState, newState));
    }
  }

  /**
   * Persist the current state of the LibraryModel
   */
  public void persist() {
    try {
      // Subscriptions are saved before folios. An SQLException stops the whole pass and leaves the
      // rest unsaved.
      for (Subscription subscription : _getSubscriptions().values()) {
        subscription.persist();
      }
      for (Folio folio : _getFolios().values()) {
        folio.persist();
      }
    } catch (SQLException e) {
      DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
    }
  }
}
