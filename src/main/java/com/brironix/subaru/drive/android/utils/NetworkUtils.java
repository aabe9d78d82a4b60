/*
 * Tracks the device's active network and tells listeners through a signal when it changes.
 * Monitoring is reference counted: each activity resume calls monitorNetworkState and each pause
 * calls stopMonitoringNetworkState. The connectivity receiver stays registered only while that
 * count is above zero. Every broadcast or manual refresh goes to updateNetworkInfo, which compares
 * the new NetworkInfo with the cached one field by field. Only on a change does it update the
 * cached info and connected flag, log the details and dispatch the signal.
 */
package com.brironix.subaru.drive.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.Objects;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {
    private ConnectivityManager _connectivityManager;
    /**
     * Stays false until the first update, which comes either when monitoring starts or from an
     * explicit updateNetworkInfo call.
     */
    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;
    /**
     * Number of monitorNetworkState calls not yet matched by stopMonitoringNetworkState; it never
     * goes negative.
     */
    private int _monitorCount = 0;
    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the currently active network through the broadcast's context rather than the
            // injected manager.
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            updateNetworkInfo(networkInfo);
        }
    };

    Context _context = MainApplication.getAppContext();

    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

    @Inject public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, Application application) {

        // Ties monitoring to activity focus: each resumed activity adds one to the count and each
        // pause removes one, so the receiver is registered while the count is above zero.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                monitorNetworkState();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                stopMonitoringNetworkState();
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }
        });

        _networkChangedSignal = signalFactory.createSignal();
        _connectivityManager = connectivityManager;
    }

    public synchronized void monitorNetworkState() {

        // Only the first caller registers the receiver, and it refreshes at once so the cached
        // state is current without waiting for a broadcast. For example, two calls give a count of
        // 2 with just one registration.
        if (_monitorCount == 0) {
            _context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            updateNetworkInfo();
        }

        ++_monitorCount;
    }

    public synchronized void stopMonitoringNetworkState() {
        // Unregisters only on the call that takes the count from 1 to 0. Continuing the example,
        // the first stop leaves 1 and keeps the receiver, the second unregisters it, and any
        // further stop is ignored.
        if (_monitorCount == 1) {
            _context.unregisterReceiver(_connectivityReceiver);
        }

        if (_monitorCount > 0) {
            --_monitorCount;
        }
    }

    public void updateNetworkInfo() {
        ConnectivityManager connMgr = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        updateNetworkInfo(networkInfo);
    }

    synchronized void updateNetworkInfo(NetworkInfo networkInfo) {

        boolean networkInfoChanged = false;

        // Obtained from the context if no ConnectivityManager was injected.
        if (null == _connectivityManager) {
            _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        // Changed content replaces the cached info and recomputes the connected flag, with a null
        // info counting as disconnected.
        if (!areNetworkInfosEqual(_networkInfo, networkInfo)) {
            networkInfoChanged = true;
            _networkInfo = networkInfo;
            _isConnected = null != _networkInfo && _networkInfo.isConnected();
        } else if (null != _networkInfo && _networkInfo.isConnected() != _isConnected) {
            // The same content with a connected state that differs from the flag still counts as a
            // change, because the comparison does not look at isConnected directly.
            networkInfoChanged = true;
            _isConnected = _networkInfo.isConnected();
        }

        // Nothing is logged or dispatched when the info is unchanged, so repeated identical
        // broadcasts produce no signal. For example, a first refresh with no active network finds
        // null equal to the cached null and stays silent.
        if (networkInfoChanged) {

            if (null != _networkInfo) {
                DpsLog.d(DpsLogCategory.UTILS,"Network: %s", com.google.common.base.MoreObjects.toStringHelper(_networkInfo)
                        .add("type", _networkInfo.getTypeName())
                        .add("subtype", _networkInfo.getSubtypeName())
                        .add("extra", _networkInfo.getExtraInfo())
                        .add("state", _networkInfo.getState())
                        .add("detailedState", _networkInfo.getDetailedState())
                        .add("isAvailable", _networkInfo.isAvailable())
                        .add("isFailover", _networkInfo.isFailover())
                        .add("isRoaming", _networkInfo.isRoaming())
                        .add("reason", _networkInfo.getReason())
                        .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
                        .toString());
            } else {
                DpsLog.d(DpsLogCategory.UTILS,"Network: none");
            }

            // Dispatches while this object's lock is held, and the payload is null when no network
            // is active.
            _networkChangedSignal.dispatch(_networkInfo);
        }
    }

    public synchronized boolean isOnline() {
        return _isConnected;
    }

    public synchronized NetworkInfo getNetworkInfo() {
        return _networkInfo;
    }

    public Signal<NetworkInfo> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /**
     * If no manager was injected, this field is filled in only by the first updateNetworkInfo
     * call.
     */
    public boolean isNetworkMetered() {
        // Uses the ConnectivityManager injected at construction.
        return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
    }

    /**
     * Returns true for the same reference or two nulls and false when only one is null. Otherwise
     * it returns true only if type, subtype, state, detailed state, availability, failover,
     * roaming, extra info and reason all match.
     */
    boolean areNetworkInfosEqual(NetworkInfo networkInfo1, NetworkInfo networkInfo2) {

        boolean result = true;

        // Check for null or reference comparison first
        if (networkInfo1 == networkInfo2) {
            result = true;
        } else if (null == networkInfo1 || null == networkInfo2) {
            result = false;
        }
        else if (!Objects.equal(networkInfo1.getType(), networkInfo2.getType())) {
            result = false;
        } else if (!Objects.equal(networkInfo1.getSubtype(), networkInfo2.getSubtype())) {
            result = false;
        } else if (!Objects.equal(networkInfo1.getState(), networkInfo2.getState())) {
            result = false;
        } else if (!Objects.equal(networkInfo1.getDetailedState(), networkInfo2.getDetailedState())) {
            result = false;
        } else if (!Objects.equal(networkInfo1.isAvailable(), networkInfo2.isAvailable())) {
            result = false;
        } else if (!Objects.equal(networkInfo1.isFailover(), networkInfo2.isFailover())) {
            result = false;
        } else if (!Objects.equal(networkInfo1.isRoaming(), networkInfo2.isRoaming())) {
            result = false;
        } else if (!Objects.equal(networkInfo1.getExtraInfo(), networkInfo2.getExtraInfo())) {
            result = false;
        }
        else if (!Objects.equal(networkInfo1.getReason(), networkInfo2.getReason())) {
            result = false;
        }

        return result;
    }

}
