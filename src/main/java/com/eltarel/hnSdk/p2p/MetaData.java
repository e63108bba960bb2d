/*
 * Serializable pair of a device's MAC and IP address, both set by the constructor.
 */
package com.eltarel.hnSdk.p2p;

import java.io.Serializable;

public class MetaData implements Serializable {
    public String macAddress;
    public String ipAddress;

    public MetaData(String macAddress,String ipAddress){
        this.macAddress=macAddress;
        this.ipAddress=ipAddress;
    }
}
