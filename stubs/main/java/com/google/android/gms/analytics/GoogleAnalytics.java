/*
 * Stand-in for the analytics library's GoogleAnalytics (not served as a jar): it makes Trackers
 * that log their hits instead of sending them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
