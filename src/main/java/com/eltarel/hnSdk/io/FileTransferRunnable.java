/*
 * Sends a list of local files and folders to a peer, with one upload for each plain file or empty
 * folder. run reports the start to the listener, finds the total size of each top-level entry, and
 * hands each entry to sendFile. sendFile goes down through folders and, for each leaf, fills a
 * Bundle with paths, sizes, MIME type and destination address before passing it to
 * HnManager.startUpload. Every upload under one top-level entry carries that entry's transfer id,
 * name and total size, so the receiver can group them.
 */
package com.eltarel.hnSdk.io;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.eltarel.hnSdk.p2p.Globals;
import com.eltarel.hnSdk.p2p.IP;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

class FileTransferRunnable implements Runnable {
    private static final String TAG = "ReceiveFilesAndFolders";
    // Address of the Wi-Fi Direct group owner, which runs the server
    private static final String GROUP_OWNER_IP = Cons.SERVER_IP;
    /**
     * Every path should share the first entry's parent folder, because that folder is removed from
     * each absolute path to make the relative path the receiver gets.
     */
    List<String> files;
    String targetDeviceIP;
    String targetDeviceMac;
    Context context;
    Long interfaceId;
    HnManager.LocalFileTransferMethods localFileTransferMethods;

    public FileTransferRunnable(List<String> files, String targetDeviceMac,
                                String targetDeviceIP, Context context, Long interfaceId, HnManager.LocalFileTransferMethods localFileTransferMethods) {
        this.files = files;
        this.targetDeviceIP = targetDeviceIP;
        this.targetDeviceMac = targetDeviceMac;
        this.context = context;
        this.interfaceId = interfaceId;
        this.localFileTransferMethods = localFileTransferMethods;

    }


    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // An interrupt is only logged; the transfer still goes ahead
        if (Thread.interrupted()) {
            try {
                throw new InterruptedException();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // An empty list makes get(0) throw before anything is sent. For example, a root of
        // "/sdcard/pics/" turns "/sdcard/pics/trip/a.jpg" into the relative path "trip/a.jpg".
        String rootFolder = new File(files.get(0)).getParent() + File.separator;
        Log.v(TAG, "root folder =" + rootFolder);

        // Each top-level entry gets this id with its suffix appended as text, e.g. "12345" and 2
        // give "123452". The interface id is this transfer's own, where the clock's whole seconds
        // are not.
        String transferId = String.valueOf(interfaceId);
        // Called once, before any upload starts, with the interface id serving as both the id and
        // the text base for the transfer ids.
        localFileTransferMethods.onTransferStarted(interfaceId, transferId);
        String localIP = IP.getIpAddress();
        int suffix = 1;
        for (String localFile : files) {
            File file = new File(localFile);
            // A folder's size is the sum of its contents, and every bundle sent for that entry
            // carries this same total.
            long bundleSizeBytes;
            if (file.isDirectory())
                bundleSizeBytes = FileUtils.sizeOfDirectory(file);
            else {
                bundleSizeBytes = FileUtils.sizeOf(file);
            }
            Log.v("tag", "size of " + localFile + ":" + bundleSizeBytes);
            sendFile(localIP, targetDeviceMac, new File(localFile).getAbsolutePath(), rootFolder,
                    targetDeviceIP, context, true, transferId + suffix, new File(localFile).getName(), bundleSizeBytes);
            suffix++;
        }

        Log.v(TAG, "send transfer id");

        // Clears any interrupt flag left from the transfer before the thread returns.
        Thread.interrupted();
    }

    private void sendFile(String localIP, String targetDeviceMac, String filePath, String rootFolder,
                          String ip, Context context, boolean isInRootFolder, String transferId, String fileOrFolderName, long bundleSizeBytes) {
        Log.d(TAG, "LOCAL IP -> " + localIP);
        Log.d(TAG, "IP SERVER -> " + GROUP_OWNER_IP);
        File f = new File(filePath);
        // A folder that is not empty gets no bundle of its own. Each child is handled by recursion
        // with isInRootFolder set to false, while the transfer id, top-level name and total size
        // stay those of the top-level entry.
        if (f.isDirectory() && f.list().length != 0) {
            File[] listOfFiles = f.listFiles();
            for (File file : listOfFiles) {
                sendFile(localIP, targetDeviceMac, file.getAbsolutePath(), rootFolder, ip, context, false, transferId, fileOrFolderName, bundleSizeBytes);
            }

        } else {
            Bundle bundle = new Bundle();
            // True only for a plain file or empty folder passed straight from run.
            bundle.putBoolean(HnTask.IS_IN_ROOT_FOLDER, isInRootFolder);
            bundle.putLong(HnTask.BUNDLE_SIZE_BYTES, bundleSizeBytes);
            bundle.putString(HnTask.TRANSFER_ID, transferId);
            bundle.putString(HnTask.ROOT_FILE_OR_FOLDER, fileOrFolderName);
            bundle.putString(HnTask.EXTRAS_THIS_DEVICE_MAC, Globals.thisDeviceAddress);
            bundle.putString(HnTask.EXTRAS_TARGET_DEVICE_MAC, targetDeviceMac);
            bundle.putString(HnTask.EXTRAS_FILE_PATH, filePath);
            Log.v(TAG, "absolute path=" + f.getAbsolutePath());
            // Pattern.quote makes the root folder match as plain text, so dots in the path are not
            // read as regex wildcards. Only the first match is removed.
            String fileRelativePathToParent = f.getAbsolutePath().replaceFirst(Pattern.quote(rootFolder), "");
            Log.d(TAG,
                    "File name----------- " + fileRelativePathToParent);
            bundle.putString(HnTask.RELATIVE_FILE_PATH, fileRelativePathToParent);
            // An empty folder still gets a bundle so the receiver can create it, but it carries no
            // file size or MIME type.
            if (f.isDirectory() && f.list().length == 0) {
                Log.v(TAG, "empty directory " + f.getAbsolutePath());
                bundle.putBoolean(HnTask.IS_EMPTY_FOLDER, true);
            } else {
                bundle.putBoolean(HnTask.IS_EMPTY_FOLDER, false);
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                String fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileExtension);
                long size = f.length();
                if (fileMimeType == null)
                    fileMimeType = "*/*";
                Log.d(TAG, "File type ------ " + fileExtension);
                Log.d(TAG, "File mime ------ " + fileMimeType);

                bundle.putLong(HnTask.FILE_SIZE, size);
                bundle.putString(HnTask.FILE_MIME_TYPE, fileMimeType);
            }

            // When this device is the group owner it sends straight to the chosen target.
            // Otherwise every upload goes to the group owner's address, whichever target was
            // chosen.
            if (localIP.equals(GROUP_OWNER_IP)) {
                Log.v(TAG, "local ip is equal to server ip");
                Log.v(TAG, "just selected device mac=" + targetDeviceMac);
                Log.v(TAG, "its ip = " + ip);
                bundle.putString(HnTask.EXTRAS__IP_ADDRESS, ip);
                Log.v(TAG, "will try to send to " + ip);
            } else {
                bundle.putString(HnTask.EXTRAS__IP_ADDRESS, GROUP_OWNER_IP);
                Log.d(TAG, "Case 2: Sending to IP -> " + GROUP_OWNER_IP);
            }

            Log.v(TAG, "send broadcast");
            Log.v(TAG, "client is started" + IP.getIpAddress());

            // Each leaf starts its own upload, marked REGULAR and carrying this transfer's
            // interface id and listener.
            HnManager.getInstance().startUpload(bundle,
                    context, MainServerRunnable.MetaInfo.REGULAR, null, interfaceId, localFileTransferMethods);
        }
    }
}
