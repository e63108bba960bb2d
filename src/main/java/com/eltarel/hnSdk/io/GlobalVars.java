/*
 * Static flags shared by the server code and the transfer code; they are plain fields with no
 * synchronization.
 */
package com.eltarel.hnSdk.io;

public class GlobalVars {
    public static boolean isMetaThreadRunning = false;
    public static boolean serverSocketRunning = false;
    public static boolean serverSocketClosedIntentionally = false;

}
