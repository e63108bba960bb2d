/*
 * Forwards any broadcast it receives to HnService as an in-process local broadcast, after pointing
 * the intent's explicit component at that class.
 */
package com.eltarel.hitchernet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.eltarel.hnSdk.p2p.HnService;

public class TestBroadcast extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, HnService.class);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
