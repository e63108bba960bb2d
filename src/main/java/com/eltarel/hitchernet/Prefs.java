/*
 * Reads and writes two app settings in a private SharedPreferences file through one shared
 * instance. The first is the name of the peer last connected to, stored when that peer's IP
 * address arrives. The second is whether folder transfer has been bought.
 */
package com.eltarel.hitchernet;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings.
 */
public class Prefs {
    private static final String PREFS_NAME = "hitchernet";
    private static final String CONNECTED_DEVICE_NAME = "connected device name";
    private static final String FOLDER_TRANSFER_PURCHASED = "folder transfer purchased";
    private static Prefs prefs;
    private final SharedPreferences sharedPreferences;

    public static synchronized Prefs getInstance(Context context) {
        if (prefs == null)
            prefs = new Prefs(context.getApplicationContext());
        return prefs;
    }

    private Prefs(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getConnnectedDeviceName() {
        // Returns an empty string, not null, until a name has been stored.
        return sharedPreferences.getString(CONNECTED_DEVICE_NAME, "");
    }

    public void setConnectedDeviceName(String name) {
        // apply writes to disk in the background, while later reads through this same object
        // already see the new value.
        sharedPreferences.edit().putString(CONNECTED_DEVICE_NAME, name).apply();
    }

    public boolean isFolderTransferPurchased() {
        return sharedPreferences.getBoolean(FOLDER_TRANSFER_PURCHASED, false);
    }

    public void setFolderTransferPurchased(boolean isPurchased) {
        sharedPreferences.edit().putBoolean(FOLDER_TRANSFER_PURCHASED, isPurchased).apply();
    }
}
