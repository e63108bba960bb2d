/*
 * Commands an app issues to the Wi-Fi Direct service: setting up the module, discovering peers,
 * connecting and disconnecting, renaming this device and querying its state. Results come back
 * through the P2pResultListener passed to setP2pResultListener.
 */
package com.eltarel.hnSdk;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.eltarel.hnSdk.p2p.Peer;

import java.util.List;

public interface P2pCommands {
    void onRefreshClicked();

    void initHnModule();

    void connect(WifiP2pConfig wifiP2pConfig);

    void cancelDisconnect();

    void cancelConnect();

    void disconnect();

    void renameDevice(String newName, WifiP2pManager.ActionListener actionListener);

    String getDeviceName();

    boolean isDiscoveryGoingOn();

    void initHnModuleAndDiscoverDevices();

    void connectP2p(WifiP2pDevice peer);

    void setDisconnected(Peer peer, boolean isDisconnected);

    void setP2pResultListener(P2pResultListener p2pResultListener);

    void discoverDevices();

    List<Peer> getPeers();

    /**
     * Takes the ticker text, title, message, icon, target intent and id of the notification shown
     * while running in the foreground.
     */
    void startInForeGround(String notificationTickerText, String title, String message, int notificationDrawable, Intent notificationIntentActivity, int uniqueNotificationId);

    boolean isWiFiDirectEnabled();

}
