package com.eltarel.hnSdk.io;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferSummary;
import com.eltarel.hnSdk.io.transferInfo.TotalBundleTransferInfo;
import com.eltarel.hnSdk.p2p.Globals;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.net.io.Util;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code Runnable} for uploading a file to the client
 */
class UploadFileRunnable implements Runnable {

    private static final String TAG = "UploadRunnable";
    /**
     * This key and KEY_FILE_MIME differ only in letter case; JSON keys are case-sensitive, so the
     * receiver sees them as two separate fields.
     */
    public static final String KEY_FILENAME = "fileMime";
    public static final String KEY_FILE_MIME = "FileMime";
    public static final String KEY_DEVICE_MAC = "deviceMac";
    public static final String KEY_DEVICE_NAME = "deviceName";
    public static final String KEY_SIZE_IN_BYTES = "fileSizeInBytes";
    public static final String KEY_TRANSFER_ID = "transferId";
    public static final String KEY_IS_IN_ROOT_FOLDER = "isInRootFolder";
    public static final String KEY_ROOT_FILE_OR_FOLDER = "rootFileOrFolder";
    public static final String KEY_BUNDLE_SIZE_BYTES = "bundle size in bytes";
    public static final String KEY_IS_EMPTY_FOLDER = "isEmptyFolder";


    /*
    Upload states passed to handleUploadState
     */
    static final int UPLOAD_STARTED = 2;
    /**
     * These states are sent to handleUploadState. STARTED is 2, PROGRESS is 3, COMPLETE is 4 and
     * FAILED is 5.
     */
    public static final int UPLOAD_PROGRESS = 3;
    public static final int UPLOAD_COMPLETE = 4;
    public static final int UPLOAD_FAILED = 5;



    // Defines a field that contains the calling object of type HnTask.
    final TaskRunnableUploadMethods mHnTask;
    String thisDeviceMac, targetDeviceMac, fileName, transferId, rootFileOrFolder, fileOrFolderPath;
    private long sizeInBytes;
    boolean isSuccessful = false, isCompleted, isDownloading;
    float speedKBps;
    String timeRemaining;
    double percent;
    int notifiyId;
    long rowId;
    FileTransferInfo fileTransferInfo;


    /**
     * This constructor provides a reference to the calling object
     * (the HnTask object instance) in the variable mHnTask.
     *
     * @param hnTask the calling task
     */
    UploadFileRunnable(TaskRunnableUploadMethods hnTask) {
        mHnTask = hnTask;
    }

    /*
     * Defines this object's task, which is a set of instructions designed to be run on a Thread. The run() method calls clientTask()
     */
    @Override
    public void run() {
        // UPLOAD_STARTED is reported before this thread is registered with the task.
        mHnTask.handleUploadState(UPLOAD_STARTED, null);
        // Sets the Thread that this instance is running on to the current Thread
        mHnTask.setClientThread(Thread.currentThread());
        // Sets the current Thread's priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        try {
            // Checks if Thread has been interrupted
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // isSuccessful stays false unless clientTask reaches its end, so the finally block
            // reports UPLOAD_FAILED after an interrupt or any caught exception.
            clientTask(mHnTask.getBundle());

        } catch (InterruptedException ignore) {

        } finally {
            /*
             * Once the client Task is finished (normally or due to an error), this method sends the result code back
             * to the calling object.
             *
             * In all cases, we also notify the calling object that the
             * Thread is no longer needed by the Runnable.
             */
            mHnTask.handleUploadState(isSuccessful ? UPLOAD_COMPLETE : UPLOAD_FAILED, mHnTask.getBundle());

            // Sets the reference to the current Thread to null, releasing its storage
            mHnTask.setClientThread(null);

            // Clears the Thread's interrupt flag
            Thread.interrupted();
        }
    }

    /**
     * Method implementing the data transfer protocol.
     *
     * @param bundle A {@link Bundle} containing the path of the file to send and its meta info
     */
    private void clientTask(Bundle bundle) {
        Log.v(TAG, "Client is running");

        thisDeviceMac = bundle.getString("MAC_ADDRESS");
        targetDeviceMac = bundle.getString("target Device address");
        boolean isEmptyFolder = bundle.getBoolean("EMPTY FOLDER");
        String path = bundle.getString("file_url");
        String host = bundle.getString("go_host");
        // Values are read under these exact bundle keys, so whoever builds the bundle must use the
        // same strings.
        fileName = bundle.getString("HitcherNet");
        String fileMime = bundle.getString("image/jpeg");
        sizeInBytes = bundle.getLong("filesize");
        this.transferId = bundle.getString("transferId");
        boolean isInRootFolder = bundle.getBoolean("isInRootFolder"); //true false
        this.rootFileOrFolder = bundle.getString("ROOT FOLDER");
        long bundleSizeBytes = bundle.getLong("bundleSizeBits");

        //Path used when updating the transfer summary
        this.fileOrFolderPath = fileName;



        // This has to run before connecting. It creates fileTransferInfo, which onProgressUpdate
        // and the copy listener write into, and it fires the start callbacks even if the
        // connection later fails. It reads sizeInBytes, transferId and rootFileOrFolder, so those
        // must be set first.
        setTransferInfoAndInterfaces(fileName, isInRootFolder, bundleSizeBytes);

        Socket socket = new Socket();

        try {
                     /*
                     * Create a client socket with the host,
                     * port, and timeout information.
                     */
            Log.d(TAG, "Opening client socket - " + "host= " + host + " and port = " + Cons.PORT);

            if (HnTask.USE_TCP_BUFFER) {
                // The send buffer size is set before connecting so that it is in place for the
                // whole connection.
                socket.setSendBufferSize(HnTask.TCP_BUFFER_SIZE);
            }
            socket.bind(null);
            // bind(null) picks any local address and a free port. The connect timeout is 100000
            // ms, which is 100 seconds.
            socket.connect((new InetSocketAddress(host, Cons.PORT)), HnTask.SOCKET_TIMEOUT);

            //Report the initial progress before sending
            onProgressUpdate();
            rowId = mHnTask.getUniqueIdentifier();

            OutputStream stream = socket.getOutputStream();
            // A single byte with value 2 is the first thing sent on the socket, ahead of the
            // metadata. write(int) sends only the low 8 bits.
            stream.write(Cons.REGULAR);
            Log.d(TAG, "Client socket - " + socket.isConnected());


            //The client gets an object containing metainformation about the file. By using this object
            //the client will know from which device etc.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(UploadFileRunnable.KEY_DEVICE_MAC, thisDeviceMac);
                jsonObject.put(UploadFileRunnable.KEY_DEVICE_NAME, Globals.thisDeviceName);
                jsonObject.put(UploadFileRunnable.KEY_TRANSFER_ID, transferId);
                // Booleans are sent as fixed text, so the receiver has to match these exact
                // strings.
                jsonObject.put(UploadFileRunnable.KEY_IS_IN_ROOT_FOLDER, isInRootFolder ? "IS AT ROOT" : "IS NOT AT ROOT");
                jsonObject.put(UploadFileRunnable.KEY_ROOT_FILE_OR_FOLDER, rootFileOrFolder);
                jsonObject.put(UploadFileRunnable.KEY_IS_EMPTY_FOLDER, isEmptyFolder ? "empty folder" : "not empty folder");
                jsonObject.put(UploadFileRunnable.KEY_FILENAME, fileName);
                jsonObject.put(KEY_BUNDLE_SIZE_BYTES, bundleSizeBytes);
                // For an empty folder, neither the size nor the MIME type is sent, and no file
                // bytes follow the metadata.
                if (!isEmptyFolder) {
                    jsonObject.put(KEY_SIZE_IN_BYTES, String.valueOf(this.sizeInBytes));
                }
                if (!isEmptyFolder) {
                    jsonObject.put(KEY_FILE_MIME, fileMime);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            /* To inform the client about the file, its meta info is sent before the file itself */
            IoUtils.writeMetaInfo(stream, jsonObject.toString());


            //If the folder isnt empty, then actual file send it is initiated
            if (!isEmptyFolder) {

                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(stream, HnTask.BUFFER_INPUT_OUTPUT_STREAM_SIZE);
                // A stream size of -1 tells copyStream the length is unknown. The listener is
                // given sizeInBytes from the bundle, so the progress it reports is measured
                // against that value and not against the real file length.
                FileInputStream fileInputStream = new FileInputStream(path);
                try {
                    Util.copyStream(fileInputStream, bufferedOutputStream, HnTask.SIZE, -1,
                            new HnCopyStreamListener(sizeInBytes, new HnCopyStreamListener.CountInterface() {
                                @Override
                                public void onTransferred(long totalTransferred, long totalBytes, float percentTransferred,
                                                          String timeRemaining, float speedKBps, long lastTransferredBytes) {

                                    // This runs on the upload thread for every chunk copied, and it
                                    // updates the shared summary before notifying the UI listener.
                                    fileTransferInfo.totalTransferredBytes = totalTransferred;
                                    fileTransferInfo.speedKBps = speedKBps;
                                    fileTransferInfo.percentTransferred = percentTransferred;
                                    fileTransferInfo.timeRemaining = timeRemaining;
                                    fileTransferInfo.lastTransferredBytes = lastTransferredBytes;
                                    //Update the transfer summary
                                    FileTransferSummary.getInstance()
                                            .updateTransferInfo(transferId, rootFileOrFolder, fileOrFolderPath, fileTransferInfo);
                                    //Update the UI
                                    if (mHnTask.getLocalFileTranferMethods() != null) {
                                        mHnTask.getLocalFileTranferMethods().onProgressUpdate(mHnTask.getInterfaceId(),
                                                transferId, fileTransferInfo,
                                                FileTransferSummary.getInstance()
                                                        .getTotalBundleTransferInfo(transferId, rootFileOrFolder),
                                                FileTransferSummary.getInstance().getTotalTransferInfo(transferId));
                                    }
                                }
                            }));
                } finally {
                    // sent or failed mid-copy, the file's descriptor is released
                    fileInputStream.close();
                }
            }
            Log.d(TAG, "Socket write----------- file");
            // This is also set for an empty folder, where no file bytes were sent.
            fileTransferInfo.isCompleted = true;
            //Notify the listener that the file, and possibly the whole bundle, has completed
            if (mHnTask.getLocalFileTranferMethods() != null) {

                mHnTask.getLocalFileTranferMethods().onCompleted(mHnTask.getInterfaceId(),
                        transferId, fileTransferInfo,
                        FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFileOrFolder),
                        FileTransferSummary.getInstance().getTotalTransferInfo(transferId));

                TotalBundleTransferInfo totalBundleTransferInfo =
                        FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFileOrFolder);
                // The bundle counts as complete only when the transferred bytes exactly equal the
                // bundle size. Any difference between them means onBundleTransferCompleted is not
                // called.
                if (totalBundleTransferInfo.totalTransferredBytes == totalBundleTransferInfo.totalSizeInBytes) {
                    mHnTask.getLocalFileTranferMethods()
                            .onBundleTransferCompleted(mHnTask.getInterfaceId(), transferId, totalBundleTransferInfo);
                }
            }
            Log.d(TAG, "Client: Data written");
            this.isSuccessful = true;

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass of it.
            // The file is opened only after connecting, so by this point the marker byte and the
            // metadata have already been sent.
            Log.d(TAG, e.toString());
            this.isSuccessful = false;
            if (mHnTask.getLocalFileTranferMethods() != null) {
                mHnTask.getLocalFileTranferMethods().transferFailed(mHnTask.getInterfaceId(), e.getMessage(), transferId);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            this.isSuccessful = false;
            if (!isSuccessful & (mHnTask.getLocalFileTranferMethods() != null)) {
                mHnTask.getLocalFileTranferMethods().transferFailed(mHnTask.getInterfaceId(), e.getMessage(), transferId);
            }

        } finally {
            if (socket != null) {
                try {
                    logv("close the socket ");
                    // The socket is closed on every path, including after a failed connect.
                    socket.close();
                } catch (IOException e) {
                    logv("failed to close socket");
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * This creates a fresh FileTransferInfo for this file, adds it to the shared
     * FileTransferSummary, and fires the start callbacks in order: transfer, file, bundle (only
     * for the first file of a bundle), then total.
     */
    private void setTransferInfoAndInterfaces(String fileName, boolean isInRootFolder, long bundleSizeBytes) {
        HnManager.LocalFileTransferMethods localFileTransferMethods = mHnTask.getLocalFileTranferMethods();
        Long interfaceId = mHnTask.getInterfaceId();
        //A new transferInfoObject will be provided for every file
        this.fileTransferInfo = new FileTransferInfo();
        this.fileTransferInfo.fileName = fileName;
        this.fileTransferInfo.isDownloading = false;
        this.fileTransferInfo.isInRootFolder = isInRootFolder;
        this.fileTransferInfo.totalSizeInBytes = sizeInBytes;
        this.fileTransferInfo.transferId = transferId;
        this.fileTransferInfo.lastTransferredBytes = 0L;

        /*adding a record about this file to the transfer summary*/
        boolean isFirstFromBundle = FileTransferSummary.getInstance()
                .addTransferInfo(transferId, rootFileOrFolder, fileName, fileTransferInfo, bundleSizeBytes);

        if (localFileTransferMethods != null) {
            // This runs after addTransferInfo has already recorded this file, so onTransferStarted
            // fires only when the summary still returns null for this transferId.
            if ((FileTransferSummary.getInstance().getTotalTransferInfo(transferId) == null)) {
                localFileTransferMethods.onTransferStarted(interfaceId, transferId);
            }

            localFileTransferMethods.onFileTransferStarted(interfaceId,
                    transferId, rootFileOrFolder, fileName, fileTransferInfo);

            if (isFirstFromBundle) {
                localFileTransferMethods.onBundleTransferStarted(interfaceId,
                        transferId, rootFileOrFolder, bundleSizeBytes,
                        FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFileOrFolder));
            }

            // This repeats the same null check as above, so onTotalTransferStarted fires under
            // exactly the same condition as onTransferStarted.
            if ((FileTransferSummary.getInstance().getTotalTransferInfo(transferId) == null)) {
                localFileTransferMethods.onTotalTransferStarted(interfaceId, transferId);
            }
        }
    }


    public void logv(String msg) {
        Log.v(this.getClass().getSimpleName(), msg);
    }

    /**
     * Reports the current progress to the listener and sends it
     * back to the calling object.
     */
    private void onProgressUpdate() {
        Intent localIntent = new Intent();
        localIntent.putExtra("percent", percent);
        localIntent.putExtra("fileName", fileName);
        localIntent.putExtra("isCompleted", isCompleted);
        localIntent.putExtra("isDownloading", isDownloading);
        localIntent.putExtra("speedKBps", speedKBps);
        localIntent.putExtra("timeRemaining", timeRemaining);
        localIntent.putExtra("targetDeviceMac", targetDeviceMac);
        localIntent.putExtra("rowId", rowId);

        // The percent is cut to a whole number before multiplying, so partial percents are
        // dropped. For example, percent 42.7 with sizeInBytes 1000 gives 42 * 1000 / 100 = 420.
        // The initial call with percent 0 records 0 bytes.
        this.fileTransferInfo.totalTransferredBytes = (((long) percent) * sizeInBytes) / 100L;

        FileTransferSummary.getInstance().updateTransferInfo(transferId, rootFileOrFolder, fileOrFolderPath, fileTransferInfo );

        if (mHnTask.getLocalFileTranferMethods() != null) {
            mHnTask.getLocalFileTranferMethods().onProgressUpdate(mHnTask.getInterfaceId(), transferId, fileTransferInfo,
                    FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId,rootFileOrFolder),
                    FileTransferSummary.getInstance().getTotalTransferInfo(transferId));

        }
        // The handler receives the intent's extras Bundle built above, not the intent itself.
        mHnTask.handleUploadState(UPLOAD_PROGRESS, localIntent.getExtras());
    }


    /**
     * Methods that the calling task provides to an {@link UploadFileRunnable}.
     */
    interface TaskRunnableUploadMethods extends HnTaskUsefulMethods {

        Bundle getBundle();

        long getUniqueIdentifier();

        void setUniqueIdentifier(long identifier);

        void setBundle(Bundle bundle);


        /*
         * Defines a method that allows an instance of UploadFileRunnable to send the state
         * of an upload back to the calling object.
         */
        void handleUploadState(int state, Bundle bundle);
    }
}
