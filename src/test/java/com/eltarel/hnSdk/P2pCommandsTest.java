/*
 * Exercises the Wi-Fi Direct side of the SDK as an app sees it, from binding through discovery,
 * connection and teardown. Each test binds a prepared HnService, receives it as P2pCommands
 * through the OnReady callback, and attaches a RecordingListener that turns every callback into a
 * text entry. Tests drive ShadowWifiP2pRadio and send system broadcasts, then idle the main looper
 * so queued work runs before they assert on the recorded calls. The SDK keeps state in static
 * fields, so tearDown restores it after every test.
 */
package com.eltarel.hnSdk;

import static com.eltarel.hnSdk.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.eltarel.hnSdk.p2p.HnService;
import com.eltarel.hnSdk.p2p.Peer;
import com.eltarel.hnSdk.p2p.PeersInfo;
import com.eltarel.hnSdk.p2p.Preferences;
import com.eltarel.hnSdk.p2p.ShadowWifiP2pRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * The SDK's Wi-Fi Direct jobs, through HnSdk and P2pCommands as an app calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pRadio.class)
public class P2pCommandsTest {
    private Application app;
    private HnService service;
    /**
     * Set only inside the OnReady callback, so it stays null until bind() has idled the main
     * looper.
     */
    private P2pCommands commands;
    private final TestHost.RecordingListener listener = new TestHost.RecordingListener();

    @Before
    public void bind() {
        app = RuntimeEnvironment.getApplication();
        // Must run before HnSdk.init, because it registers the binder that init's bindService call
        // receives.
        service = TestHost.prepareServiceBinding();
        HnSdk.init(app, new OnReady() {
            @Override
            public void onConnectionReady(P2pCommands p2pCommands) {
                commands = p2pCommands;
            }
        });
        // The binding and the OnReady callback are delivered on the main looper; without this
        // idle, commands is still null and the next line throws.
        idle();
        // Setting the listener replays the current state: followsTheWifiDirectState expects
        // "onWDDisabled true" as the first recorded call.
        commands.setP2pResultListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the static SDK state and waits until the socket listener has stopped, so the next
        // test starts from nothing.
        TestHost.reset();
    }

    private void sendWifiP2pState(int state) {
        // Broadcasts are dispatched on the main looper, so the idle is needed before any assertion
        // can see the result.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state));
        idle();
    }

    @Test
    public void initHandsOutTheServiceAndStopUnbinds() {
        // The P2pCommands handed to the app is the bound HnService object itself.
        assertSame(service, commands);
        assertSame(service, HnSdk.getP2pCommands());
        HnSdk.stop();
        assertNull(HnSdk.getP2pCommands());
        // Stopping unbinds exactly one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void discoveryListsOnlyDevicesAdvertisingHitchernet() {
        ShadowWifiP2pRadio.addNearbyDevice("Phone", "02:00:00:00:00:01", "HitcherNet");
        // Only the first device advertises "HitcherNet". Other tests advertise "hitchernet" in
        // lower case and are still listed, so the match does not depend on case.
        ShadowWifiP2pRadio.addNearbyDevice("Printer", "02:00:00:00:00:02", "printer");
        commands.initHnModuleAndDiscoverDevices();
        // The discovery flag is already true before any queued work runs; after the idle it is
        // false again.
        assertTrue(commands.isDiscoveryGoingOn());
        idle();
        assertEquals(1, commands.getPeers().size());
        assertEquals("Phone", commands.getPeers().get(0).getDevice().deviceName);
        assertEquals("Phone", listener.peers.get(0).getDevice().deviceName);
        assertEquals("searchingPeers false", listener.calls.get(listener.calls.size() - 1));
        assertTrue(!commands.isDiscoveryGoingOn());
    }

    @Test
    public void discoveryFailuresAreMappedToOneOrTwo() {
        // failNextCall makes only the next addLocalService call fail, with the given reason.
        ShadowWifiP2pRadio.failNextCall("addLocalService", WifiP2pManager.BUSY);
        commands.initHnModuleAndDiscoverDevices();
        idle();
        ShadowWifiP2pRadio.failNextCall("addLocalService", WifiP2pManager.P2P_UNSUPPORTED);
        // Refreshing runs discovery again, so the second injected failure is reached.
        commands.onRefreshClicked();
        idle();
        // Both failure messages must appear, but contains() does not pin which reason produces
        // which message.
        assertTrue(listener.calls.contains("onFailure " + P2pResultListener.FAILURE_ERROR_MSG_RESTART_WIFI));
        assertTrue(listener.calls.contains("onFailure " + P2pResultListener.FAILURE_ERROR_MSG_RE_INIT_HN_MODULE));
        assertTrue(!commands.isDiscoveryGoingOn());
    }

    @Test
    public void followsTheWifiDirectState() {
        assertEquals("onWDDisabled true", listener.calls.get(0));
        sendWifiP2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        assertTrue(commands.isWiFiDirectEnabled());
        assertTrue(listener.calls.contains("onWDDisabled false"));
        sendWifiP2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        // Turning Wi-Fi Direct off also ends any search, which shows up as the last call.
        assertEquals("searchingPeers false", listener.calls.get(listener.calls.size() - 1));
        assertTrue(!commands.isWiFiDirectEnabled());

        // this device's details, and their replay to a listener set later
        HnService serviceWithoutListener = Robolectric.setupService(HnService.class);
        // A second service now exists without a listener; the this-device broadcast reaches both
        // services.
        TestHost.sendThisDevice("Tablet", TestHost.THIS_DEVICE_MAC);
        assertEquals("updateDevice Tablet", listener.calls.get(listener.calls.size() - 1));
        assertEquals("Tablet", commands.getDeviceName());
        TestHost.RecordingListener laterListener = new TestHost.RecordingListener();
        // The stored device is replayed to a listener set after the broadcast arrived.
        serviceWithoutListener.setP2pResultListener(laterListener);
        assertTrue(laterListener.calls.contains("updateDevice Tablet"));

        // a status change of a known peer
        WifiP2pDevice phone = ShadowWifiP2pRadio.addNearbyDevice("Phone", "02:00:00:00:00:01", "hitchernet");
        // Unlike initHnModuleAndDiscoverDevices, this starts discovery directly.
        commands.discoverDevices();
        idle();
        // The status is changed on the same object the shadow radio returns; the peers-changed
        // broadcast makes the service fetch the list again.
        phone.status = WifiP2pDevice.CONNECTED;
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle();
        assertEquals(WifiP2pDevice.CONNECTED, listener.peers.get(0).getDevice().status);
    }

    @Test
    public void connectsWithPushButtonAndReportsFailure() {
        WifiP2pDevice phone = ShadowWifiP2pRadio.addNearbyDevice("Phone", "02:00:00:00:00:01", "hitchernet");
        commands.connectP2p(phone);
        idle();
        assertEquals("02:00:00:00:00:01", ShadowWifiP2pRadio.lastConnectConfig.deviceAddress);
        // A connection uses WPS push button, not a PIN.
        assertEquals(WpsInfo.PBC, ShadowWifiP2pRadio.lastConnectConfig.wps.setup);

        ShadowWifiP2pRadio.failNextCall("connect", WifiP2pManager.BUSY);
        commands.connectP2p(phone);
        idle();
        // A connect failure is reported with the raw WifiP2pManager reason, not mapped the way
        // discovery failures are.
        assertEquals("onConnectionTryFailure " + WifiP2pManager.BUSY, listener.calls.get(listener.calls.size() - 1));

        int removals = ShadowWifiP2pRadio.groupRemovals;
        commands.disconnect();
        // The group is removed synchronously; no idle is needed before counting.
        assertEquals(removals + 1, ShadowWifiP2pRadio.groupRemovals);
    }

    @Test
    public void renameReachesTheDeviceName() {
        TestHost.sendThisDevice("Phone", TestHost.THIS_DEVICE_MAC);
        commands.renameDevice("Kitchen", null);
        // The rename result reaches the listener only after the looper runs.
        idle();
        assertEquals("updateDevice Kitchen", listener.calls.get(listener.calls.size() - 1));
        assertEquals("Kitchen", commands.getDeviceName());
    }

    /**
     * The nearby device is this one, found by discovery; the group forms with this device as client.
     */
    private void findThisDeviceAndConnectAsClient() throws Exception {
        // The nearby device carries this device's MAC, so both ends of the exchange are this
        // process.
        ShadowWifiP2pRadio.addNearbyDevice("Phone", TestHost.THIS_DEVICE_MAC, "hitchernet");
        commands.initHnModuleAndDiscoverDevices();
        idle();
        TestHost.sendThisDevice("Phone", TestHost.THIS_DEVICE_MAC);
        // The group owner address comes from the hn.groupOwnerIp system property.
        TestHost.sendConnectedAsClient();
    }

    @Test
    public void connectingAsClientExchangesAddresses() throws Exception {
        findThisDeviceAndConnectAsClient();
        // The address exchange runs on transfer threads over sockets, so a single idle is not
        // enough; await keeps idling until the call appears or 20 s pass.
        TestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.calls.contains("onPeerIpAddressAvailable 127.0.0.1 " + TestHost.THIS_DEVICE_MAC);
            }
        });
        assertTrue(listener.calls.contains("onConnectionInfoAvailable"));
        // onIpAddressAvailable takes the MAC first, while onPeerIpAddressAvailable takes the IP
        // first.
        assertTrue(listener.calls.contains("onIpAddressAvailable " + TestHost.THIS_DEVICE_MAC + " 127.0.0.1"));
        Peer peer = commands.getPeers().get(0);
        assertEquals("127.0.0.1", peer.getIpAddress());
        // The peer's IP is stored in the "hnSdk" shared preferences, keyed by its MAC.
        assertEquals("127.0.0.1", app.getSharedPreferences("hnSdk", 0).getString(TestHost.THIS_DEVICE_MAC, null));
    }

    @Test
    public void addressesArriveAtAServiceWithoutAListener() throws Exception {
        // as after a sticky restart, before any app sets a listener; its callbacks are the newest
        Robolectric.setupService(HnService.class);
        findThisDeviceAndConnectAsClient();
        TestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // PeersInfo is static, so the address can be seen here whichever service received
                // it.
                return "127.0.0.1".equals(PeersInfo.getPeers().get(0).getIpAddress());
            }
        });
    }

    @Test
    public void startInForegroundShowsItsNotification() {
        commands.startInForeGround("Sharing", "HitcherNet", "Ready to share", android.R.drawable.stat_sys_upload,
                new Intent(app, HnService.class), 7);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Sharing", notification.tickerText);
        // The id passed as the last argument becomes the foreground notification id.
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void connectionLossResetsThePeers() {
        ShadowWifiP2pRadio.addNearbyDevice("Phone", "02:00:00:00:00:01", "hitchernet");
        commands.discoverDevices();
        idle();
        // A connection-changed broadcast without network info makes the service drop every peer
        // and report onResetData.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        idle();
        assertEquals("onResetData", listener.calls.get(listener.calls.size() - 1));
        assertEquals(0, PeersInfo.getPeers().size());
    }
}
