/*
 * Runs the meta handshake for one incoming connection. run reports DOWNLOAD_STARTED, registers its
 * thread with the owning task and calls serverTask, whose result picks COMPLETE or FAILED.
 * serverTask reads the peer's JSON with its SDK version, IP, MAC and core pool size, settles a
 * shared pool size, hands the peer's details to the task as META_PEER_DEVICE_INFO and writes this
 * device's JSON back.
 */
package com.eltarel.hnSdk.io;

import android.os.Bundle;
import android.util.Log;

import com.eltarel.hnSdk.p2p.Globals;
import com.eltarel.hnSdk.p2p.IP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * A class that represents a unique meta information download task.
 */
class DownloadMetaRunnable implements Runnable {
    /**
     * Same values as DownloadFileRunnable's states, passed to handleDownloadState.
     */
    public static final int META_PEER_DEVICE_INFO = 3;
    public static final int DOWNLOAD_PROGRESS = 4;
    public static final int DOWNLOAD_COMPLETE = 5;
    public static final int DOWNLOAD_FAILED = 6;
    public static final int DOWNLOAD_STARTED = 7;
    static final int PRE_EXECUTION = 2;
    private static final String TAG = "DownloadMetaRunnable";
    // The task this runnable works for
    final TaskRunnableMetaDownloadMethods mHnTask;

    // Instantiates a meta download runnable
    DownloadMetaRunnable(TaskRunnableMetaDownloadMethods hnTask) {
        mHnTask = hnTask;
    }

    /**
     * On success, META_PEER_DEVICE_INFO is reported, then COMPLETE; a failed exchange reports
     * FAILED, as DownloadFileRunnable does.
     */
    @Override
    public void run() {
        Log.v(TAG, "download runnable run method");
        mHnTask.handleDownloadState(DOWNLOAD_STARTED, null);
        mHnTask.setClientThread(Thread.currentThread());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            // A pending interrupt skips the handshake and sends no COMPLETE or FAILED state.
            if (Thread.interrupted()) {
                Log.v(TAG, "thread was interrupted");
                throw new InterruptedException();
            }
            Bundle outBundledInfo = new Bundle();
            boolean isSuccessful = serverTask(outBundledInfo);
            mHnTask.handleDownloadState(isSuccessful ? DOWNLOAD_COMPLETE : DOWNLOAD_FAILED, outBundledInfo);

        } catch (InterruptedException e1) {
        } finally {
            mHnTask.setClientThread(null);
            // Clears any interrupt status so the thread that ran this does not keep it.
            Thread.interrupted();
        }
    }

    /**
     * Handshake: read the peer's JSON, report it locally, then reply with this device's JSON on
     * the same connection, which is then closed, so a peer whose meta failed is not left waiting
     * for the reply. A JSONException leaves the result false.
     */
    private boolean serverTask(Bundle outBundledInfo) {
        boolean isSuccessful = false;
        Log.v(TAG, "server task");
        try {

            InputStream is = mHnTask.getInputStream();
            OutputStream out = mHnTask.getOutputStream();
            JSONObject json = new JSONObject(IoUtils.getMetaInfo(is));
            int anotherDeviceSdkVersion = json.getInt("HN SDK Version");
            String ipAddress = json.getString("IP ADDRESS");
            String macAddress = json.getString("MAC ADDRESS");
            int peerDeviceCoreSize = json.getInt("core pool size");

            Log.v(TAG, "reading meta information");
            Log.v(TAG, "ipAddress" + ipAddress);
            Log.v(TAG, "mac = " + macAddress);
            // The pool size is the smaller of this device's processor count and the peer's, then
            // raised to HnManager.MIN_POOL_SIZE if at or below it: 8 local and 4 peer cores give 4
            // before that floor is applied.
            int thisDeviceCoreSize = Runtime.getRuntime().availableProcessors();
            if (thisDeviceCoreSize >= peerDeviceCoreSize)
                thisDeviceCoreSize = peerDeviceCoreSize;
            if (thisDeviceCoreSize <= HnManager.MIN_POOL_SIZE)
                thisDeviceCoreSize = HnManager.MIN_POOL_SIZE;

            boolean areSDKsCompatible = areCompatible(Cons.SDK_VERSION, anotherDeviceSdkVersion);

            // Carries the peer's MAC and IP but the settled pool size, not the peer's own.
            Bundle b = new Bundle();
            b.putString("MAC ADDRESS", macAddress);
            b.putString("IP ADDRESS", ipAddress);
            b.putInt("core pool size", thisDeviceCoreSize);
            b.putBoolean("isCompatible", areSDKsCompatible);
            b.putInt("this sdk version", Cons.SDK_VERSION);
            b.putInt("that sdk version", anotherDeviceSdkVersion);

            Log.v(TAG, "handle send meta peer device info");
            // Sent before the reply is written, so if the write fails the task has already
            // received the peer info and then gets FAILED.
            mHnTask.handleDownloadState(META_PEER_DEVICE_INFO, b);
            // Versions are named from the peer's point of view
            JSONObject obj = new JSONObject();
            obj.put("IP ADDRESS", IP.getIpAddress());
            obj.put("MAC ADDRESS", Globals.thisDeviceAddress);
            obj.put("isCompatible", areSDKsCompatible);
            obj.put("this sdk version", anotherDeviceSdkVersion);
            obj.put("that sdk version", Cons.SDK_VERSION);
            obj.put("core pool size", thisDeviceCoreSize);

            IoUtils.writeMetaInfo(out, obj.toString());


            isSuccessful = true;
        } catch (IOException e) {
            isSuccessful = false;
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Only the input stream is closed here, on success and on failure alike.
            IOUtils.closeQuietly(mHnTask.getInputStream());
        }


        return isSuccessful;
    }

    private boolean areCompatible(int thisDeviceSdkVersion, int anotherDeviceSdkVersion) {
        return true;
    }

    /*
     * Methods the owning meta download task provides to this runnable.
     */
    interface TaskRunnableMetaDownloadMethods {
        /**
         * getInputStream and getOutputStream give the two directions of the same connection used
         * by serverTask.
         */
        InputStream getInputStream();

        OutputStream getOutputStream();

        void setStreams(InputStream inputStream, OutputStream outputStream);

        void handleDownloadState(int state, Bundle bundle);

        void setClientThread(Thread thread);

    }
}
