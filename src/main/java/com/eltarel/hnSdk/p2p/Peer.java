package com.eltarel.hnSdk.p2p;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * One discovered device, with the IP address learned for it once connected.
 */
public class Peer {
    private WifiP2pDevice device;
    private String ipAddress;
    private boolean isDisconnected;
    private boolean isAvailable = true;

    Peer(WifiP2pDevice device) {
        this.device = device;
    }

    public WifiP2pDevice getDevice() {
        return device;
    }

    void setDevice(WifiP2pDevice device) {
        this.device = device;
    }

    /**
     * Null until the meta exchange gives this peer's address.
     */
    public String getIpAddress() {
        return ipAddress;
    }

    void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setDisconnected(boolean isDisconnected) {
        this.isDisconnected = isDisconnected;
    }

    public void setAvailability(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }
}
