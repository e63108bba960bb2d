/*
 * Stores SDK settings in the private "hnSdk" preferences file: this device's Wi-Fi Direct name
 * under a fixed key and, for each peer, an IP address stored under the peer's MAC as its key.
 */
package com.eltarel.hnSdk.p2p;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own settings: this device's name and the IP address last learned for each MAC.
 */
public class Preferences {
    private static final String PREFS_NAME = "hnSdk";
    private static final String THIS_DEVICE_NAME = "this device name";
    private final SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getThisDeviceName() {
        // Returns an empty string until the this-device broadcast has been received once.
        return sharedPreferences.getString(THIS_DEVICE_NAME, "");
    }

    void setThisDeviceName(String name) {
        sharedPreferences.edit().putString(THIS_DEVICE_NAME, name).apply();
    }

    public void setIPForMac(String macAddress, String ipAddress) {
        sharedPreferences.edit().putString(macAddress, ipAddress).apply();
    }
}
