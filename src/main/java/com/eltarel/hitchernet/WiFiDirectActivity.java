/*
 * Lets the user pick a nearby device and send it the files handed over by a share intent. onCreate
 * keeps the intent's file: paths, sets the HitcherNet download folder and starts the SDK; once the
 * SDK is ready, the activity listens for results and discovery begins. Peer lists refill the list
 * view. A tap on a peer with no IP asks for a connection, and a tap once its IP is known sends the
 * files, going through a purchase first when a folder is included and not yet paid for.
 */
package com.eltarel.hitchernet;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.eltarel.hnSdk.HnSdk;
import com.eltarel.hnSdk.OnReady;
import com.eltarel.hnSdk.P2pCommands;
import com.eltarel.hnSdk.P2pResultListener;
import com.eltarel.hnSdk.io.HnManager;
import com.eltarel.hnSdk.p2p.Peer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the peers found nearby, connects to a tapped peer and, once its address is
 * known, sends it the files shared into this activity.
 */
public class WiFiDirectActivity extends PurchaseActivity implements P2pResultListener, AdapterView.OnItemClickListener {
    /**
     * Indexed by WifiP2pDevice.status, whose constants CONNECTED through UNAVAILABLE run from 0 to
     * 4 in this order.
     */
    private static final String[] PEER_STATES = {"Connected", "Invited", "Failed", "Available", "Unavailable"};
    /**
     * Null until the SDK reports ready, and it stays null if Wi-Fi Direct is unavailable.
     */
    private P2pCommands p2pCommands;
    /**
     * Mirrors the rows of peerAdapter, so a tapped position picks the matching peer.
     */
    private final List<Peer> peers = new ArrayList<Peer>();
    private ArrayAdapter<String> peerAdapter;
    private final List<String> sharedFiles = new ArrayList<String>();
    /**
     * The peer tapped last; send reads its MAC and IP address, including when it is called from
     * the purchase callbacks after the purchase flow ends.
     */
    private Peer selectedPeer;

    private final onPurchaseInteractionListener purchaseListener = new onPurchaseInteractionListener() {
        @Override
        public void onFailure(String error) {
            toast(error);
        }

        // onSuccess sends the list that the purchase flow hands back, while alreadyPurchased sends
        // the files shared into this activity.
        @Override
        public void onSuccess(List<String> fileList) {
            send(fileList);
        }

        @Override
        public void alreadyPurchased() {
            send(sharedFiles);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_direct);
        peerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView peerList = (ListView) findViewById(R.id.peerList);
        peerList.setAdapter(peerAdapter);
        peerList.setOnItemClickListener(this);
        new np.pro.dipendra.commonlibs.Utils().handleAdsBehaviour(this);
        np.pro.dipendra.commonlibs.Utils.trackActivity(this, "WiFiDirectActivity");

        Intent intent = getIntent();
        List<Uri> uris = new ArrayList<Uri>();
        // ACTION_SEND carries one stream and ACTION_SEND_MULTIPLE a list; any other action leaves
        // the list empty.
        if (Intent.ACTION_SEND.equals(intent.getAction()))
            uris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))
            uris.addAll(intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // Only file: URIs are kept, as paths; content: and other schemes are dropped, so such
        // shares count as no files.
        for (Uri uri : uris)
            if ("file".equals(uri.getScheme()))
                sharedFiles.add(uri.getPath());

        // Set before HnSdk.init, so the download folder is in place before discovery starts.
        HnManager.getInstance().registerFilesDownloadsMethod(ProgressMonitorListener.getInstance(this),
                Environment.getExternalStorageDirectory() + File.separator + "HitcherNet" + File.separator);
        HnSdk.init(this, new OnReady() {
            @Override
            public void onConnectionReady(P2pCommands commands) {
                p2pCommands = commands;
                // A null value means the SDK could not start; no listener is set and discovery
                // does not run.
                if (commands == null) {
                    toast("Wi-Fi Direct service is not available");
                    return;
                }
                commands.setP2pResultListener(WiFiDirectActivity.this);
                commands.initHnModuleAndDiscoverDevices();
            }
        });
    }

    @Override
    public void onDestroy() {
        HnSdk.stop();
        super.onDestroy();
    }

    /**
     * A peer without an address is connected to; one with an address gets the shared files.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The checks run in order: a missing IP means connect, no shared files means a hint, an
        // unpaid folder means a purchase, and anything else is sent at once.
        selectedPeer = peers.get(position);
        if (selectedPeer.getIpAddress() == null)
            p2pCommands.connectP2p(selectedPeer.getDevice());
        else if (sharedFiles.isEmpty())
            toast("Share files with HitcherNet to send them");
        else if (!Prefs.getInstance(this).isFolderTransferPurchased() && hasFolder(sharedFiles))
            purchase(sharedFiles, purchaseListener);
        else
            send(sharedFiles);
    }

    /**
     * Checks only the top-level paths and returns true as soon as one of them is a directory on
     * this device.
     */
    private boolean hasFolder(List<String> files) {
        for (String file : files)
            if (new File(file).isDirectory())
                return true;
        return false;
    }

    private void send(List<String> files) {
        HnManager.getInstance().startFileTransferMethod(files, selectedPeer.getDevice().deviceAddress,
                selectedPeer.getIpAddress(), this, ProgressMonitorListener.getInstance(this));
    }

    private void showPeers() {
        peerAdapter.clear();
        // Each row shows the name and the state on two lines, for example "Phone\nAvailable".
        for (Peer peer : peers)
            peerAdapter.add(peer.getDevice().deviceName + "\n" + PEER_STATES[peer.getDevice().status]);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPeersAvailable(List<Peer> peerList) {
        peers.clear();
        peers.addAll(peerList);
        showPeers();
    }

    @Override
    public void onFailure(int reason) {
        // FAILURE_ERROR_MSG_RESTART_WIFI picks the restart message; every other reason asks for a
        // refresh.
        toast(reason == FAILURE_ERROR_MSG_RESTART_WIFI ? "Wi-Fi Direct failed. Please restart Wi-Fi."
                : "Wi-Fi Direct failed. Please refresh.");
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
    }

    @Override
    public void onIpAddressAvailable(String macAddress, String ipAddress) {
    }

    @Override
    public void onPeerIpAddressAvailable(String ipAddress, String macAddress) {
        // Only the name is kept here: the device whose MAC matches is saved as the connected one,
        // and when nothing matches nothing is saved.
        for (Peer peer : peers)
            if (peer.getDevice().deviceAddress.equals(macAddress))
                Prefs.getInstance(this).setConnectedDeviceName(peer.getDevice().deviceName);
    }

    @Override
    public void onWDDisabled(boolean isDisabled) {
        if (isDisabled)
            toast("Wi-Fi Direct is disabled. Please enable it.");
    }

    @Override
    public void updateDevice(WifiP2pDevice device) {
    }

    @Override
    public void searchingPeers(boolean searching) {
    }

    @Override
    public void onIncompatibilitySdksFound(int thisSdkVersion, int thatSdkVersion) {
        toast("The other device's HitcherNet (SDK " + thatSdkVersion + ") does not work with this one (SDK "
                + thisSdkVersion + ")");
    }

    @Override
    public void onConnectionTryFailure(int reason) {
    }

    @Override
    public void onResetData() {
        // Clears the list view along with the peers, so stale rows cannot be tapped.
        peers.clear();
        showPeers();
    }
}
