package com.eltarel.hnSdk;

import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.TotalBundleTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.TotalTransferInfo;

/**
 * Callbacks for one transfer direction, given by isUpload. Progress is reported at three
 * levels: per file, per bundle (the root file or folder) and for the whole transfer.
 */
public interface FileTransferListener {
    void onTransferStarted(String transferId, boolean isUpload);

    void onTotalTransferStarted(String transferId, boolean isUpload);

    void onBundleTransferStarted(String transferId, String rootFileOrFolder, boolean isUpload, long bundleSize, TotalBundleTransferInfo totalBundleTransferInfo);

    void onFileTransferStarted(String transferId, String rootFileOrFolder, String filePath, boolean isUpload, FileTransferInfo fileTransferInfo);

    void onProgressUpdate(String transferId, FileTransferInfo fileTransferInfo, TotalBundleTransferInfo totalBundleTransferInfo, TotalTransferInfo totalTransferInfo, boolean isUpload);

    void onBundleTransferCompleted(String transferId, TotalBundleTransferInfo totalBundleTransferInfo, boolean isUpload);

    /**
     * Receives the failure reason as text.
     */
    void transferFailed(String errorMessage, boolean isUpload, String transferId);

    void onCompleted(String transferId, FileTransferInfo fileTransferInfo, TotalBundleTransferInfo totalBundleTransferInfo, TotalTransferInfo totalTransferInfo, boolean isUpload);
}
