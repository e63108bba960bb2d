/*
 * Entry points for file and streaming transfers: send files to a peer given by MAC and IP,
 * register how incoming files are saved and reported, and start or receive streaming.
 */
package com.eltarel.hnSdk;

import android.content.Context;

import com.eltarel.hnSdk.io.HnManager;

import java.util.List;

public interface IoCommands {
    void registerStreamingDownloadMethod(HnManager.HnManagerStreamingMethods streamingMethods);

    void startFileTransferMethod(List<String> fileSrcPaths, String targetDeviceMac, String targetDeviceIP, Context context, FileTransferListener fileTransferListener);

    void registerFilesDownloadsMethod(FileTransferListener downloadFileTransferListener, String savingFilePath);

    void startStreamingUploadMethod(Context context, String fileLocation, HnManager.HnManagerStreamingMethods streamingMethods);
}
