package com.eltarel.hnSdk;

import android.content.Context;

import com.eltarel.hnSdk.io.HnManager;

import java.util.List;

/**
 * Entry points for file and streaming transfers. The listeners passed in here receive the transfer
 * callbacks.
 */
public interface IoCommands {
    void registerStreamingDownloadMethod(HnManager.HnManagerStreamingMethods streamingMethods);

    void startFileTransferMethod(List<String> fileSrcPaths, String rootFileOrFolder, String destAddress, Context context, FileTransferListener localFileTranferMethods);

    void registerFilesDownloadsMethod(FileTransferListener localFileTranferMethods, String savingFilePath);

    void startStreamingUploadMethod(Context context, String fileLocation, HnManager.HnManagerStreamingMethods streamingMethods);
}
