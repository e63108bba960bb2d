/*
 * Holds one transfer's state and the runnables that carry it out. The runnables are built with
 * this task as their callback, and they read the Bundle, streams, ids and listener stored here.
 * Each runnable's state code is turned into an HnManager code and sent on with the stored context.
 * initializeTask must run before any state is handled or any thread is set, because those steps
 * use the manager and context that it stores.
 */
package com.eltarel.hnSdk.io;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public class HnTask implements DownloadFileRunnable.TaskRunnableDownloadMethods,
        UploadFileRunnable.TaskRunnableUploadMethods, MetaUploadRunnable.TaskRunnableMetaUploadMethods,
        DownloadMetaRunnable.TaskRunnableMetaDownloadMethods, StreamUploadRunnable.TaskRunnableStreamUploadMethods {
    /**
     * Bundle keys shared by the code that fills transfer bundles and the runnables that read them;
     * both sides must use the same constant for each value.
     */
    public static final String EXTRAS_TARGET_DEVICE_MAC = "target Device address";
    public static final String EXTRAS__IP_ADDRESS = "go_host";
    public static final String EXTRAS_FILE_PATH = "file_url";
    public static final String EXTRAS_THIS_DEVICE_MAC = "MAC_ADDRESS";
    public static final String RELATIVE_FILE_PATH = "HitcherNet";
    public static final String IS_EMPTY_FOLDER = "EMPTY FOLDER";
    public static final String IS_IN_ROOT_FOLDER = "isInRootFolder";
    public static final String ROOT_FILE_OR_FOLDER = "ROOT FOLDER";
    public static final String FILE_MIME_TYPE = "image/jpeg";
    public static final String FILE_SIZE = "filesize";
    public static final String BUNDLE_SIZE_BYTES = "bundleSizeBits";
    public static final String TRANSFER_ID = "transferId";
    /**
     * TCP_BUFFER_SIZE is applied as the server socket's receive buffer only while USE_TCP_BUFFER
     * is true. The fields that are not final can be changed at run time.
     */
    public static int TCP_BUFFER_SIZE = 10 * 1024 * 1024;
    public static boolean USE_TCP_BUFFER = false;
    public static int SIZE = 512 * 1024;
    public static int BUFFER_INPUT_OUTPUT_STREAM_SIZE = 1024 * 1024;
    public static final int SOCKET_TIMEOUT = 100 * 1000;
    public static final int SOCKET_TIMEOUT_FOR_META = 5 * 1000;
    public static final String INTENT_EXTRAS_IP_ADDRESS = "ip_address";
    public static final String INTENT_EXTRAS_MAC_ADDRESS = "mac_address";

    private Thread mCurrentThread;
    /**
     * Static, so every task shares the manager from the latest initializeTask call. It is also the
     * lock that guards mCurrentThread.
     */
    private static HnManager sHnManager;
    private HnManager.LocalFileTransferMethods localFileTransferMethods;
    private boolean mIsDownload;
    private Runnable mDownloadRunnable;
    private Runnable mUploadRunnable;
    private Runnable mMetaUploadRunnable;
    private Runnable mMetaDownloadRunnable;
    private Runnable mStreamUploadRunnable;
    private Runnable mDownloadStreamRunnable;
    private Bundle mBundle;
    private HnManager.HnManagerStreamingMethods hnManagerMethods;
    private Long interfaceId;
    private String fileSavingLocation;
    private long uniqueId;
    private InputStream inputstream;
    private OutputStream outputstream;

    /**
     * Creates a task and the runnables it can run.
     */
    HnTask() {
        initialize();
    }

    void initialize() {
        // Each runnable gets this task as its callback, so its state reports and its reads of the
        // bundle and ids come back here.
        mDownloadRunnable = new DownloadFileRunnable(this);
        mUploadRunnable = new UploadFileRunnable(this);
        mMetaUploadRunnable = new MetaUploadRunnable(this);
        mMetaDownloadRunnable = new DownloadMetaRunnable(this);
        mStreamUploadRunnable = new StreamUploadRunnable(this);


    }


    /**
     * Initializes the Task
     *
     * @param hnManager
     *            The HnManager that owns this task
     * @param bundle
     *            The transfer data
     * @param isDownload
     *            Signifies task is for download or upload
     * @param cntxt
     */
    void initializeTask(HnManager hnManager, Bundle bundle, boolean isDownload,
            Context cntxt) {

        // Replaces the shared manager for every task, not only this one.
        sHnManager = hnManager;

        mBundle = bundle;

        mIsDownload = isDownload;
        // Kept so it can be passed to the manager with each state change.
        context = cntxt;
    }

    /**
     * Returns whether the task is marked for download.
     */
    boolean isDownloading() {
        // Set only by initializeTask; it is false until then.
        return mIsDownload;
    }

    Runnable getDownloadRunnable() {
        return mDownloadRunnable;
    }

    Runnable getUploadRunnable() {
        return mUploadRunnable;
    }

    Runnable getMetaUploadRunnable() {
        return mMetaUploadRunnable;
    }

    Runnable getMetaDownloadRunnable() {
        return mMetaDownloadRunnable;
    }

    Runnable getStreamDownloadRunnable() {
        return mDownloadStreamRunnable;
    }

    Runnable getStreamUploadRunnable() {
        return mStreamUploadRunnable;
    }

    /**
     * Returns the Thread currently running this task.
     */
    public Thread getCurrentThread() {
        // Synchronizing on a null manager throws NullPointerException, so this fails if no task
        // has been initialized yet.
        synchronized (sHnManager) {
            return mCurrentThread;
        }

    }

    Context context;

    /**
     * Sets the Thread currently running this task; synchronized on the manager
     * like getCurrentThread().
     *
     * @param thread
     *            The current Thread
     */
    public void setCurrentThread(Thread thread) {
        // Uses the same lock as getCurrentThread, so a reader never sees a thread that is only
        // half set.
        synchronized (sHnManager) {
            mCurrentThread = thread;
        }
    }

    Thread mThreadThis;

    @Override
    public void setClientThread(Thread currentThread) {
        // Goes through setCurrentThread, so it takes the manager lock and needs the manager set
        // first.
        setCurrentThread(currentThread);
    }

    // Translates the download runnable's state into the manager's state
    @Override
    public void handleDownloadState(int state, Bundle data) {

        int outstate;
        switch (state) {
        // Any code without its own case, DOWNLOAD_COMPLETE too, reports DOWNLOAD_STARTED.
        case DownloadFileRunnable.META_PEER_DEVICE_INFO:
            Log.v("Tag", "meta info should be handled");
            outstate = HnManager.META_PEER_DEVICE_INFO;
            break;
        case DownloadFileRunnable.DOWNLOAD_PROGRESS:
            outstate = HnManager.DOWNLOAD_PROGRESS;
            break;
        case DownloadFileRunnable.DOWNLOAD_FAILED:
            outstate = HnManager.DOWNLOAD_FAILED;
            break;
        case DownloadFileRunnable.DOWNLOAD_STARTED:
            outstate = HnManager.DOWNLOAD_STARTED;
            break;
        default:
            outstate = HnManager.DOWNLOAD_STARTED;
            break;
        }
        // The task itself is passed, so the manager can read its bundle, ids and listener.
        sHnManager.handleDownloadState(this, outstate, data, context);
    }

    // Translates the upload runnable's state into the manager's state
    @Override
    public void handleUploadState(int state, Bundle data) {
        // Unlisted codes report UPLOAD_STARTED.
        int outstate = HnManager.UPLOAD_STARTED;
        switch (state) {
        case UploadFileRunnable.UPLOAD_STARTED:
            outstate = HnManager.UPLOAD_STARTED;
            break;
        case UploadFileRunnable.UPLOAD_PROGRESS:
            outstate = HnManager.UPLOAD_PROGRESS;
            break;
        case UploadFileRunnable.UPLOAD_COMPLETE:
            outstate = HnManager.UPLOAD_COMPLETE;
            break;
        case UploadFileRunnable.UPLOAD_FAILED:
            outstate = HnManager.UPLOAD_FAILED;
            break;
        default:
            break;
        }
        // The state is changed only by the switch; the bundle from the runnable is passed on
        // unchanged.
        sHnManager.handleUploadState(this, outstate, data, context);

    }

    // Translates the meta upload runnable's state into the manager's state
    @Override
    public void handleMetaUploadState(int state, Bundle data) {
        // Same as uploads, except that progress has no entry and peer info has one.
        int outstate = HnManager.UPLOAD_STARTED;
        switch (state) {
        case MetaUploadRunnable.META_UPLOAD_STARTED:
            outstate = HnManager.UPLOAD_STARTED;
            break;
        case MetaUploadRunnable.META_UPLOAD_COMPLETE:
            outstate = HnManager.UPLOAD_COMPLETE;
            break;
        case MetaUploadRunnable.META_UPLOAD_FAILED:
            outstate = HnManager.UPLOAD_FAILED;
            break;
        case MetaUploadRunnable.META_PEER_DEVICE_INFO:
            outstate = HnManager.META_PEER_DEVICE_INFO;
            break;
        default:
            break;
        }
        // Meta uploads use the manager's meta handler but the normal upload codes, so a finished
        // meta upload arrives as UPLOAD_COMPLETE.
        sHnManager.handleMetaUploadState(this, outstate, data, context);

    }

    @Override
    public Bundle getBundle() {
        return mBundle;
    }

    @Override
    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    @Override
    public HnManager.LocalFileTransferMethods getLocalFileTranferMethods() {
        return localFileTransferMethods;
    }

    @Override
    public void setLocalFileTransferMethods(
            HnManager.LocalFileTransferMethods localFileTransferMethods) {
        this.localFileTransferMethods = localFileTransferMethods;

    }

    @Override
    public long getUniqueIdentifier() {
        // Zero until setUniqueIdentifier is called.
        return uniqueId;
    }

    @Override
    public void setUniqueIdentifier(long uniqueId) {

        this.uniqueId = uniqueId;
    }

    @Override
    public long getInterfaceId() {
        // Unboxes the Long field, so this throws NullPointerException if setInterfaceId was never
        // called.
        return interfaceId;
    }

    @Override
    public void setInterfaceId(long interfaceId) {
        this.interfaceId = interfaceId;

    }

    @Override
    public String getFileSavingLocation() {
        // Null until setFileSavingLocation is called.
        return fileSavingLocation;
    }

    @Override
    public void setFileSavingLocation(String fileSavingLocation) {
        this.fileSavingLocation = fileSavingLocation;
    }

    @Override
    public InputStream getInputStream() {
        return inputstream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputstream;
    }

    @Override
    public void setStreams(InputStream inputStream, OutputStream outputStream) {
        Log.v("tag", "streams set");
        // The pair replaces any earlier one. The getters return exactly these objects until the
        // next call.
        this.inputstream = inputStream;
        this.outputstream = outputStream;

    }

    @Override
    public HnManager.HnManagerStreamingMethods getHnManagerMethods() {
        return hnManagerMethods;
    }

    @Override
    public void setHnManagerMethods(HnManager.HnManagerStreamingMethods methods) {
        // Null until set, so readers must handle a missing streaming listener.
        hnManagerMethods = methods;

    }

}
