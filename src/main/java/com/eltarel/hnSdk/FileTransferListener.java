package com.eltarel.hnSdk;

import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.TotalBundleTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.TotalTransferInfo;

/**
 * Callbacks for one transfer direction, given by isDownloading. Progress is reported at three
 * levels: per file, per bundle (the root file or folder) and for the whole transfer.
 */
public interface FileTransferListener {
    void onTransferStarted(String interfaceId, boolean isDownloading);

    void onTotalTransferStarted(String interfaceId, boolean isDownloading);

    void onBundleTransferStarted(String interfaceId, String rootFileOrFolder, boolean isDownloading, long bundleSize, TotalBundleTransferInfo totalBundleTransferInfo);

    void onFileTransferStarted(String interfaceId, String rootFileOrFolder, String filePath, boolean isDownloading, FileTransferInfo fileTransferInfo);

    void onProgressUpdate(String interfaceId, FileTransferInfo fileTransferInfo, TotalBundleTransferInfo totalBundleTransferInfo, TotalTransferInfo totalTransferInfo, boolean isDownloading);

    void onBundleTransferCompleted(String interfaceId, TotalBundleTransferInfo totalBundleTransferInfo, boolean isDownloading);

    /**
     * Receives the failure reason as text.
     */
    void transferFailed(String interfaceId, boolean isDownloading, String reason);

    void onCompleted(String interfaceId, FileTransferInfo fileTransferInfo, TotalBundleTransferInfo totalBundleTransferInfo, TotalTransferInfo totalTransferInfo, boolean isDownloading);
}
