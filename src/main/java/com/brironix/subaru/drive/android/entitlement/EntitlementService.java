package com.brironix.subaru.drive.android.entitlement;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.ViewerExceptionCode;
import com.brironix.subaru.drive.android.auth.AuthenticationProvider;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.entitlement.exceptions.EntitlementException;
import com.brironix.subaru.drive.android.entitlement.exceptions.EntitlementsRetrievalException;
import com.brironix.subaru.drive.android.library.model.Marketplace;
import com.brironix.subaru.drive.android.logging.LoggingService;
import com.brironix.subaru.drive.android.purchasing.Receipt;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.HttpUtils;
import com.brironix.subaru.drive.android.utils.SharedPreferencesFactory;
import com.brironix.subaru.drive.android.utils.UriUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * The responses returned by this class are consistent with returning a null or non null response.
 * if for example there is no result for a given request.  however if something bad happens such that there is a
 * problem communicating with the DPS or other issue then an exception will be thrown
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {

    /**
     * The ticket cached in memory. A null value means it has not been loaded from
     * "entitlementTicket" or obtained from the server yet. Only setTicket ever stores a non-empty
     * value here.
     */
    private String _ticket = null;

    //queue values changes - the commands that are told to execute later
    //null signifies that the value has not been set
    private Boolean _logoutQueued = null;
    /**
     * Each queued flag is a lazy cache of a shared preference. A null value means the preference
     * has not been read yet, and the matching isXxxQueued accessor loads it on first use.
     */
    private Boolean _authenticateQueued = null;
    private Boolean _reregisterQueued = null;

    //use this to keep track if we're logged in or not, it keeps track of the login state
    private Boolean _isAuthenticated = null;
    
    @Inject
    DirectEntitlementService _directEntitlementService;
    
    @Inject
    HttpUtils _httpUtils;
    
    @Inject
    SettingsService _settingsService;
    
    @Inject
    EntitlementXmlParser _xmlParser;
    
    @Inject
    DeviceUtils _deviceUtils;
    
    @Inject
    LoggingService _loggingService;

    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
    private SignalFactory.SignalImpl<String> _tokenChangedSignal = null;
    
    private String _token = null;
    private String _userName = null;

    SharedPreferencesFactory _sharedPreferencesFactory;

    SignalFactory _signalFactory;

    BackgroundExecutor _backgroundExecutor;

    @Inject
    public EntitlementService(SignalFactory signalFactory, 
            BackgroundExecutor backgroundExecutor,
            SharedPreferencesFactory sharedPreferencesFactory) {
        
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _signalFactory = signalFactory;
        _backgroundExecutor = backgroundExecutor;
        
        // Both signals are created before the background seed is scheduled, so a dispatch from
        // setAuthenticationValue or setToken always has a signal to fire on.
        _authenticationChangedSignal = _signalFactory.createSignal();
        _tokenChangedSignal = _signalFactory.createSignal();

        //initialize the logged in state in the background 
        //so the first time isAuthenticated() is called 
        //it doesn't wait on a shared prefs read
        _backgroundExecutor.execute(new Runnable() {
            public void run() {
                // This may race with a direct isAuthenticated call. Both paths read the same
                // preference with a default of false, so whichever runs first stores the same
                // value.
                seedAuthenticationValue();
            }
        });
    }
    

    /**
     * Gets the ticket for this device account pair. If one does not
     * yet exist, one will get registered. If the ticket is in the cache,
     * the remaining part of this method will attempt to replay operations that
     * have to do with authenticate and reregister ticket operations
     *
     * @return  the ticket
     */
    public synchronized String getTicket() {
        // The first call after start-up falls back to the persisted ticket. Later calls use the
        // in-memory copy.
        if (_ticket == null) {
            //attempt to load up the ticket from the shared preferences
            _ticket = getPersistedTicket();
        }

        if (_ticket == null) {
            //we don't have a ticket, get the initial ticket
            try {
                // registerDevice returns null when registration fails. setTicket rejects a null or
                // empty ticket with IllegalArgumentException, which is caught below, so getTicket
                // can return null and the next call retries the registration.
                setTicket(registerDevice(null));
            }
            catch (IllegalArgumentException iae) {
                _ticket = null;
            }
        }
        else if (isReregisterQueued()) {
            // The existing ticket is sent back so the server can reissue it. If no ticket comes
            // back, setTicket throws IllegalArgumentException; the existing ticket is kept and the
            // reregister stays queued for the next call.
            try {
                setTicket(registerDevice(_ticket));
            }
            catch (IllegalArgumentException iae) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, iae, "No ticket returned while reregistering the device.");
            }
        }

        //were there queued actions, now we replay them
        if (isLogoutQueued()) {
            // logout calls getTicket again. A non-null _ticket makes that nested call skip
            // registration, and logout clears the queued flag before making its request, so the
            // replay does not recurse.
            if(_ticket != null) {
                logout();
            }
            else {
                //no ticket, no state to reset, so replaying the logout is futile.  change the flag in such a way to nullify the queueing
                setLogoutQueued(false);
            }
        }

        //the queued authenticate is only replayed once no reregister is pending any more.
        //if we don't have a ticket then at this point we are going to return a null as our ticket,
        //and the next call will attempt to register again
        if (isAuthenticateQueued() && !isReregisterQueued()) {

            // The replay uses the persisted token. authenticate sees that the queue is set and
            // uses _ticket directly, so it does not re-enter getTicket.
            if (isAuthenticated()) {
                try {
                    authenticate(getToken());
                } catch (Exception e) {
                    // A failed replay only prints the stack trace. The authenticate flag stays
                    // queued, so the next getTicket tries again.
                    e.printStackTrace();
                }
            }
            else{
                //not authenticated any more, so the queued authenticate is dropped
                setAuthenticateQueued(false);
            }
        }
        return _ticket;
    }

    private void setToken(String token) {
        // Writes and dispatches only when the value really changes. A null token is also written,
        // which clears the stored value on logout.
        if (_token == null || !_token.equals(token)) {
            _token = token;
            SharedPreferences.Editor edit = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                .edit();
            edit.putString("entitlementToken", token);
            edit.apply();

            // Listeners get the new token, and that token may be null.
            _tokenChangedSignal.dispatch(_token);
        }
    }

    private void setUserName(String userName) {
        // Persisted under "entitlementLoginName", which getUserName reads back.
        if (_userName == null || !_userName.equals(userName)) {
            _userName = userName;
            SharedPreferences.Editor edit = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                .edit();
            edit.putString("entitlementLoginName", userName);
            edit.apply();
        }
    }

    /**
     * Returns null whenever the user is not authenticated, even if a token is still persisted.
     */
    public String getToken() {
        if (isAuthenticated()) {
            //see if we can retrieve it from Shared Preference
            if (_token == null) {
                _token = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                        .getString("entitlementToken", null);
            }
            return _token;
        } else {
            return null;
        }
    }

    public String getUserName() {
        if (isAuthenticated()) {
            //see if we can retrieve it from Shared Preference
            if (_userName == null) {
                _userName = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                        .getString("entitlementLoginName", null);
            }
            return _userName;
        } else {
            return null;
        }
    }

    /**
     * Sends a purchase receipt for a single issue to
     * {EntitlementOrigin}/accounts/{AccountId}/issues/{issueId}/receipt. The ticket goes in one
     * parameter list and the receipt in the other.
     */
    public void registerReceipt(String issueId, Receipt receipt) throws EntitlementException, IOException {
        HttpURLConnection connection = null;
        //build up the HTTP params
        List<NameValuePair> ticketParams = new ArrayList<NameValuePair> ();
        List<NameValuePair> receiptParams = new ArrayList<NameValuePair> ();
        // getTicket may register the device first, or replay queued actions, before this request
        // is built.
        ticketParams.add(new BasicNameValuePair("ticket", getTicket()));
        receiptParams.add(new BasicNameValuePair("receipt", receipt.toString()));

        try {
            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            connection = _httpUtils.createConnection(url + _settingsService.getString("AccountId") + "/issues/"
                + issueId + "/receipt", ticketParams, receiptParams, "POST");

            if(connection != null) {
                connection.connect();
                // On success, the response can change the ticket and the logged-in state. Any
                // other status is passed to the parser, which turns the error body into an
                // exception.
                if(HttpUtils.isHttpSuccessful(connection.getResponseCode()) ){
                    TicketResponse ticketResponse = _xmlParser.parseTicketResponse(connection.getInputStream());
                    updateFromTicketResponse(ticketResponse);
                }
                else {
                    //error in registering the receipt, get the exception information and throw that
                    _xmlParser.throwReceiptRegistrationError(connection.getErrorStream());
                }
            }
        }
        catch(EntitlementParserException e) {
            // A parse failure is logged and reported as telemetry but is not rethrown, so the
            // caller sees a normal return.
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
            LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
            payload.message = e.getMessage();
            // Calls getTicket again, so the telemetry payload carries the ticket as it is after
            // any re-registration.
            payload.entitlementTicket = getTicket();
            _loggingService.createLogBuilder()
                .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                .setPayload(payload)
                .send();
        }
        finally {
            // The connection is disconnected on every path, including when an exception escapes.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Same flow as registerReceipt, but it posts to
     * {EntitlementOrigin}/accounts/{AccountId}/receipt. A parse failure is only logged here, with
     * no telemetry.
     */
    public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException, IOException {
        HttpURLConnection connection = null;
        //build up the HTTP params
        List<NameValuePair> ticketParams = new ArrayList<NameValuePair> ();
        List<NameValuePair> receiptParams = new ArrayList<NameValuePair> ();
        ticketParams.add(new BasicNameValuePair("ticket", getTicket()));
        receiptParams.add(new BasicNameValuePair("receipt", receipt.toString()));

        try {
            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            connection = _httpUtils.createConnection(url + _settingsService.getString("AccountId")  + "/receipt",
                    ticketParams, receiptParams, "POST");

            if(connection != null) {
                connection.connect();
                if(HttpUtils.isHttpSuccessful(connection.getResponseCode()) ){
                    TicketResponse ticketResponse = _xmlParser.parseTicketResponse(connection.getInputStream());
                    updateFromTicketResponse(ticketResponse);
                }
                else {
                    _xmlParser.throwReceiptRegistrationError(connection.getErrorStream());
                }
            }
        }
        catch(EntitlementParserException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * This method will try to retrieve all the Entitlements for the current user indicated by the
     * authToken.  If there are none found, then this will return an empty list.  If something goes wrong
     * communicating with the DPS or with the server then an EntitlementException will be thrown.
     *
     * @return List of Entitlement for the current user
     * @throws EntitlementException
     *         general exception relating to problems retrieving the entitlements from the service
     */
    public List<Entitlement> getEntitlements() throws EntitlementException {
        // An empty list here means no product-id filter, so all entitlements are requested.
        return _getEntitlements(new ArrayList<String>());
    }

    /**
     * Allows the caller to search for entitlements based on a list of product ids.
     * @param productIds list of product ids to search for explicitly
     * @return list of found entitlements
     * @throws EntitlementException
     */
    public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException {
        // The public overload treats an empty id list as "nothing to search for" and makes no
        // request.
        if(productIds.isEmpty())
            return new ArrayList<Entitlement> ();
        else
            return _getEntitlements(productIds);
    }

    @Override
    public boolean isAuthenticated() {
        // Covers the case where this is called before the background seed from the constructor has
        // run.
        if(_isAuthenticated == null) {
            seedAuthenticationValue();
        }
        return _isAuthenticated;
    }

    /**
     * Returns the value of the isAuthenticated bit that changed.
     */
    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    public Signal<String> getTokenChangedChangedSignal() {
        return _tokenChangedSignal;
    }
    
    @Override
    public void logout() {
        // A queued logout is replayed even when the local state already says logged out.
        if (isAuthenticated() || isLogoutQueued()) {
            // have to do this to make sure we clear the store.
            setAuthenticationValue(false);
            
            setToken(null);
            setUserName(null);
            
            // Cleared before getTicket below, so getTicket does not replay this same logout.
            setLogoutQueued(false);

            HttpURLConnection entitlementConnection = null;
            List<NameValuePair> logoutParams = new ArrayList<NameValuePair> ();
            // getTicket may register a new ticket if none is cached.
            logoutParams.add(new BasicNameValuePair("ticket", getTicket()));
            try {
                String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/user/logout");
                entitlementConnection = _httpUtils.createConnection(url, logoutParams, null, "POST");

                if(entitlementConnection != null){
                    entitlementConnection.connect();

                    if(HttpUtils.isHttpSuccessful(entitlementConnection.getResponseCode())) {
                        TicketResponse ticketResponse = _xmlParser.parseTicketResponse(entitlementConnection.getInputStream());
                        updateFromTicketResponse(ticketResponse);
                    }
                    else {
                        _xmlParser.throwTicketParseError(entitlementConnection.getErrorStream());
                    }
                }
            }
            catch(Exception e) {
                //in case of an exception just assume that we did not succeed in logging out,
                //and it is worth trying to logout again sometime later.
                setLogoutQueued(true);
                if (e instanceof IOException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while authenticating.");
                }
                else if (e instanceof EntitlementParserException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while parsing authentication response.");
                }
                else if (e instanceof EntitlementException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Unsuccessful response from the entitlement server.");
                }
            }
            finally {
                if (entitlementConnection != null) {
                    entitlementConnection.disconnect();
                }
            }
        }
    }

    @Override
    /**
     * Authenticates with the given authToken, or gets a token for the given username and password
     * when no authToken is passed.
     * throws EntitlementException if the token and the username or password are empty or null,
     * or if no token could be obtained for the username and password
     */
    public boolean authenticate(String akamaiId, String serviceCode, String authToken) throws Exception {
        //check the token if it is giving us a valid response
        if(Strings.isNullOrEmpty(authToken) && (Strings.isNullOrEmpty(akamaiId) || Strings.isNullOrEmpty(serviceCode)) ) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");

            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
        }

        if(Strings.isNullOrEmpty(authToken)) {
            // Only reached without a token. The credentials are exchanged for a token first.
            DirectEntitlementResponse response = _directEntitlementService.getToken(akamaiId, serviceCode);

            if(HttpUtils.isHttpSuccessful(response.httpResponseCode) &&
                   !Strings.isNullOrEmpty(response.token))
            {
                //save the username and token for later in case we're in offline mode
                //so the user can be authenticated again with the token
                setUserName(akamaiId);
                // The user name and token are stored before authenticating, so a later offline
                // start can authenticate again with the stored token.
                setToken(response.token);

                authToken = response.token;
            }
            else {
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
            }
        }

        // Persists a token that was passed in directly. When the token was just fetched above,
        // this call makes no change.
        setToken(authToken);
        authenticate(authToken);

        // Reports the logged-in state that the ticket response left behind, not whether the
        // request succeeded.
        return isAuthenticated();
    }

    /**
     * Flag a reregister is required
     */
    public void queueReregisterDevice() {
        // Only sets the flag. The next getTicket call performs the reregistration.
        setReregisterQueued(true);
    }

    /**
     * Queues up an authenticate if one previously failed.  Note, that
     * it is NOT guaranteed that it has been run when this method returns
     */
     public void queueAuthenticate() {
         // Only sets the flag. The next getTicket call replays it, and only once no reregister is
         // pending.
         setAuthenticateQueued(true);
     }

    /**
     * The ticket that setTicket last stored, or null.
     */
    private String getPersistedTicket() {
        return _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                .getString("entitlementTicket", null);
    }

    /**
     * This method manages setting and updating the ticket
     *
     * @param ticket
     *        what to set the ticket to
     */
    protected synchronized void setTicket(String ticket) {
        // Setting the same ticket again is a no-op and skips the null check. Any new value must be
        // non-empty.
        if (_ticket == null || !_ticket.equals(ticket)) {
            if (Strings.isNullOrEmpty(ticket)) {
                throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + ticket);
            }
            _ticket = ticket;

            SharedPreferences.Editor edit = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
            edit.putString("entitlementTicket", _ticket);
            edit.apply();
        }
    }


    /**
     * Registers this device with the entitlement server.
     *
     * @param existingTicket
     *        the current ticket, if there is one
     * @return the ticket from the server, or null if none was obtained
     */
    protected String registerDevice(String existingTicket) {
        String ticket = null;

        List<NameValuePair> ticketParams = new ArrayList<NameValuePair> ();

        Marketplace marketplace = _settingsService.getMarketplace();
        // Store name sent to the server: "amazon" or "samsung" for those marketplaces, and
        // "android" for any other.
        String store = marketplace == Marketplace.AMAZON ? "amazon" 
                : marketplace == Marketplace.SAMSUNG ? "samsung" : "android";
        
        ticketParams.add(new BasicNameValuePair("store", store));
        ticketParams.add(new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId()));

        //add the rendition to the request params
        String supportedRenditions = _settingsService.getSupportedRenditionsAsServerString();
        if(supportedRenditions != null) {
            ticketParams.add(new BasicNameValuePair("targetDimension", supportedRenditions));
        }
        else {
            // With no supported renditions reported, "all" is sent as the target dimension.
            ticketParams.add(new BasicNameValuePair("targetDimension", "all"));
        }

        //if there is a ticket we send that also
        if(!Strings.isNullOrEmpty(existingTicket)) {
            // An empty existing ticket is left out, so the request acts as a first registration.
            ticketParams.add(new BasicNameValuePair("ticket", existingTicket));
        }

        HttpURLConnection connection = null;

        try {
            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/ticket");
            connection = _httpUtils.createConnection(url, ticketParams);
            if(connection != null) {
                connection.connect();
                if(HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    TicketResponse ticketResponse = _xmlParser.parseTicketResponse(connection.getInputStream());
                    // May also update the logged-in state, because the response is applied in full
                    // and not only read for its ticket.
                    ticket = updateFromTicketResponse(ticketResponse);
                }
                else {
                    //log the telemetry if we got an unsuccessful status
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(connection.getResponseCode());
                    _loggingService.createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                        .setPayload(payload)
                        .send();
                }
            }
        } 
        catch (IOException e) {
            _loggingService.createLogBuilder()
                .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                .send();
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while registering the device.");
        } 
        catch (EntitlementParserException e){
            _loggingService.createLogBuilder()
                .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                .send();
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        //just because we're registering a device, doesn't guarantee that we're going to get a ticket back.
        //the reregister stays queued until a ticket was received
        if(ticket != null) {
            setReregisterQueued(false);
        }

        return ticket;
    }

    /**
     * Takes Ticket reponse and sets the authenticated status correctly
     * @param ticketResponse
     *        the parsed ticket response
     * @return the ticket from the response, may be null
     */
    protected String updateFromTicketResponse(TicketResponse ticketResponse) {

        //note that even if the ticket response is logged out, there may be a new ticket

        //managing queued updates
        //if logged out then we want to remove any queued up procedures waiting to flush at a later time
        if(!ticketResponse.isLoggedIn)
            setLogoutQueued(false);

        //update the logged in state
        setAuthenticationValue(ticketResponse.isLoggedIn);

        //and if the ticket is present, store it.
        if(ticketResponse.ticket != null)
            setTicket(ticketResponse.ticket);

        return ticketResponse.ticket;
    }

    protected void updateFromIntegratorDetailsResponse(List<IntegratorDetails> integrators) {
        // Only the first integrator's auth token is used, and only when it is non-empty, so a
        // missing token never clears the stored one.
        if (integrators != null && integrators.size() > 0) {
            IntegratorDetails details = integrators.get(0);
            if (!Strings.isNullOrEmpty(details.authToken)) {
                setToken(details.authToken);
            }
        }
    }

    //reads the logged in state from the shared prefs
    private void seedAuthenticationValue() {
        // Defaults to logged out when nothing has been stored yet.
        _isAuthenticated = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                .getBoolean("entitlementLoggedIn", false);
    }

    private void setAuthenticationValue(boolean isAuthenticated) {
        //only dispatch the signal if the new state is not equal to the current state
        if (isAuthenticated != isAuthenticated()) {
            _isAuthenticated = isAuthenticated;

            SharedPreferences.Editor edit = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                    .edit();
            edit.putBoolean("entitlementLoggedIn", _isAuthenticated);
            edit.apply();

            _authenticationChangedSignal.dispatch(_isAuthenticated);
        }
    }

    /**
     * The stored default is false, so with no saved state nothing is queued.
     */
    private boolean isLogoutQueued() {
        if(_logoutQueued == null) {
            _logoutQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                    .getBoolean("entitlementLogoutQueued", false);
        }

        return _logoutQueued;
    }

    /**
     * Set the queued logout value and set in memory cache
     * @param queued
     *        true if logout is queued, false if not.
     */
    private void setLogoutQueued(boolean queued) {
        //only store the value if the new state is not equal to the current state
        if (queued != isLogoutQueued()) {
            _logoutQueued = queued;

            SharedPreferences.Editor edit = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                    .edit();
            edit.putBoolean("entitlementLogoutQueued", _logoutQueued);
            edit.apply();
        }
    }

    private boolean isAuthenticateQueued() {
        if(_authenticateQueued == null) {
            _authenticateQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                    .getBoolean("entitlementAuthenticateQueued", false);
        }

        return _authenticateQueued;
    }

    /**
     * Set the queued authenticate value and set in memory cache
     * @param queued
     *        true if authenticate is queued, false if not.
     */
    private void setAuthenticateQueued(boolean queued) {
        //only store the value if the new state is not equal to the current state
        if (queued != isAuthenticateQueued()) {
            _authenticateQueued = queued;

            SharedPreferences.Editor edit = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                    .edit();

            edit.putBoolean("entitlementAuthenticateQueued", _authenticateQueued);
            edit.apply();
        }
    }

    private boolean isReregisterQueued() {
        if (_reregisterQueued == null) {
            _reregisterQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                    .getBoolean("entitlementReregisterQueued", false);
        }

        return _reregisterQueued;
    }

    /**
     * Set the queued reregister ticket value and set in memory cache
     * @param queued
     *        true if reregister is queued, false if not
     */
    private void setReregisterQueued(boolean queued) {
        //only store the value if the new state is not equal to the current state
        if (queued != isReregisterQueued()) {
            _reregisterQueued = queued;

            SharedPreferences.Editor edit = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                    .edit();
            edit.putBoolean("entitlementReregisterQueued", _reregisterQueued);
            edit.apply();
        }
    }

    /**
     * This method retrieves the Entitlement for the customer.  Optionally, one can pass in a list
     * of product ids to search for instead.  If no results exist, then an empty list will be
     * returned.  If things go bad, then an exception will be thrown.
     *
     * POST {EntitlementOrigin}/accounts/{AccountId}
     *
     * @return the entitlements, or null if no connection could be created
     *
     * @throws EntitlementException
     */
    private List<Entitlement> _getEntitlements(List<String> productIds) throws EntitlementException {
        HttpURLConnection connection = null;
        List<Entitlement> entitlements = null;
        List<NameValuePair> ticketParams = new ArrayList<NameValuePair> ();
        List<NameValuePair> productIdParams = new ArrayList<NameValuePair> ();
        ticketParams.add(new BasicNameValuePair("ticket", getTicket()));

        for (String productId : productIds) {
            // Each id becomes a separate repeated "productId" parameter.
            productIdParams.add(new BasicNameValuePair("productId", productId));
        }
       
        try {
            // request a specific version of the api
            Header versionHeader = new BasicHeader("x-api-version", "201402");
            List<Header> headers = new LinkedList<Header>();
            headers.add(versionHeader);
            
            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            connection = _httpUtils.createConnection(url + _settingsService.getString("AccountId")
                    , ticketParams, productIdParams, headers, "POST");
            // When no connection could be created, the method returns null, not an empty list.
            if (connection != null) {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    // updates the ticket or logged in state.
                    EntitlementsResponse entitlementsResponse = _xmlParser.parseEntitlementsResponse(connection.getInputStream());
                    // The ticket and logged-in state are applied first, then any integrator token,
                    // and only then are the entitlements taken.
                    updateFromTicketResponse(entitlementsResponse.ticketResponse);
                    updateFromIntegratorDetailsResponse(entitlementsResponse.integrators);

                    // grabs the entitlement if this is successful
                    entitlements = entitlementsResponse.entitlements;
                    DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", entitlements);
                } else {
                    // throws an exception describing the error response
                    _xmlParser.throwEntitlementsRetrievalError(connection.getErrorStream());
                }
            }
        } catch (EntitlementParserException e) {
            // Parse and I/O failures surface as EntitlementsRetrievalException, unlike the receipt
            // methods, which swallow parse failures.
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "unable to parse entitlements response.", e);
        } catch (IOException e) {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "IOException while trying to connect to communicate with entitlement server.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        
        return entitlements;
    }
    
    /**
     * Authenticates the user based on the auth token obtained from the store
     *
     *  POST {EntitlementOrigin}/integrators/{IntegratorId}/accounts/{AccountId}/tickets
     *
     * @param authToken
     *        the token to authenticate with
     */
    private boolean authenticate(String authToken) throws Exception {
        boolean authenticationSuccess = false;
        // An empty token makes no request and leaves the queued authenticate set.
        if(Strings.isNullOrEmpty(authToken)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
            return false;
        }
        HttpURLConnection entitlementConnection = null;
        List<NameValuePair> ticketParams = new ArrayList<NameValuePair> ();
        List<NameValuePair> authTokenParams = new ArrayList<NameValuePair>();

        //a queued authenticate is replayed from within getTicket,
        //so the cached or persisted ticket is used instead of calling getTicket again
        if(isAuthenticateQueued()) {
            ticketParams.add(new BasicNameValuePair("ticket", _ticket != null ? _ticket : getPersistedTicket()));
        }
        else {
            // The normal path may register or replay queued actions through getTicket before the
            // token is posted.
            ticketParams.add(new BasicNameValuePair("ticket", getTicket()));
        }

        authTokenParams.add(new BasicNameValuePair("authToken", authToken));
        authTokenParams.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
        authTokenParams.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
        try {
            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/integrators/");
            entitlementConnection = _httpUtils.createConnection(url + _settingsService.getString("IntegratorId")
                    + "/accounts/" + _settingsService.getString("AccountId") + "/tickets", ticketParams, authTokenParams, "POST");
        } catch (Exception e) {
            // Failures while building or connecting are wrapped in EntitlementException. The last
            // argument of true is passed the same way in both places.
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
        }

        try{
            if(entitlementConnection != null){

                try {
                    entitlementConnection.connect();
                } catch (Exception e){
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                }

                // A non-success status is turned into an exception by the parser. The flag is then
                // left queued, because the clearing code below is skipped.
                if(HttpUtils.isHttpSuccessful(entitlementConnection.getResponseCode())) {
                    TicketResponse ticketResponse = _xmlParser.parseTicketResponse(entitlementConnection.getInputStream());
                    updateFromTicketResponse(ticketResponse);
                } else {
                    _xmlParser.throwTicketParseError(entitlementConnection.getErrorStream());
                }
            }
        } finally {
            if (entitlementConnection != null) {
                entitlementConnection.disconnect();
            }
        }

        // Reached only after a completed round trip, so the queued authenticate is cleared even if
        // the server reports the user as logged out.
        if(isAuthenticateQueued()) {
            //the queued authenticate has now been done
            setAuthenticateQueued(false);
        }

        //return the current logged in state
        authenticationSuccess = isAuthenticated();

        return authenticationSuccess;
    }

}
