/*
 * Runs Wi-Fi Direct as an Android service and reports to a P2pResultListener that clients set
 * through the bound LocalBinder. On creation it gets the P2P manager and channel and registers a
 * broadcast receiver; when P2P is enabled it advertises a DNS-SD service, then discovers peers
 * that advertise the same instance name. Discovery is a chain of asynchronous steps: add the local
 * service, set the response listeners, add a service request, then discover services, with each
 * step starting only when the one before it succeeds. Found devices go into the shared PeersInfo
 * store. Once a group forms, HnManager socket methods exchange IP and MAC addresses, which are
 * stored in PeersInfo and passed on to the listener.
 */
package com.eltarel.hnSdk.p2p;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.eltarel.hnSdk.P2pCommands;
import com.eltarel.hnSdk.P2pResultListener;
import com.eltarel.hnSdk.io.HnManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service that manages the Wi-Fi Direct module: service registration, peer discovery
 * and connections with peers.
 */

public class HnService extends Service implements WifiP2pManager.ChannelListener, WifiP2pManager.ConnectionInfoListener, WifiP2pManager.PeerListListener, P2pCommands {


    /**
     * Instance name this device advertises and the name incoming DNS-SD responses are matched
     * against, ignoring case; responses with any other instance name are dropped.
     */
    static final String SERVICE_INSTANCE="hitchernet";
    static final String SERVICE_REG_TYPE= "_presence._tcp";
    /**
     * Key of the TXT record entry; this device sets it to "visible", and incoming records are only
     * logged with this key's value.
     */
    static final String TXTRECORD_PROP_AVAILABLE = "available";

    /**
     * Tag used by direct Log calls; logV tags with the runtime class's simple name instead.
     */
    private static final String TAG = "FileTransferService";
    private WifiP2pManager manager;
    private Channel channel;

    /**
     * Kept so that the next discovery round can remove this request before it adds a new one.
     */
    private WifiP2pDnsSdServiceRequest serviceRequest;
    private final IntentFilter wifiDirectIntentFilter = new IntentFilter();
    /**
     * Created in onCreate with the manager, channel and this service, and unregistered in
     * onDestroy.
     */
    WiFiDirectBroadcastReceiver directReceiver;
    private final IBinder mBinder=new LocalBinder();
    HnManager hnManagerInstance;


    /**
     * Starts false and changes only through setWifiP2PEnabled, so the check in onCreate passes
     * only if that already ran with true; otherwise discovery starts when setWifiP2PEnabled(true)
     * is called.
     */
    boolean isWifiP2pEnabled = false;
    /**
     * Set true when a round starts; set false on the first DNS-SD response of any instance name,
     * or when adding the service, adding the request or discovering fails.
     */
    boolean isDiscoveryGoingOn=false;

    int notificationCounter=0;
    private WifiP2pDevice thisDevice;
    /**
     * Allows one re-initialisation in onChannelDisconnected; once it is true, later disconnections
     * only show a toast.
     */
    private boolean retryChannel = false;

    private HashMap<Integer,Boolean> notifyData = new HashMap<Integer, Boolean>();

    /**
     * Replaced on every discovery round after the old one is removed from the manager.
     */
    WifiP2pDnsSdServiceInfo  serviceInfo;


    /**
     * Null until setP2pResultListener is called; every callback below checks for null and skips
     * the notification when it is null.
     */
    private P2pResultListener p2pResultListener;
    /**
     * Set false by updateDevice when no listener was there to receive the device, so that
     * setP2pResultListener can replay it.
     */
    private boolean wasDeviceUpdateSent=true;


    @Override
    public void initHnModule() {
        initializeManagerAndChannel();
    }

    @Override
    public void discoverDevices() {
        startRegistrationAndDiscovery();
    }

    /**
     * Order matters: the new manager and channel must exist before registration and discovery use
     * them.
     */
    @Override
    public void initHnModuleAndDiscoverDevices() {
        initializeManagerAndChannel();
        startRegistrationAndDiscovery();
    }

    @Override
    public boolean isWiFiDirectEnabled() {
        return isWifiP2PEnabled();
    }

    @Override
    public boolean isDiscoveryGoingOn() {
        return isDiscoveryGoingOn;
    }

    @Override
    public void renameDevice(String newName, WifiP2pManager.ActionListener actionListener) {
        rename(newName,actionListener);
    }


    /**
     * Rejects null with a RuntimeException, then at once tells the new listener about a disabled
     * P2P state and replays any device update it missed.
     */
    @Override
    public void setP2pResultListener(P2pResultListener p2pResultListener) {
        if(p2pResultListener==null)
            throw new RuntimeException("Activity Notifier is null. Please initialize it in HnSdk first");

        this.p2pResultListener=p2pResultListener;
        logV("activity notifier is set");


        if(!isWifiP2PEnabled()) //check if wifi is disabled or not
        {
            p2pResultListener.onWDDisabled(true); //if it is disabled, notify the calling
            p2pResultListener.searchingPeers(false);
        }

        /**
         * In certain cases, WD module may already be initialized and device details may already be available.
         * If that update could not be delivered earlier, deliver it here.
         */
        if(thisDevice!=null && !wasDeviceUpdateSent) {
            p2pResultListener.updateDevice(thisDevice);
        }
    }

    /**
     * Read from Preferences, not from thisDevice or Globals.
     */
    @Override
    public String getDeviceName() {
        return new Preferences(this).getThisDeviceName();
    }

    @Override
    public List<Peer> getPeers() {
        return PeersInfo.getPeers();
    }

    /**
     * The peer is marked unavailable whatever the value of isDisconnected.
     */
    @Override
    public void setDisconnected(Peer peer, boolean isDisconnected) {
        peer.setDisconnected(isDisconnected);
        peer.setAvailability(false);
    }

    /**
     * A full restart: initializeManagerAndChannel clears the peers again, removes any current
     * group and stops the socket listener before discovery restarts.
     */
    @Override
    public void onRefreshClicked() {
        PeersInfo.clearPeers();
        initHnModuleAndDiscoverDevices();
    }


    @Override
    public IBinder onBind(Intent arg0) {
        Log.v(TAG, "on bind");
        return mBinder;
    }


    /**
     * The manager and channel are created before the receiver, which is given both, and the filter
     * actions are added before registration so that every P2P broadcast type is received.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "service created");
        initializeManagerAndChannel();
        addActionsToIntentFilters(wifiDirectIntentFilter);

        hnManagerInstance= HnManager.getInstance();
        directReceiver=new WiFiDirectBroadcastReceiver(manager,channel,this);
        registerReceiver(directReceiver,wifiDirectIntentFilter);

        if(isWifiP2PEnabled()) {
            Log.v(TAG, "p2p is enabled");
            startRegistrationAndDiscovery();
        }

    }


    @Override
    public void startInForeGround(String notificationTickerText,String title,String message,int notificationDrawable,Intent notificationIntentActivity, int uniqueNotificationId)
    {
        // Shows the given drawable and ticker text, time-stamped now; tapping it opens
        // notificationIntentActivity.
        Notification notification = new Notification(notificationDrawable,
                notificationTickerText,
                System.currentTimeMillis());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,notificationIntentActivity,0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, title,message, pendingIntent);
        // The foreground notification uses the caller's id, and the PendingIntent always uses
        // request code 0.
        startForeground(uniqueNotificationId,notification);      //starting service in foreground


    }

    public class WifiP2PConfig extends WifiP2pConfig{

        public String extra;
    }
    /**
     * sets up a Wifi P2P manager
     */
    private void initializeManagerAndChannel() {

        // Clearing peers and stopping the socket listener first means a new channel starts with no
        // stale peers or open ports; if a manager and channel already exist, their group is
        // removed before they are replaced.
        PeersInfo.clearPeers();
        HnManager.getInstance().stopSocketListenerMethod(); //stop the socket listener so that all ports are closed.
        if(manager!=null && channel!=null) {
            // remove the current group
            manager.removeGroup(channel, null);
        }

        manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // The ChannelListener passed is null, so this channel does not report disconnection to
        // onChannelDisconnected.
        channel = manager.initialize(this, getMainLooper(), null);


    }


    private boolean isWifiP2PEnabled()
    {
        return isWifiP2pEnabled;
    }

    /**
     * With false, the listener hears that P2P is disabled and not searching; with true, it hears
     * that P2P is enabled, and a new registration and discovery round starts even when no listener
     * is set.
     */
    void setWifiP2PEnabled(boolean status)
    {
        this.isWifiP2pEnabled=status;
        if(!status) {
            if(p2pResultListener!=null) {
                p2pResultListener.onWDDisabled(true);
                p2pResultListener.searchingPeers(false);
            }
        }
        else
        {
            if(p2pResultListener!=null)
                p2pResultListener.onWDDisabled(false);
            Log.v(TAG,"enabled. now initiate connection");
            startRegistrationAndDiscovery();
        }
    }


    @Override
    public void onDestroy() {
        // Only the socket listener and the receiver are released here; the group and channel are
        // left as they are.
        HnManager.getInstance().stopSocketListenerMethod();
        unregisterReceiver(directReceiver);
        super.onDestroy();
    }


    /**
     * Tears down the previous round (group, socket listener, service request, local service), then
     * registers a fresh local service and chains into discoverService.
     */
    private void startRegistrationAndDiscovery() {

        /**
         * remove the existing group and stop the socket listener if there is one
         */
        if(manager!=null && channel!=null) {
            // remove the current group
            manager.removeGroup(channel, null);
        }
        HnManager.getInstance().stopSocketListenerMethod();


        /**
         * reset the peer data and remove the local service and service discovery request
         */
        if(p2pResultListener!=null){
            p2pResultListener.searchingPeers(true);
            PeersInfo.clearPeers();
            p2pResultListener.onResetData(); //this callback will reset data

        }
        // These removals are asynchronous, and their results are only logged; the new local
        // service is added without waiting for them.
        if(serviceRequest!=null)
        {
            manager.removeServiceRequest(channel,serviceRequest,new WifiP2pManager.ActionListener(){

                @Override
                public void onSuccess() {

                    logV("successfully removed");
                }

                @Override
                public void onFailure(int reason) {
                    logV("failed to remove");
                }
            });
        }

        if(serviceInfo!=null)
        {
            manager.removeLocalService(channel,serviceInfo,new ActionListener() {
                @Override
                public void onSuccess() {
                    logV("local service removed");
                }
                @Override
                public void onFailure(int arg0) {
                    logV("failed to remove local service");
                }
            });
        }
        Log.v(TAG, "start registration and discovery");
        // The TXT record holds one entry, "available" mapped to "visible".
        Map<String, String> record = new HashMap<String, String>();
        record.put(TXTRECORD_PROP_AVAILABLE, "visible");
        serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(SERVICE_INSTANCE, SERVICE_REG_TYPE, record);
        Log.v(TAG," add Local Service ");
        if(p2pResultListener!=null){
            p2pResultListener.searchingPeers(true);
        }
        // Set before addLocalService reports back, so it reads true while the asynchronous chain
        // is still pending.
        isDiscoveryGoingOn=true;


        /**
         * we have to first add Local Service before calling service discovery
         */

        manager.addLocalService(channel, serviceInfo, new ActionListener() {
            @Override
            public void onSuccess() {
                logV("Local Service Successfully added. Now discover service");
                discoverService();
            }

            @Override
            public void onFailure(int errorcode) {
                Log.v(TAG,"Failed to add local service");
                logV("Failed to add a service");
                isDiscoveryGoingOn=false;
                if(p2pResultListener!=null) {
                    // Maps the system reason to one of two SDK codes; see getErrorCode.
                    int errCode=getErrorCode(errorcode);
                    p2pResultListener.onFailure(errCode);
                    p2pResultListener.searchingPeers(false);
                }
            }
        });
    }

    /**
     * Response listeners are set before the service request is added, so responses that arrive
     * after discoverServices starts already have a handler.
     */
    private void discoverService(){
        /*
         * Register listeners for DNS-SD services. These are callbacks invoked
         * by the system when a service is actually discovered.
         */

        manager.setDnsSdResponseListeners(channel,
                new WifiP2pManager.DnsSdServiceResponseListener() {

                    @Override
                    public void onDnsSdServiceAvailable(String instanceName,
                                                        String registrationType, WifiP2pDevice srcDevice) {
                        // A service has been discovered. Is this our app?
                        Log.v(TAG,"on dnssd service available");
                        // Cleared on any response, before the instance name is checked.
                        isDiscoveryGoingOn=false;
                        if (instanceName.equalsIgnoreCase(SERVICE_INSTANCE)) {
                            Log.v(TAG,"instance available");
                            logV("peer found" + srcDevice.deviceName);

                            // update the UI and add the item the discovered
                            // device.
                            Log.d(TAG, "onBonjourServiceAvailable "
                                    + instanceName);
                            logV("peer available");
                            // The single srcDevice is wrapped in a collection for
                            // PeersInfo.addPeers, and the listener then gets the whole stored list
                            // rather than just this device.
                            Collection<WifiP2pDevice> peers=new ArrayList<WifiP2pDevice>();
                            peers.add(srcDevice);
                            Log.v(TAG,"before size="+PeersInfo.getPeers().size());
                            PeersInfo.addPeers(peers);
                            Log.v(TAG,"after size = "+PeersInfo.getPeers().size());
                            if(p2pResultListener!=null)
                                p2pResultListener.onPeersAvailable(PeersInfo.getPeers());
                            if(p2pResultListener!=null) {
                                p2pResultListener.searchingPeers(false);

                            }

                        }

                    }
                }


                ,new DnsSdTxtRecordListener() {
                    @Override
                    public void onDnsSdTxtRecordAvailable(String fullDomainName,
                                                          Map<String, String> record,
                                                          WifiP2pDevice device) {
                        logV("record available");
                        Log.d(TAG,device.deviceName + " is "+ record.get(TXTRECORD_PROP_AVAILABLE));
                    }
                });

        // Created with no arguments, so it asks for all DNS-SD services; filtering by instance
        // name happens in the response listener.
        serviceRequest = WifiP2pDnsSdServiceRequest
                .newInstance();
        Log.v(TAG,"add service request");
        manager.addServiceRequest(channel, serviceRequest,
                new ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.v(TAG,"service request added successfully. Now request for service discovery");
                        // Started only after the request is added, because discoverServices fails
                        // with NO_SERVICE_REQUESTS when no request exists.
                        manager.discoverServices(channel,
                                new ActionListener() {

                                    @Override
                                    public void onSuccess() {
                                        logV("successfully added");
                                        logV(
                                                "Service discovery initiated");
                                    }

                                    @Override
                                    public void onFailure(int code) {
                                        logV(
                                                "Service discovery failed");
                                        // On this path the listener gets onFailure but no
                                        // searchingPeers(false).
                                        isDiscoveryGoingOn=false;

                                        logV(getErrorMsg(code));
                                        if(p2pResultListener!=null) {
                                            int err=getErrorCode(code);
                                            p2pResultListener.onFailure(err);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onFailure(int code) {
                        Log.v(TAG,"service request");
                        logV("Failed adding service discovery request");
                        isDiscoveryGoingOn=false;
                        logV(getErrorMsg(code));
                        if(p2pResultListener!=null) {
                            int err= getErrorCode(code);
                            p2pResultListener.onFailure(err);
                            p2pResultListener.searchingPeers(false);
                        }
                    }
                });
    }

    /**
     * Maps a WifiP2pManager failure reason to an SDK code: BUSY, ERROR and NO_SERVICE_REQUESTS
     * give FAILURE_ERROR_MSG_RESTART_WIFI, and any other value, such as P2P_UNSUPPORTED, keeps
     * FAILURE_ERROR_MSG_RE_INIT_HN_MODULE.
     */
    private int getErrorCode(int systemErrorCode)
    {
        int errCode=P2pResultListener.FAILURE_ERROR_MSG_RE_INIT_HN_MODULE;
        if(systemErrorCode==WifiP2pManager.BUSY || systemErrorCode==WifiP2pManager.ERROR || systemErrorCode==WifiP2pManager.NO_SERVICE_REQUESTS)
            errCode=P2pResultListener.FAILURE_ERROR_MSG_RESTART_WIFI;

        return errCode;
    }

    /**
     * Try to connect to a peer
     * @param device the peer to connect to
     */
    @Override
    public void connectP2p(WifiP2pDevice device) {
        logV("connect p2p");
        // Only the device address is copied, and WPS uses push-button configuration (PBC); the
        // other config fields keep their defaults.
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        config.wps.setup = WpsInfo.PBC;




        manager.connect(channel, config, new ActionListener() {

            @Override
            public void onSuccess() {
                Log.v(TAG,"connecting to service");
            }

            @Override
            public void onFailure(int errorCode) {
                Log.v(TAG,"failed connecting to service");
                Toast.makeText(HnService.this, "Failed to connect with device",
                        Toast.LENGTH_LONG).show();
                if(p2pResultListener!=null)
                    p2pResultListener.onConnectionTryFailure(errorCode);
                Log.v(TAG,getErrorMsg(errorCode));
            }

        });

    }

    /**
     * Builds text used only in log lines; reasons outside the four known constants give "not
     * known".
     */
    private String getErrorMsg(int errorCode)
    {
        String msg="Error Message: ";
        switch (errorCode)
        {
            case WifiP2pManager.ERROR:
                msg+="Passed with onFailure(int). Indicates that the operation failed due to an internal error.";
                break;
            case WifiP2pManager.BUSY:
                msg+=" the framework is busy and unable to service the request";
                break;
            case WifiP2pManager.NO_SERVICE_REQUESTS:
                msg+="Passed with onFailure(int). Indicates that the discoverServices(WifiP2pManager.Channel, WifiP2pManager.ActionListener) failed because no service requests are added. Use addServiceRequest(WifiP2pManager.Channel, WifiP2pServiceRequest, WifiP2pManager.ActionListener) to add a service request.";
                break;
            case WifiP2pManager.P2P_UNSUPPORTED:
                msg+="not supported";
                break;
            default:
                msg+="not known";
        }
        return msg;
    }


    /**
     * The tag is the runtime class's simple name, which differs from TAG.
     */
    private void logV(String text){
        Log.v(this.getClass().getSimpleName(),text);
    }


    @Override
    public void onConnectionInfoAvailable(final WifiP2pInfo p2pInfo) {
        // The listener hears first, and then connected starts the socket exchange.
        if(p2pResultListener!=null)
            p2pResultListener.onConnectionInfoAvailable(p2pInfo);
        connected(p2pInfo);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to restart the service after it is killed; the intent, which may then be
        // null, is not read here.
        return Service.START_STICKY;
    }


    private void addActionsToIntentFilters(IntentFilter intentFilter)
    {
        // Indicates a change in the Wi-Fi P2P status.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

        // Indicates a change in the list of available peers.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        // Indicates the state of Wi-Fi P2P connectivity has changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        // Indicates this device's details have changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        // Indicates this device's discovery state has changed
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
    }



    /**
     * Starts the address exchange after a connection: the socket listener runs on every device
     * that has an IP, and a device that is not group owner also sends its meta information to the
     * group owner.
     */
    private void connected(WifiP2pInfo p2pInfo) {


        // A group that is not formed is only logged; processing goes on to the IP check.
        if(!p2pInfo.groupFormed)
            Log.v(TAG,"group not formed");


        // With a null or blank local IP, no socket work starts at all.
        String ip=IP.getIpAddress();
        if(ip==null || ip.trim().equalsIgnoreCase(""))
        {
            Log.v(TAG,"ip address is not available, ignore the ");
        }

        else {
            HnManager.getInstance().startSocketListenerMethod(this, new OnConnectionInfoAvailable() {
                @Override
                public void onPeerIpAddressAvailable(String ipAddress, String macAddress) {
                    // The callback gives (ip, mac), but setIpAddress takes (mac, ip). Addresses
                    // are kept even while no listener is set, as after a sticky restart.
                    PeersInfo.setIpAddress(macAddress, ipAddress);
                    // The updated peer list goes out before the single-address callback.
                    if(p2pResultListener!=null) {
                        p2pResultListener.onPeersAvailable(PeersInfo.getPeers());
                        p2pResultListener.onPeerIpAddressAvailable(ipAddress, macAddress);
                    }


                }

                @Override
                public void onIpAddressAvailable(String ipAddress, String macAddress) {
                    PeersInfo.setIpAddress(macAddress, ipAddress);
                    if(p2pResultListener!=null) {
                        p2pResultListener.onPeersAvailable(PeersInfo.getPeers());
                        // Here the listener receives (macAddress, ipAddress), the reverse of the
                        // order onPeerIpAddressAvailable uses just above.
                        p2pResultListener.onIpAddressAvailable(macAddress, ipAddress);
                    }

                }

                @Override
                public void onIncompatiblityDiscovered(int thisSdkVersion, int thatSdkVersion) {
                    if(p2pResultListener!=null)
                        p2pResultListener.onIncompatibilitySdksFound(thisSdkVersion, thatSdkVersion);
                }
            });

            if (!p2pInfo.isGroupOwner) { //if client is not a group owner, go and send the meta information
                Log.v(TAG, "is not group owner, so send meta information to group owner device");
                // Handles the reply on the client side through the same PeersInfo updates and
                // listener calls as the socket listener above.
                HnManager.getInstance().startClientMetaMethod(this, new OnConnectionInfoAvailable() {
                    @Override
                    public void onPeerIpAddressAvailable(String ipAddress, String macAddress) {
                        PeersInfo.setIpAddress(macAddress, ipAddress);
                        if(p2pResultListener!=null) {
                            p2pResultListener.onPeersAvailable(PeersInfo.getPeers());
                            p2pResultListener.onPeerIpAddressAvailable(ipAddress, macAddress);
                        }
                    }

                    @Override
                    public void onIpAddressAvailable(String ipAddress, String macAddress) {
                        PeersInfo.setIpAddress(macAddress, ipAddress);
                        if(p2pResultListener!=null) {
                            p2pResultListener.onPeersAvailable(PeersInfo.getPeers());
                            // As in the socket listener above, onIpAddressAvailable gets the MAC
                            // address first.
                            p2pResultListener.onIpAddressAvailable(macAddress, ipAddress);
                        }
                    }

                    @Override
                    public void onIncompatiblityDiscovered(int thisSdkVersion, int thatSdkVersion) {
                        if(p2pResultListener!=null)
                            p2pResultListener.onIncompatibilitySdksFound(thisSdkVersion, thatSdkVersion);
                    }

                });
            }
        }
    }

    @Override
    public void cancelDisconnect() {

        logV("cancel disconnect. No actions set for now");

    }

    @Override
    public void onChannelDisconnected() {
        logV("Channed disconnected");
        // we will try once more
        if (manager != null && !retryChannel) {
            // On the first loss, peers are cleared, the listener is told to reset, and the manager
            // is initialised again with this service as the channel listener.
            PeersInfo.clearPeers();
            if(p2pResultListener!=null)
                p2pResultListener.onResetData(); //this callback will reset data
            retryChannel = true;
            manager.initialize(this, getMainLooper(), this);
        } else {
            // Reached when the manager is null or the one retry is already used.
            Toast.makeText(this,
                    "Severe! Channel is probably lost premanently. Try Disable/Re-Enable P2P.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void disconnect() {
        Log.v(TAG,"inside disconnect");
        // Does nothing without a manager and channel; removing the group ends the connection, and
        // only failure is logged.
        if (manager != null && channel!=null) {
            manager.removeGroup(channel, new ActionListener() {
                @Override
                public void onFailure(int reasonCode) {
                    Log.d(TAG, "Disconnect failed. Reason :" + reasonCode);

                }

                @Override
                public void onSuccess() {
                }
            });


        }
    }

    @Override
    public void cancelConnect() {

        if (manager != null && channel!=null) {
            // The result is shown only as a toast; the listener is not told.
            manager.cancelConnect(channel, new ActionListener() {
                @Override
                public void onSuccess() {
                    Toast.makeText(HnService.this, "Connection Cancelled",
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int reason) {
                    Toast.makeText(HnService.this, "Connection Cancellation Failed",
                            Toast.LENGTH_SHORT).show();
                }
            });


        }

    }

    @Override
    public void connect(WifiP2pConfig config) {
        logV("connect");
        // Uses the caller's config as given; on failure only a toast is shown and the listener is
        // not told, unlike in connectP2p.
        manager.connect(channel, config, new ActionListener() {
            @Override
            public void onSuccess() {
                Log.v(TAG,"connection successful");
            }

            @Override
            public void onFailure(int reason) {
                Log.v(TAG,"failed connection");
                Toast.makeText(HnService.this, "Connection failed. Retry.",
                        Toast.LENGTH_SHORT).show();
            }
        });

    }







    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        //copy the status of the devices in 'peers' to PeersInfo
        PeersInfo.updatePeerStatus(peers.getDeviceList());
        // The listener gets the full PeersInfo list, not the system's device list.
        if(p2pResultListener!=null)
            p2pResultListener.onPeersAvailable(PeersInfo.getPeers());


    }


    void updateDevice(WifiP2pDevice device)
    {

        // Always stored, so that setP2pResultListener can deliver it later if no listener is set
        // now.
        thisDevice=device;
        if(p2pResultListener!=null)
            p2pResultListener.updateDevice(thisDevice);
        else
            wasDeviceUpdateSent=false; //just set a flag here so that callback will happen.
    }



    /**
     * Clears stored peers and, when a listener is set, tells it to reset its data.
     */
    void resetData()
    {
        PeersInfo.clearPeers();
        if(p2pResultListener!=null)
            p2pResultListener.onResetData();
    }

    /**
     * The three parameter types must match the hidden setDeviceName signature. Reflection errors
     * are printed, and the listener, if any, is told of the failure.
     */
    private void rename(String name,final ActionListener listener )
    {
        // Order and types of the parameters looked up for setDeviceName: Channel, String,
        // ActionListener.
        Class[] paramTypes = new Class[3];
        paramTypes[0] = WifiP2pManager.Channel.class;
        paramTypes[1] = String.class;
        paramTypes[2] = WifiP2pManager.ActionListener.class;


        try {

            // setDeviceName is hidden, so call it via reflection
            Method m = manager.getClass().getDeclaredMethod(
                    "setDeviceName",paramTypes

            );
            // Needed because the method is not public API; on success the system reports the
            // outcome through listener.
            m.setAccessible(true);
            m.invoke(manager, channel,name,listener);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            // A missing method is reported as P2P_UNSUPPORTED, while the other reflection failures
            // below are reported as ERROR.
            if(listener!=null)
                listener.onFailure(WifiP2pManager.P2P_UNSUPPORTED);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if(listener!=null)
                listener.onFailure(WifiP2pManager.ERROR);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            if(listener!=null)
                listener.onFailure(WifiP2pManager.ERROR);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            if(listener!=null)
                listener.onFailure(WifiP2pManager.ERROR);
        }
    }

    /**
     * Returned from onBind so in-process clients can reach this service instance and its
     * P2pCommands methods.
     */
    public class LocalBinder extends Binder {
        public HnService getService() {
            return HnService.this;
        }

    }

    /**
     * Callbacks passed to the HnManager socket methods, which report addresses and SDK version
     * mismatches back to this service.
     */
    public interface OnConnectionInfoAvailable{
        public void onPeerIpAddressAvailable(String ipAddress, String macAddress);
        public void onIpAddressAvailable(String ipAddress, String macAddress);
        public void onIncompatiblityDiscovered(int thisSdkVersion, int thatSdkVersion);
    }

}
