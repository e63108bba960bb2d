/*
 * Callbacks for Wi-Fi Direct results: found peers, connection info, IP addresses of this device
 * and its peer, Wi-Fi Direct being disabled, device updates, search state, SDK version mismatch,
 * connection failures and a data reset. Two int constants, 1 and 2, name failure messages.
 */
package com.eltarel.hnSdk;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;

import com.eltarel.hnSdk.p2p.Peer;

import java.util.List;

public interface P2pResultListener {
    int FAILURE_ERROR_MSG_RESTART_WIFI = 1;
    int FAILURE_ERROR_MSG_RE_INIT_HN_MODULE = 2;

    void onPeersAvailable(List<Peer> peerList);

    void onFailure(int reason);

    void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo);

    void onIpAddressAvailable(String macAddress, String ipAddress);

    void onPeerIpAddressAvailable(String ipAddress, String macAddress);

    void onWDDisabled(boolean isDisabled);

    void updateDevice(WifiP2pDevice device);

    void searchingPeers(boolean searching);

    void onIncompatibilitySdksFound(int thisSdkVersion, int thatSdkVersion);

    void onConnectionTryFailure(int reason);

    void onResetData();
}
