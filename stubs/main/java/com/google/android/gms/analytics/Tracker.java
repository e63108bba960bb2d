/*
 * Stand-in for the analytics library's Tracker (not served as a jar): each hit is logged under
 * the tag "Tracker" with its fields and the screen name, and sent nowhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new TreeMap<String, String>(hit);
        if (screenName != null)
            fields.put("screen", screenName);
        Log.i("Tracker", trackingId + " " + fields);
    }
}
