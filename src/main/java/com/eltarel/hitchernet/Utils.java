/*
 * Reports a transfer's size to analytics as a named range plus a direction label, both passed on
 * to the common library's trackFileSize.
 */
package com.eltarel.hitchernet;

import android.app.Activity;

/**
 * Analytics of the app: file sizes go out as size buckets.
 */
public class Utils {
    public static void trackFileSize(Activity activity, float sizeInMb, boolean isUpload) {
        trackFileSize(activity, sizeInMb, isUpload, false);
    }

    public static void trackFileSize(Activity activity, float sizeInMb, boolean isUpload, boolean isBundle) {
        String bucket;
        // Each upper bound is exclusive: 5.5 gives "1 - 10 MB", and exactly 1024 gives "Above 1
        // GB".
        if (sizeInMb < 1)
            bucket = "Below 1 MB";
        else if (sizeInMb < 10)
            bucket = "1 - 10 MB";
        else if (sizeInMb < 100)
            bucket = "10 - 100 MB";
        else if (sizeInMb < 1024)
            bucket = "100 MB - 1 GB";
        else
            bucket = "Above 1 GB";
        // For example, an uploaded bundle gives "Sending Bundle", and the three-argument overload
        // gives "Sending File".
        String sendingOrReceiving = (isUpload ? "Sending" : "Receiving") + (isBundle ? " Bundle" : " File");
        np.pro.dipendra.commonlibs.Utils.trackFileSize(activity, bucket, sendingOrReceiving);
    }
}
