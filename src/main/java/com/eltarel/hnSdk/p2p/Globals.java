package com.eltarel.hnSdk.p2p;

/**
 * Global Values that can be used all across.
 */
public class Globals {
    /**
     * Starts as an empty string, while address and IP start as null, so readers must handle both
     * cases.
     */
    public static String thisDeviceName="";
    public static String thisDeviceAddress;
    public static String thisDeviceIP;

}
