/*
 * Binds to HnService once and hands the binder's service to callers as P2pCommands, both through
 * the OnReady callback given to init and through getP2pCommands. All state is static, so one
 * binding serves the whole process.
 */
package com.eltarel.hnSdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.eltarel.hnSdk.p2p.HnService;

public class HnSdk {

    static P2pCommands p2pCommands;
    static OnReady mOnReady;
    static Context context;
    /**
     * On connect, the LocalBinder's service becomes p2pCommands and the latest OnReady is called
     * with it, even when it is null; a disconnect clears it, so getP2pCommands returns null until
     * the service connects again.
     */
    private static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            HnService.LocalBinder b = (HnService.LocalBinder) service;
            p2pCommands = b.getService();
            Log.v("tag", "Service connected");

            if (p2pCommands == null) {
                Log.v("tag", "p2p command is null after service is connected");
            } else
                Log.v("tag", "p2p commands set");
            mOnReady.onConnectionReady(p2pCommands);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.v("tag", "service disconnected");
            p2pCommands = null;
        }
    };

    /**
     * Each call replaces the callback, but only the first call, made while context is still null,
     * binds the service.
     */
    public static void init(Context context1, OnReady onReady) {
        mOnReady = onReady;
        if (context == null) {
            context = context1;
            Intent intent = new Intent(context, HnService.class);
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        }
    }

    public static P2pCommands getP2pCommands() {
        if (p2pCommands == null)
            Log.v("tag", "p2pcommands is null");
        return p2pCommands;
    }

    public static void stop() {
        try {
            context.unbindService(mConnection);
            p2pCommands = null;

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
