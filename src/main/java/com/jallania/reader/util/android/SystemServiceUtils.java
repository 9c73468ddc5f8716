/*
 * Wraps the connectivity and Wi-Fi system services taken from one context to tell whether mobile
 * data, Wi-Fi or any network is connected, and to read or switch the Wi-Fi radio.
 */
package com.jallania.reader.util.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Class to validate the state of the device to access to the network
 */
public class SystemServiceUtils {

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;

    private Context context;

    public SystemServiceUtils(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isMobileConnected() {
        // getNetworkInfo returns null when the device has no network of this type, and that case
        // is reported as not connected.
        return connectivityManager.getNetworkInfo(connectivityManager.TYPE_MOBILE) != null ? connectivityManager.getNetworkInfo(connectivityManager.TYPE_MOBILE).isConnected() : false;
    }

    public boolean isWifiConnected() {
        return connectivityManager.getNetworkInfo(connectivityManager.TYPE_WIFI) != null ? connectivityManager.getNetworkInfo(connectivityManager.TYPE_WIFI).isConnected() : false;
    }

    public boolean isDeviceConnectedToInternet() {
        // Null when there is no active default network, which gives false.
        NetworkInfo networkInformation = connectivityManager.getActiveNetworkInfo();
        return networkInformation != null ? networkInformation.isConnected() : false;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void setWifiEnabled(boolean enabled) {
        wifiManager.setWifiEnabled(enabled);
    }
}
