package com.eltarel.hnSdk.io;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.io.IOUtils;

/**
 * Accepts connections on port 8898 one after another. accept is only called again after
 * handleClient returns for the previous client.
 */
class MainServerRunnable implements
        Runnable {

    private static final String TAG = "MainServerRunnable";

    interface TaskRunnableMainServerMethods {

        void setClientThread(Thread currentThread);

        void handleMainServerState(int state, Bundle data, MetaInfo metaInfo);

        void receiveDataVia(InputStream inputstream, OutputStream outputStream, MetaInfo metaInfo);

        ServerSocket getServerSocket();

        boolean isFileDownloadRegistered();

        void setFileDownloadRegistered(boolean fileDownloadRegistered);

        void setHnManagerMethod(HnManager.HnManagerStreamingMethods hnManagerStreamingMethods);

        HnManager.HnManagerStreamingMethods getHnManagerStreamingMethods();

        InputStream getInputStream();

        OutputStream getOutputStream();
    }



    /**
     * Chosen per connection from its first byte.
     */
    public enum MetaInfo {META, STREAMING, REGULAR}

    static final int META_UPLOAD_STARTED = 2;
    public static final int UPLOAD_PROGRESS = 3;
    public static final int MAIN_SERVER_CLOSED = 4;
    public static final int MAIN_SERVER_FAILED = 5;
    public static final int SOCKET_LISTENER_STARTED = 6;
    public static final int SOCKET_CLOSED_UNDESIRABLY = 7;


    private MetaInfo metaInfo;

    final TaskRunnableMainServerMethods socketListenerTask;

    ServerSocket serverSocket;

    public MainServerRunnable(TaskRunnableMainServerMethods runnableMainServer) {
        socketListenerTask = runnableMainServer;
    }

    /*
     * Listens for incoming connections and hands each one over to the task.
     */

    public void run() {
        /*
         * Stores the current Thread in the task, so that the task can interrupt the Thread.
         */
        socketListenerTask.setClientThread(Thread.currentThread());

    	/*
         * Sets the priority of the current Thread to background, so that it does not interfere
    	 * with the user interface.
    	 */
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        try {

            // An interrupt before start exits without opening a socket; finally still clears the
            // stored thread.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }


            try {
                // Set before bind, so it reads true during a failed bind until a catch resets it.
                GlobalVars.serverSocketRunning = true;
                serverSocket = new ServerSocket();
                // Both socket options must be set before bind to take effect. Reuse lets the port
                // bind again soon after a close.
                serverSocket.setReuseAddress(true);
                if (HnTask.USE_TCP_BUFFER)
                    serverSocket.setReceiveBufferSize(HnTask.TCP_BUFFER_SIZE);
                InetSocketAddress localAddr = new InetSocketAddress(Cons.PORT);
				Log.v(TAG, "if \"bind successful\" msg is not printed, exception occurs with below line");
				serverSocket.bind(localAddr);
				Log.v(TAG, "bind successful");
                Log.d(TAG, "Server: Socket opened");

                Log.d(TAG, "Waiting to receive file");
                Socket client = null;
                // The loop ends only when accept throws, such as when the server socket is closed. A
                // client whose connection fails is closed, and the next one is accepted.
                while (true) {
                    Log.v(TAG, "waiting for connection from client");
                    client = serverSocket.accept();
                    Log.v(TAG, "client is now connected");

                    if (client == null) {
                        Log.v(TAG, "socket is null");
                        break;

                    }
                    try {
                        handleClient(client);
                    } catch (IOException ex) {
                        Log.v(TAG, "client connection failed");
                        ex.printStackTrace();
                        IOUtils.closeQuietly(client);
                    }

                }


            } catch (SocketException ex) {
                // Cleared before handleClient(null), so that call reports
                // SOCKET_CLOSED_UNDESIRABLY unless the close was marked intentional.
                GlobalVars.serverSocketRunning = false;
                ex.printStackTrace();
                try {
                    serverSocket.close();
                } catch (IOException e) {
                }
                handleClient(null);
            } catch (IOException ex) {
                Log.v(TAG, "IO exception occurred");
                ex.printStackTrace();
                GlobalVars.serverSocketRunning = false;
                try {
                    serverSocket.close();
                } catch (IOException e) {
                }
                handleClient(null);
            }


        } catch (
                InterruptedException e
                )

        {

        /*
         * Does nothing
		 */
        } catch (
                IOException e
                )

        {

        /*
         * Does nothing
		 */


        } finally

        {
            /*
             * Clears the Thread that was interrupted
			 */
            socketListenerTask.setClientThread(null);

            /*
             * Clears the interrupted flag of the current Thread.
             */
            Thread.interrupted();
        }

    }


    protected void handleClient(Socket socket) throws IOException, InterruptedException {

        // After an intentional close, a null socket does nothing, and
        // serverSocketClosedIntentionally stays true.
        if (!GlobalVars.serverSocketRunning && !GlobalVars.serverSocketClosedIntentionally) {

            Log.v(TAG, "socket was closed intentionally");

            socketListenerTask.handleMainServerState(SOCKET_CLOSED_UNDESIRABLY, null, metaInfo);
            GlobalVars.serverSocketClosedIntentionally = false;
        } else if (socket != null) {
            InputStream is = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            // The first byte tells the kind of transfer
            int fileInfo = is.read();

            // An unknown first byte, including -1 at end of stream, ends the connection here, and
            // nothing is handed on.
            switch (fileInfo) {
                case Cons.META:
                    Log.v(TAG, "download type: meta");
                    metaInfo = MetaInfo.META;

                    break;
                case Cons.REGULAR:
                    Log.v(TAG, "download type: regular");
                    metaInfo = MetaInfo.REGULAR;
                    // Polls every second with no timeout until a download handler is registered.
                    // No new connection is accepted meanwhile.
                    while (!socketListenerTask.isFileDownloadRegistered()) {
                        Thread.sleep(1000);
                        Log.v("tag", "k kam bhayo ra. na aunjel sutam");
                    }
                    Log.v("tag", "download method is registered");

                    break;
                case Cons.STREAMING:
                    Log.v(TAG, "download type: streaming");
                    metaInfo = MetaInfo.STREAMING;


                    // Same wait, for the streaming methods.
                    while (socketListenerTask.getHnManagerStreamingMethods() == null) {
                        Thread.sleep(1000);
                        Log.v("tag", "k kam bhayo ra. na aunjel sutam");
                    }
                    Log.v("tag", "download method is registered");
                    break;
                default:
                    socket.close();
                    return;

            }

            Log.v(TAG, "download should start");

            socketListenerTask.receiveDataVia(is, out, metaInfo);

            Log.v(TAG, "Download  will now be started");

        }

    }


}
