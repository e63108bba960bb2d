package com.eltarel.hnSdk.io;

/**
 * Constants shared across the SDK.
 */

public class Cons {
    public static final int SDK_VERSION = 0;
    public static final int META = 1;
    public static final int REGULAR = 2;
    public static final int STREAMING = 3;
    /**
     * Fixed address Android assigns to a Wi-Fi Direct group owner. The setting hn.groupOwnerIp
     * gives another one, such as 127.0.0.1 where there is no radio.
     */
    public static final String SERVER_IP = System.getProperty("hn.groupOwnerIp", "192.168.49.1");
    /**
     * Meta fields are compared with equals against these exact strings.
     */
    public static final String EMPTY_FOLDER = "empty folder";
    public static final String NOT_EMPTY_FOLDER = "not empty folder";
    public static final String IS_AT_ROOT = "IS AT ROOT";
    public static final String IS_NOT_AT_ROOT = "IS NOT AT ROOT";
    public static final int PORT = 8898;

}
