/*
 * Turns the system's Wi-Fi Direct broadcasts into calls on HnService: the on/off state, peer and
 * connection changes, and this device's own details, which are also written to Globals and to the
 * SDK preferences. Peer and connection details are not read from the intent. They are requested
 * from WifiP2pManager, and the answers go to the service as the listener.
 */
package com.eltarel.hnSdk.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.util.Log;

/**
 * Hands the system's Wi-Fi Direct broadcasts on to HnService.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "WiFiDirectReceiver";
    private final WifiP2pManager manager;
    private final Channel channel;
    private final HnService service;

    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, Channel channel, HnService service) {
        this.manager = manager;
        this.channel = channel;
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as -1, which counts as disabled, as does any state other than
            // WIFI_P2P_STATE_ENABLED.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            service.setWifiP2PEnabled(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // HnService is the PeerListListener
            manager.requestPeers(channel, service);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // A missing NetworkInfo and a lost connection both clear the service's data; only a
            // live connection asks for connection details.
            if (networkInfo != null && networkInfo.isConnected())
                manager.requestConnectionInfo(channel, service);
            else
                service.resetData();
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            // Globals and the stored name are updated before the service is told about the device.
            Globals.thisDeviceName = device.deviceName;
            Globals.thisDeviceAddress = device.deviceAddress;
            new Preferences(context).setThisDeviceName(device.deviceName);
            service.updateDevice(device);
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            // Changes in the discovery state are only logged.
            Log.v(TAG, "discovery state: " + intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1));
        }
    }
}
