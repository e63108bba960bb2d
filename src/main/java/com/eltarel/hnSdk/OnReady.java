/*
 * HnSdk calls this with its P2pCommands once HnService connects.
 */
package com.eltarel.hnSdk;

public interface OnReady {
    void onConnectionReady(P2pCommands p2pCommands);
}
