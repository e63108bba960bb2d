package com.eltarel.hnSdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.os.SystemClock;

import com.eltarel.hnSdk.io.GlobalVars;
import com.eltarel.hnSdk.io.HnManager;
import com.eltarel.hnSdk.p2p.Globals;
import com.eltarel.hnSdk.p2p.HnService;
import com.eltarel.hnSdk.p2p.Peer;
import com.eltarel.hnSdk.p2p.PeersInfo;
import com.eltarel.hnSdk.p2p.ShadowWifiP2pRadio;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part in tests: Android's binding of HnService, the system's broadcasts, waits for the
 * transfer threads, and putting back the state that lives in static fields.
 */
public class TestHost {
    public static final String THIS_DEVICE_MAC = "aa:bb:cc:dd:ee:ff";

    /**
     * Robolectric's clock starts near zero; a phone's wall clock gives the SDK and the app their
     * transfer ids and times.
     */
    public static void useWallClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * Creates HnService and hands its binder to the next bindService, as Android would.
     */
    public static HnService prepareServiceBinding() {
        useWallClock();
        Application app = RuntimeEnvironment.getApplication();
        HnService service = Robolectric.setupService(HnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HnService.class), service.onBind(null));
        return service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds; fails after 20 s.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Whether a socket listens on port 8898 (read from the kernel, without connecting).
     */
    public static boolean isListening() throws Exception {
        for (String table : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
            Path path = Paths.get(table);
            if (Files.exists(path))
                for (String line : Files.readAllLines(path)) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields[1].endsWith(":22C2") && fields[3].equals("0A"))
                        return true;
                }
        }
        return false;
    }

    public static void awaitListening(final boolean listening) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isListening() == listening;
            }
        });
    }

    public static void sendThisDevice(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        ShadowWifiP2pRadio.thisDevice = device;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
        idle();
    }

    /**
     * The system's broadcast for a group formed with this device as a client, the group owner
     * at the address the setting gives.
     */
    public static void sendConnectedAsClient() throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = false;
        info.groupOwnerAddress = InetAddress.getByName(System.getProperty("hn.groupOwnerIp"));
        ShadowWifiP2pRadio.connectionInfo = info;
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true,
                NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo));
        idle();
    }

    /**
     * Puts back what a test leaves in static fields: the SDK's binding, the socket listener on
     * 8898, the peers, the radio, this device and the app's singletons.
     */
    public static void reset() throws Exception {
        HnSdk.context = null;
        HnSdk.p2pCommands = null;
        HnManager.getInstance().stopSocketListenerMethod();
        awaitListening(false);
        GlobalVars.serverSocketRunning = false;
        GlobalVars.isMetaThreadRunning = false;
        PeersInfo.clearPeers();
        ShadowWifiP2pRadio.reset();
        Globals.thisDeviceName = "";
        Globals.thisDeviceAddress = null;
        Globals.thisDeviceIP = null;
        for (String singleton : new String[]{"ProgressMonitorListener.progressMonitorListeners", "DbHelper.dbHelper", "Prefs.prefs"}) {
            String[] parts = singleton.split("\\.");
            java.lang.reflect.Field field = Class.forName("com.eltarel.hitchernet." + parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Records the SDK's callbacks as text, in order.
     */
    public static class RecordingListener implements P2pResultListener {
        public final List<String> calls = new ArrayList<String>();
        public List<Peer> peers = new ArrayList<Peer>();

        public void onPeersAvailable(List<Peer> peerList) {
            peers = peerList;
            calls.add("onPeersAvailable " + peerList.size());
        }

        public void onFailure(int reason) {
            calls.add("onFailure " + reason);
        }

        public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
            calls.add("onConnectionInfoAvailable");
        }

        public void onIpAddressAvailable(String macAddress, String ipAddress) {
            calls.add("onIpAddressAvailable " + macAddress + " " + ipAddress);
        }

        public void onPeerIpAddressAvailable(String ipAddress, String macAddress) {
            calls.add("onPeerIpAddressAvailable " + ipAddress + " " + macAddress);
        }

        public void onWDDisabled(boolean isDisabled) {
            calls.add("onWDDisabled " + isDisabled);
        }

        public void updateDevice(WifiP2pDevice device) {
            calls.add("updateDevice " + device.deviceName);
        }

        public void searchingPeers(boolean searching) {
            calls.add("searchingPeers " + searching);
        }

        public void onIncompatibilitySdksFound(int thisSdkVersion, int thatSdkVersion) {
            calls.add("onIncompatibilitySdksFound");
        }

        public void onConnectionTryFailure(int reason) {
            calls.add("onConnectionTryFailure " + reason);
        }

        public void onResetData() {
            calls.add("onResetData");
        }
    }
}
