package com.eltarel.hnSdk.io;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

/**
 * This class opens a streaming connection to the group owner device and hands the socket
 * streams to the registered streaming methods.
 * When the class is run on a thread, {@link StreamUploadRunnable#run()} does the connection
 * with the information in the task's bundle.
 *
 */
class StreamUploadRunnable implements Runnable {
    private static final String TAG = "UploadRunnable";

    /**
     * local object of the interface
     */
    final TaskRunnableStreamUploadMethods mHnTask;

    /**
     * Success or failure of uploading the data
     */
    boolean isSuccessful = false;

    /**
     * Constructor for class
     * @param hnTask
     */
    StreamUploadRunnable(TaskRunnableStreamUploadMethods hnTask) {
        mHnTask = hnTask;
    }

    /**
     * this thread method initiate the uploading of the device stream
     */
    @Override
    public void run() {
        Log.v("tag", "stream upload runnable run");
        mHnTask.handleUploadState(UploadFileRunnable.UPLOAD_STARTED, null);

        mHnTask.setClientThread(Thread.currentThread());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        try {
            // This is the only interrupt check; clientTask itself does not look at the flag.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            /*************************
             * opening the streaming connection
             ***********************/
            clientTask(mHnTask.getBundle());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            /**
             * notify the manager upload complete either with success of fail
             */
            mHnTask.handleUploadState(isSuccessful ? UploadFileRunnable.UPLOAD_COMPLETE
                    : UploadFileRunnable.UPLOAD_FAILED, mHnTask.getBundle());
            mHnTask.setClientThread(null);
            // Clears a pending interrupt so a later task on this same thread does not start out
            // interrupted.
            Thread.interrupted();
        }
    }

    /**
     * Connects to the group owner and passes the socket streams to the streaming methods
     * @param bundle bundle holding the address of the group owner
     */
    private void clientTask(Bundle bundle) {
        Log.v(TAG, "Client is running");
        // Uses the same go_host key and port 8898 as the meta exchange.
        String serverAddress = bundle.getString("go_host");
        Socket socket = new Socket();
        try {
            Log.d(TAG, "Opening client socket - " + "host= " + serverAddress + " and port = 8898");

            if (HnTask.USE_TCP_BUFFER) {
                socket.setSendBufferSize(HnTask.TCP_BUFFER_SIZE);
            }
            socket.bind(null);
            // Waits up to 100000 ms (100 s) to connect, compared with 5000 ms for the meta
            // exchange.
            socket.connect((new InetSocketAddress(serverAddress, Cons.PORT)), HnTask.SOCKET_TIMEOUT);

            OutputStream outputStream = socket.getOutputStream();
            // request type: streaming
            outputStream.write(Cons.STREAMING);

            Log.d(TAG, "Client socket - " + socket.isConnected());
            Log.d(TAG, "Socket write------stream of data");
            // The streaming methods own the socket once it is handed on. Without them it is
            // closed, and the upload counts as failed.
            if (mHnTask.getHnManagerMethods() != null) {
                mHnTask.getHnManagerMethods().onStreamsAvailable(socket.getInputStream(),
                        socket.getOutputStream());
                isSuccessful = true;
            } else
                socket.close();
        } catch (IOException e) {

            Log.e(TAG, e.getMessage());
            isSuccessful = false;
            e.printStackTrace();
            // a bound socket whose connect failed is closed too
            IOUtils.closeQuietly(socket);
        }
    }

    /**
     * Log function, gives tag of the class added to the string being printed
     * @param text String to be logged to the emulator
     */
    public void logv(String text) {
        Log.v(this.getClass().getSimpleName(), text);
    }

    /**
     * Callbacks the runnable needs from the task that owns it.
     */
    interface TaskRunnableStreamUploadMethods {

        void handleUploadState(int uploadState, Bundle bundle);

        void setClientThread(Thread thread);

        void setBundle(Bundle bundle);

        Bundle getBundle();

        HnManager.HnManagerStreamingMethods getHnManagerMethods();

        void setHnManagerMethods(HnManager.HnManagerStreamingMethods methods);
    }
}
