/*
 * String keys for bundle extras: relative and extras file paths, file size and progress
 * notification.
 */
package com.eltarel.hnSdk;

public class BundleCons {

    public static final String RELATIVE_FILE_PATH = "relative file path";
    public static final String EXTRAS_FILE_PATH = "extras file path";
    public static final String FILE_SIZE = "FILE_SIZE";
    public static final String INTENT_PROGRESS_NOTIFY = "INTENT_PROGRESS_NOTIFY";
}
