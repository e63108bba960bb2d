/*
 * Keeps one analytics Tracker per application, created on first request with the package name as
 * its tracking id; the lock stops two concurrent first calls from creating two trackers.
 */
package np.pro.dipendra.commonlibs;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application; it holds the one analytics Tracker.
 */
public class App extends Application {
    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null)
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        return tracker;
    }
}
