package com.eltarel.hnSdk.p2p;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * This device's address on its Wi-Fi Direct network.
 */
public class IP {
    /**
     * The name the Wi-Fi Direct interface starts with ("p2p-wlan0-0", "p2p0" on phones). The
     * setting hn.p2pInterface names another one, such as "lo" where there is no radio.
     */
    static final String P2P_INTERFACE = System.getProperty("hn.p2pInterface", "p2p");

    /**
     * The first IPv4 address of the Wi-Fi Direct interface, or "" when there is none.
     */
    public static String getIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.getName().startsWith(P2P_INTERFACE))
                    continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                    if (address instanceof Inet4Address)
                        return address.getHostAddress();
            }
        } catch (SocketException e) {
            Log.v("IP", "network interfaces could not be read: " + e.getMessage());
        }
        return "";
    }
}
