package com.eltarel.hnSdk.p2p;

import android.net.wifi.p2p.WifiP2pDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The peers found by discovery, one per device address. Shared by the main thread and the
 * service, so every access holds the class lock.
 */
public class PeersInfo {
    private static final List<Peer> peers = new ArrayList<Peer>();

    /**
     * A copy of the list; the peers in it are the live ones.
     */
    public static synchronized List<Peer> getPeers() {
        return new ArrayList<Peer>(peers);
    }

    public static synchronized void clearPeers() {
        peers.clear();
    }

    /**
     * A device whose address is known replaces the older device of that peer.
     */
    public static synchronized void addPeers(Collection<WifiP2pDevice> devices) {
        for (WifiP2pDevice device : devices) {
            Peer peer = getPeer(device.deviceAddress);
            if (peer == null)
                peers.add(new Peer(device));
            else
                peer.setDevice(device);
        }
    }

    public static synchronized void setIpAddress(String macAddress, String ipAddress) {
        Peer peer = getPeer(macAddress);
        if (peer != null)
            peer.setIpAddress(ipAddress);
    }

    /**
     * Copies the status of each listed device onto the known peer with its address.
     */
    public static synchronized void updatePeerStatus(Collection<WifiP2pDevice> devices) {
        for (WifiP2pDevice device : devices) {
            Peer peer = getPeer(device.deviceAddress);
            if (peer != null)
                peer.getDevice().status = device.status;
        }
    }

    private static Peer getPeer(String macAddress) {
        for (Peer peer : peers)
            if (peer.getDevice().deviceAddress.equals(macAddress))
                return peer;
        return null;
    }
}
