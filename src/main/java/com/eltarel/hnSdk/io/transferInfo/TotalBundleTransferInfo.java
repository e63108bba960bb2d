/*
 * Holds the running figures of one root file or folder within a transfer, kept in
 * FileTransferSummary.bundleHashMap by transferId and root. At each report Info overwrites
 * percent, timeRemaining and speedKBps and adds to totalTransferredBytes.
 */
package com.eltarel.hnSdk.io.transferInfo;

import java.io.Serializable;

public class TotalBundleTransferInfo implements Serializable{
    public boolean isDownloading;
    public long totalSizeInBytes;
    public long totalTransferredBytes;
    public String transferId;
    public float percent = 0;
    public String timeRemaining="";
    public float speedKBps=0; // speed in kb/s
    public String parentFileOrFolder;

    /**
     * FileTransferSummary uses this constructor and then fills the fields one by one.
     */
    public TotalBundleTransferInfo(){}

    public TotalBundleTransferInfo(boolean isDownloading, String transferId,
                                   long totalSizeInBytes, long totalTransferredBytes, String parentFileOrFolder) {
        this.isDownloading = isDownloading;
        this.totalSizeInBytes = totalSizeInBytes;
        this.totalTransferredBytes = totalTransferredBytes;
        this.transferId = transferId;
        this.parentFileOrFolder = parentFileOrFolder;
    }
}
