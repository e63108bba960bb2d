/*
 * Starts a client meta exchange or a socket listener for an HnService, and stops the listener.
 */
package com.eltarel.hnSdk;

import com.eltarel.hnSdk.p2p.HnService;

public interface P2pAndIoCommunication {
    void startClientMetaMethod(HnService hnService, HnService.OnConnectionInfoAvailable onConnectionInfoAvailable);

    void stopSocketListenerMethod();

    void startSocketListenerMethod(HnService hnService, HnService.OnConnectionInfoAvailable onConnectionInfoAvailable);
}
