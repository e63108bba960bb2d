/*
 * Stand-in for the Wi-Fi Direct radio, a device that does not exist here: a Robolectric shadow of
 * WifiP2pManager that tests register with @Config(shadows = ShadowWifiP2pRadio.class). Tests place
 * nearby devices with the DNS-SD instance name each advertises; service discovery reports them to
 * the response listener, requestPeers lists them, and setDeviceName renames this device and sends
 * the broadcast the system sends. Every call answers success, or the failure code a test set for
 * the next call of that method. Connection and state broadcasts are sent by the tests, as the system sends them.
 */
package com.eltarel.hnSdk.p2p;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {
    private static final Map<WifiP2pDevice, String> nearbyDevices = new LinkedHashMap<WifiP2pDevice, String>();
    private static WifiP2pManager.DnsSdServiceResponseListener serviceResponseListener;
    private static final Map<String, Integer> nextFailures = new HashMap<String, Integer>();
    public static WifiP2pDevice thisDevice = new WifiP2pDevice();
    public static WifiP2pInfo connectionInfo;
    public static WifiP2pConfig lastConnectConfig;
    public static int groupRemovals;

    /**
     * A device nearby that advertises the DNS-SD service instance of that name.
     */
    public static WifiP2pDevice addNearbyDevice(String name, String address, String serviceInstance) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        nearbyDevices.put(device, serviceInstance);
        return device;
    }

    /**
     * The next call of that method fails with this reason.
     */
    public static void failNextCall(String method, int reason) {
        nextFailures.put(method, reason);
    }

    /**
     * Tests call it when they end: the radio's state lives in static fields.
     */
    public static void reset() {
        ShadowWifiP2pManager.reset();
        nearbyDevices.clear();
        serviceResponseListener = null;
        nextFailures.clear();
        thisDevice = new WifiP2pDevice();
        connectionInfo = null;
        lastConnectConfig = null;
        groupRemovals = 0;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void answer(String method, final ActionListener listener) {
        final Integer failure = nextFailures.remove(method);
        if (listener != null)
            post(new Runnable() {
                @Override
                public void run() {
                    if (failure == null)
                        listener.onSuccess();
                    else
                        listener.onFailure(failure);
                }
            });
    }

    @Implementation
    protected void addLocalService(Channel channel, WifiP2pServiceInfo serviceInfo, ActionListener listener) {
        answer("addLocalService", listener);
    }

    @Implementation
    protected void removeLocalService(Channel channel, WifiP2pServiceInfo serviceInfo, ActionListener listener) {
        answer("removeLocalService", listener);
    }

    @Implementation
    protected void addServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        answer("addServiceRequest", listener);
    }

    @Implementation
    protected void removeServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        answer("removeServiceRequest", listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(Channel channel, WifiP2pManager.DnsSdServiceResponseListener servListener,
                                             WifiP2pManager.DnsSdTxtRecordListener txtListener) {
        // Only the service listener is kept, in a static field shared by every manager; the
        // TXT-record listener is ignored, so unlike Android no TXT records are ever reported.
        serviceResponseListener = servListener;
    }

    @Implementation
    protected void discoverServices(Channel channel, ActionListener listener) {
        answer("discoverServices", listener);
        // Unlike Android, every nearby device is reported even when this call is set to fail and
        // when no service request was added, always with the type "_presence._tcp.local.".
        for (final Map.Entry<WifiP2pDevice, String> nearby : nearbyDevices.entrySet())
            post(new Runnable() {
                @Override
                public void run() {
                    serviceResponseListener.onDnsSdServiceAvailable(nearby.getValue(), "_presence._tcp.local.",
                            new WifiP2pDevice(nearby.getKey()));
                }
            });
    }

    @Implementation
    protected void requestPeers(Channel channel, final WifiP2pManager.PeerListListener listener) {
        final ArrayList<WifiP2pDevice> devices = new ArrayList<WifiP2pDevice>();
        // Unlike Android, peers are listed without any peer discovery having run.
        for (WifiP2pDevice device : nearbyDevices.keySet())
            devices.add(new WifiP2pDevice(device));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPeersAvailable(new WifiP2pDeviceList(devices));
            }
        });
    }

    @Implementation
    protected void requestConnectionInfo(Channel channel, final WifiP2pManager.ConnectionInfoListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionInfoAvailable(connectionInfo);
            }
        });
    }

    @Implementation
    protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
        // Only the config is recorded; unlike Android, no group forms.
        lastConnectConfig = config;
        answer("connect", listener);
    }

    @Implementation
    protected void cancelConnect(Channel channel, ActionListener listener) {
        answer("cancelConnect", listener);
    }

    @Implementation
    protected void removeGroup(Channel channel, ActionListener listener) {
        groupRemovals++;
        answer("removeGroup", listener);
    }

    @Implementation
    protected void setDeviceName(Channel channel, String name, ActionListener listener) {
        thisDevice.deviceName = name;
        answer("setDeviceName", listener);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, new WifiP2pDevice(thisDevice)));
    }
}
