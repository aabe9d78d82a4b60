/*
 * Classifies a NetworkInfo as unknown, mobile or wifi, and reports each value as the lowercase
 * name given to its constructor.
 */
package com.brironix.subaru.drive.android.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkType {
    UNKNOWN("unknown"),
    MOBILE("mobile"),
    WIFI("wifi");

    String _jsName;

    NetworkType(String jsName) {
        _jsName = jsName;
    }

    /**
     * Returns the lowercase name, e.g. WIFI prints as "wifi", so string concatenation yields the
     * short name rather than the constant's name.
     */
    @Override
    public String toString() {
        return _jsName;
    }

    public static NetworkType getNetworkType(NetworkInfo networkInfo) {
        NetworkType result = UNKNOWN;

        // A null NetworkInfo, as when no network is active, maps to UNKNOWN.
        if (null == networkInfo) {
            result = UNKNOWN;
        } else {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    result = MOBILE;
                    break;
                // WiMAX is grouped with Wi-Fi, while Ethernet, Bluetooth and any other type fall
                // through to UNKNOWN.
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    result = WIFI;
                    break;
                default:
                    result = UNKNOWN;
                    break;
            }
        }

        return result;
    }
}
