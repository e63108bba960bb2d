/*
 * Receives one file or empty folder over an already opened connection. run reports
 * DOWNLOAD_STARTED to the owning task and registers the current thread with it; serverTask then
 * reads a JSON header and either creates an empty folder or copies the rest of the stream into a
 * new file under the task's saving location. Progress flows from HnCopyStreamListener into a
 * FileTransferInfo, which is stored in the FileTransferSummary singleton and, when the task has
 * LocalFileTransferMethods, reported with the bundle and whole-transfer totals. The outcome goes
 * back to the task as DOWNLOAD_COMPLETE or DOWNLOAD_FAILED, and the input stream is closed either
 * way.
 */
package com.eltarel.hnSdk.io;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferSummary;
import com.eltarel.hnSdk.io.transferInfo.TotalBundleTransferInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.io.Util;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * A class that represents a unique file download task.
 */
class DownloadFileRunnable implements Runnable {
    /**
     * States passed to handleDownloadState; the values equal DownloadMetaRunnable's constants of
     * the same names.
     */
    public static final int META_PEER_DEVICE_INFO = 3;
    public static final int DOWNLOAD_PROGRESS = 4;
    public static final int DOWNLOAD_COMPLETE = 5;
    public static final int DOWNLOAD_FAILED = 6;
    public static final int DOWNLOAD_STARTED = 7;
    private static final String TAG = "DownloadRunnable";
    /**
     * isCompleted, isDownloading, percent, timeRemaining and speedKBps are read only by
     * onProgressUpdate to fill its Intent extras; the copy listener writes its own values into
     * fileTransferInfo instead.
     */
    boolean isCompleted = false;
    boolean isDownloading = true;
    String connectedDeviceMac;
    final TaskRunnableDownloadMethods mHnTask;
    /**
     * Starts as the header's relative name and, for a regular file, is replaced by the full path
     * from FileName.newFileName, which all later progress reports and summary entries use.
     */
    String fileName;
    String fileSizeInBytes;
    String fileMime;
    File f;
    double percent;
    String timeRemaining;
    /**
     * Built per file in setTransferInfoAndInterfaces; transferId and rootFileOrFolder, both read
     * from the header, key this file's entries in FileTransferSummary.
     */
    private FileTransferInfo fileTransferInfo;
    private String transferId;
    private String rootFileOrFolder;
    /**
     * Expected byte count from the header; parsed before setTransferInfoAndInterfaces, which
     * copies it into fileTransferInfo.
     */
    private long size;
    float speedKBps;

    /**
     * The task supplies the streams, saving location, listener and state handler that this
     * runnable uses.
     */
    DownloadFileRunnable(TaskRunnableDownloadMethods task) {
        mHnTask = task;
    }

    @Override
    public void run() {
        Log.v("tag", "inside download regular runnable");
        // STARTED is reported before the thread is registered and before any byte is read.
        mHnTask.handleDownloadState(DOWNLOAD_STARTED, null);
        // The task holds the running thread until the finally block hands it null.
        mHnTask.setClientThread(Thread.currentThread());
        // Lowers this thread below the default scheduling priority so the copy competes less with
        // foreground work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        boolean isSuccessful;
        try {
            // An interrupt already pending skips the whole transfer; the empty catch means neither
            // COMPLETE nor FAILED is reported then.
            if (Thread.interrupted()) {
                Log.v(TAG, "thread was interrupted");
                throw new InterruptedException();
            }
            Bundle outBundledInfo = new Bundle();
            isSuccessful = serverTask(outBundledInfo);
            Log.v(TAG, "not meta connection. send information");
            // serverTask's result alone picks the state, so an empty folder counts as complete.
            mHnTask.handleDownloadState(isSuccessful ? DOWNLOAD_COMPLETE : DOWNLOAD_FAILED, outBundledInfo);

        } catch (InterruptedException e1) {
        } finally {
            mHnTask.setClientThread(null);
            // Clears any interrupt status so the thread that ran this does not keep it.
            Thread.interrupted();
        }
    }


    /**
     * Any IOException, including a failed copy (Commons Net reports those as CopyStreamException,
     * an IOException), or a JSONException from the header makes the result false and reaches
     * transferFailed when a listener is set. If the header failed before transferId was read, that
     * call gets a null transferId.
     */
    private boolean serverTask(Bundle outBundledInfo) {
        Log.v(TAG, "server task");
        boolean isSuccessful = true;
        try {
            nonMetaTask(mHnTask.getInputStream(), outBundledInfo);
        } catch (IOException e) {
            isSuccessful = false;
            Log.e(TAG, e.getMessage());
            if (mHnTask.getLocalFileTranferMethods() != null)
                mHnTask.getLocalFileTranferMethods().transferFailed(mHnTask.getInterfaceId(), e.getMessage(), transferId);
        } catch (JSONException json) {
            isSuccessful = false;
            Log.e(TAG, json.getMessage());
            if (mHnTask.getLocalFileTranferMethods() != null)
                mHnTask.getLocalFileTranferMethods().transferFailed(mHnTask.getInterfaceId(), json.getMessage(), transferId);
        } finally {
            // The connection carries one file: closing its stream closes the socket.
            IOUtils.closeQuietly(mHnTask.getInputStream());
        }
        return isSuccessful;
    }

    private void nonMetaTask(InputStream inputstream, Bundle bundle) throws IOException, JSONException {
        // Reads the JSON header from the front of the stream; the bytes that follow it stay in the
        // stream and become the file's contents.
        String readBytesString = IoUtils.getMetaInfo(inputstream);
        JSONObject object = new JSONObject(readBytesString);
        Log.v("meta Info", object.toString());
        // getString and getLong throw JSONException for a missing key, which serverTask turns into
        // a failed download.
        connectedDeviceMac = object.getString("deviceMac");
        String connectedDeviceName = object.getString("deviceName");
        transferId = object.getString("transferId");
        String isRootFolder = object.getString("isInRootFolder");
        // Only an exact match with IS_AT_ROOT counts as root; any other value, including
        // IS_NOT_AT_ROOT, gives false.
        boolean isInRootFolder = isRootFolder.equals(Cons.IS_AT_ROOT);
        rootFileOrFolder = object.getString("rootFileOrFolder");
        String emptyFolder = object.getString("isEmptyFolder");
        // The relative path comes from the key "fileMime"; the MIME type is read later from the
        // separate key "FileMime".
        fileName = object.getString("fileMime");
        long bundleSizeBytes = object.getLong("bundle size in bytes");

        String fileSavingPath = mHnTask.getFileSavingLocation();
        // Refused before the path is built, so a name with a ".." segment creates nothing.
        checkRelativeName(fileName);
        // The name is appended with no separator added: "/data/in/" and "docs/a.txt" give
        // "/data/in/docs/a.txt".
        f = new File(fileSavingPath + fileName);

        // An empty folder only needs its directory: no file, no listener calls, and the method
        // returns normally.
        if (emptyFolder.equals(Cons.EMPTY_FOLDER)) {
            Log.v(TAG, "empty folder created");
            if (!f.exists()) {
                f.mkdirs();
            }

        } else {
            Log.v(TAG, "not a (empty) folder");
            // These two keys are read only for entries that are not empty folders.
            fileSizeInBytes = object.getString("fileSizeInBytes");
            fileMime = object.getString("FileMime");
            // Parent directories must exist before the file can be created in them.
            File dirs = new File(f.getParent());
            if (!dirs.exists())
                dirs.mkdirs();
            // The returned path becomes both the file written and the name reported from here on.
            String newFileName = FileName.newFileName(fileSavingPath, fileName);
            Log.v(TAG, "new file name = " + newFileName);
            f = new File(newFileName);
            f.createNewFile();

            fileName = newFileName;
            Log.d(TAG, "server: copying files " + f.toString());
            Log.v(TAG, "size of file =" + fileSizeInBytes);
            size = Long.parseLong(fileSizeInBytes);
            Log.d(TAG, "size in long" + size);
            Log.d(TAG, "file mime = " + fileMime);
            setTransferInfoAndInterfaces(newFileName, isInRootFolder, bundleSizeBytes);
            // Stream buffer and copy chunk sizes both come from HnTask constants.
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(f), HnTask.BUFFER_INPUT_OUTPUT_STREAM_SIZE);

            try {
                // A stream size of -1 tells Commons Net the length is unknown, so the copy runs
                // until the peer's stream ends; size only feeds the listener's percent and time
                // estimates.
                Util.copyStream(inputstream, bufferedOutputStream, HnTask.SIZE, -1, new HnCopyStreamListener(size, new HnCopyStreamListener.CountInterface() {
                    @Override
                    public void onTransferred(long totalBytesTransferred, long totalSizeInBytes, float percentageTransferred, String timeRemaining, float speedKBps, long lastTransferredBytes) {
                        fileTransferInfo.totalTransferredBytes = totalBytesTransferred;
                        fileTransferInfo.speedKBps = speedKBps;
                        fileTransferInfo.percentTransferred = percentageTransferred;
                        fileTransferInfo.timeRemaining = timeRemaining;
                        fileTransferInfo.lastTransferredBytes = lastTransferredBytes;

                        // This file's info is stored before the bundle and total info are fetched
                        // for the report.
                        FileTransferSummary.getInstance().updateTransferInfo(transferId, rootFileOrFolder, fileName, fileTransferInfo);
                        if (mHnTask.getLocalFileTranferMethods() != null) {
                            mHnTask.getLocalFileTranferMethods().onProgressUpdate(mHnTask.getInterfaceId(), transferId, fileTransferInfo, FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFileOrFolder), FileTransferSummary.getInstance().getTotalTransferInfo(transferId));
                        }
                    }

                }));
            } finally {
                // the file is complete or the copy failed: its descriptor is released
                bufferedOutputStream.close();
            }
            Log.v(TAG, "expected file size=" + size);
            Log.v(TAG, "received file size=" + f.length());
            // Marked complete even when no listener is set.
            fileTransferInfo.isCompleted = true;
            if (mHnTask.getLocalFileTranferMethods() != null) {
                mHnTask.getLocalFileTranferMethods().onCompleted(mHnTask.getInterfaceId(), transferId, fileTransferInfo, FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFileOrFolder), FileTransferSummary.getInstance().getTotalTransferInfo(transferId));
                TotalBundleTransferInfo bundleTransferInfo = FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFileOrFolder);
                // The bundle event fires only when the bundle's transferred bytes equal its size
                // exactly: with a size of 300, only a count of 300 triggers it, not 299 or 301.
                if (bundleTransferInfo.totalTransferredBytes == bundleTransferInfo.totalSizeInBytes)
                    mHnTask.getLocalFileTranferMethods().onBundleTransferCompleted(mHnTask.getInterfaceId(), transferId, bundleTransferInfo);
            }
        }
    }

    /**
     * Splits on both slash and backslash and refuses any segment that is exactly "..": "docs/../x"
     * and "a\.." throw, while "a..b/c" passes.
     */
    private static void checkRelativeName(String name) throws IOException {
        for (String part : name.split("[/\\\\]")) {
            if (part.equals(".."))
                throw new IOException("Invalid file name: " + name);
        }
    }

    /**
     * Packs the progress fields into Intent extras, updates the summary, notifies the listener if
     * set and reports DOWNLOAD_PROGRESS with those extras.
     */
    private void onProgressUpdate() {
        Intent intent = new Intent();
        intent.putExtra("percent", percent);
        intent.putExtra("fileName", fileName);
        intent.putExtra("isCompleted", isCompleted);
        intent.putExtra("isDownloading", isDownloading);
        intent.putExtra("speedKBps", speedKBps);
        intent.putExtra("timeRemaining", timeRemaining);
        // percent is cast to long before multiplying, so 42.7 percent of 1000 bytes gives 42 *
        // 1000 / 100 = 420.
        fileTransferInfo.totalTransferredBytes = (long) percent * size / 100;

        FileTransferSummary.getInstance().updateTransferInfo(transferId, rootFileOrFolder, fileName, fileTransferInfo);
        if (mHnTask.getLocalFileTranferMethods() != null) {

            mHnTask.getLocalFileTranferMethods().onProgressUpdate(mHnTask.getInterfaceId(), transferId, fileTransferInfo, FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFileOrFolder), FileTransferSummary.getInstance().getTotalTransferInfo(transferId));
        }

        mHnTask.handleDownloadState(DOWNLOAD_PROGRESS, intent.getExtras());
    }

    /**
     * Creates this file's FileTransferInfo, registers it in the summary with the bundle size,
     * then, if a listener is set, reports in order: transfer start and total start while the
     * summary has no total info for transferId, file start always, and bundle start when
     * addTransferInfo returned true.
     */
    private void setTransferInfoAndInterfaces(String fileName, boolean isInRootFolder, long bundleSizeBytes) {
        Log.v(TAG, "setting interfaces and file transfers");
        HnManager.LocalFileTransferMethods localFileTranferMethods = mHnTask.getLocalFileTranferMethods();
        Long interfaceId = mHnTask.getInterfaceId();
        fileTransferInfo = new FileTransferInfo();
        fileTransferInfo.isDownloading = true;
        fileTransferInfo.isInRootFolder = isInRootFolder;
        fileTransferInfo.totalSizeInBytes = size;
        fileTransferInfo.transferId = transferId;
        fileTransferInfo.fileName = fileName;
        fileTransferInfo.lastTransferredBytes = 0;
        // The returned flag alone decides whether onBundleTransferStarted is sent.
        boolean isFirstOnBundle = FileTransferSummary.getInstance().addTransferInfo(transferId, rootFileOrFolder, fileName, fileTransferInfo, bundleSizeBytes);

        if (localFileTranferMethods != null) {
            if (FileTransferSummary.getInstance().getTotalTransferInfo(transferId) == null)
                localFileTranferMethods.onTransferStarted(interfaceId, transferId);
            localFileTranferMethods.onFileTransferStarted(interfaceId, transferId, rootFileOrFolder, fileName, fileTransferInfo);
            if (isFirstOnBundle)
                localFileTranferMethods.onBundleTransferStarted(interfaceId, transferId, rootFileOrFolder, bundleSizeBytes, FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFileOrFolder));
            if (FileTransferSummary.getInstance().getTotalTransferInfo(transferId) == null)

                localFileTranferMethods.onTotalTransferStarted(interfaceId, transferId);
        }
    }

    /*
     * Methods the owning download task provides to this runnable.
     */
    interface TaskRunnableDownloadMethods extends HnTaskUsefulMethods {

        /**
         * serverTask closes this stream after one file, which ends the connection.
         */
        InputStream getInputStream();

        OutputStream getOutputStream();

        void setStreams(InputStream inputStream, OutputStream outputStream);

        long getUniqueIdentifier();

        void setUniqueIdentifier(long fileNumber);

        String getFileSavingLocation();

        void setFileSavingLocation(String fileSavingLocation);


        /**
         * state is one of the DOWNLOAD_* constants; STARTED comes with a null bundle, PROGRESS
         * with the Intent's extras.
         */
        void handleDownloadState(int state, Bundle bundle);
    }

}
