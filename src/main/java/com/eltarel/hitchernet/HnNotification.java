package com.eltarel.hitchernet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Shows and updates one progress notification per transferId.
 */
public class HnNotification {
    private static final String TAG = "HnNotification";
    private static final String ACTION_DELETE = "com.eltarel.hitchernet.NOTIFICATION_DELETED";
    NotificationManager notificationManager;
    Notification.Builder mBuilder;
    Context context;
    //TYPE is the transferId+uploadfileName string, THIS IS REQUIRED because a transferId can repeat (when sender restarts the app,
    // the uploadingSocket Id will restart from one . Thus TransferId is not truely unique without accompanying uploadingFileName)
    // Thus the notifications for the receiver will get fooked up
    //boolean is where true means keep the notification on and false means hide all future notifications for that transfer
    HashMap<String,Boolean> mapIsCompleted=new HashMap<String,Boolean>();
    public HnNotification(Context cx) {
        this.context=cx;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One builder is reused across calls, so values set on an earlier call stay unless they
        // are set again.
        mBuilder =  new Notification.Builder(context);
        // A notification the user swiped away stays away: its transfer shows no more notifications.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mapIsCompleted.put(intent.getStringExtra("key"), false);
            }
        }, new IntentFilter(ACTION_DELETE));
    }

    /**
     * isCompleted is to make a completed notification
     * Percent is ignored if isCompleted is true
     *
     */
    public void showNotification(int transferId, boolean isDownloading, double percentInput, String fileName, float speedInKBytesPerSecond, String remainingTime, boolean isCompleted) {
        //first do a check to see if this transfer is completed
        boolean show=true;
        // The key is transferId, a colon and fileName; for example, 7 and "a.txt" give "7:a.txt".
        String key=transferId+":"+fileName;
        if(mapIsCompleted.containsKey(key))
        {
            //return what mapIsCompleted says , will be true or false.
            show=mapIsCompleted.get(key).booleanValue();
        }
        // Once a completed notification is shown, later calls with the same key do nothing, so a
        // late progress update cannot overwrite it.
        if(show) //means no thread has marked this as completed
        {
            //set to false so that no further notifications shall be set for this transfer
            if(isCompleted)
            {
                mapIsCompleted.put(key,false);
            }

            String startVerb;
            if(isDownloading) {
                startVerb = "Downloading";
            }
            else {
                startVerb = "Transferring";
            }

            // Speed goes from KB/s to Mbps as 8 bits per byte over 1024; for example, 512 KB/s
            // shows as 4.00 Mbps.
            DecimalFormat df = new DecimalFormat("0.00");
            String percent;
            // A null or empty remainingTime leaves out the remaining-time part.
            if(remainingTime==null)
                percent=df.format(percentInput)+"% @ " +df.format(8*speedInKBytesPerSecond/1024)+" Mbps  ";
            else
            {
                if(remainingTime.equalsIgnoreCase(""))
                    percent=df.format(percentInput)+"% @ " +df.format(8*speedInKBytesPerSecond/1024)+" Mbps  ";
                else
                    percent=df.format(percentInput)+"% @ " +df.format(8*speedInKBytesPerSecond/1024)+" Mbps  " +remainingTime+" remaining";
            }

            double progressPercent=percentInput;
            // Completion forces 100, so the bar is full and the text is not cleared below.
            if(isCompleted){
                percent="Transfer Completed";
                progressPercent=100;
            }

            mBuilder.setContentTitle(startVerb+" "+fileName);
            if(progressPercent==0) //clear the text when no progress has been made yet
                percent="";
            mBuilder.setContentText(percent);
            mBuilder.setSmallIcon(R.drawable.icon100);

            // make the icon dependent on if were downloading or uploading
            int drawable = R.drawable.outbox;
            if(isDownloading)
            {
                drawable = R.drawable.inbox;
            }
            else if(!isDownloading)
            {
                drawable = R.drawable.outbox;
            }
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                    drawable );
            mBuilder.setLargeIcon(icon);

            // max progress, current progress, and whether the progress is indeterminate
            mBuilder.setProgress(100, (int) progressPercent, false);

            mBuilder.setDeleteIntent(getDeleteIntent(transferId, key));
            Log.v(TAG, "delete intent is set");
            // fileName and transferId name the notification, so each update replaces the same
            // notification, and another file under a repeated transferId gets its own.
            notificationManager.notify(fileName,transferId,mBuilder.build());
        }
    }

    //the notification id and the transfer's key are sent in as intent extras
    private PendingIntent getDeleteIntent(int notificationId, String key)
    {
        Intent intent = new Intent(ACTION_DELETE).setPackage(context.getPackageName());
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("key", key);
        // Extras do not make PendingIntents distinct, so the request code does: each call cancels
        // and replaces only the previous one of the same notification.
        return PendingIntent.getBroadcast(context,key.hashCode(),intent,PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent getContentIntent() {
        // Create intent that opens the main activity
        Intent showTaskIntent = new Intent(context, WiFiDirectActivity.class);
        return PendingIntent.getActivity(
                context,
                0,
                showTaskIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
