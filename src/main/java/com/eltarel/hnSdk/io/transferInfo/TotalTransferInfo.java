/*
 * Holds one transfer's byte totals across all its files. getTotalTransferInfo in
 * FileTransferSummary fills transferId and the summed totalTransferredBytes and leaves size and
 * direction at their defaults.
 */
package com.eltarel.hnSdk.io.transferInfo;

import java.io.Serializable;

public class TotalTransferInfo implements Serializable {
    public boolean isDownloading;
    public long totalSizeInBytes;
    public long totalTransferredBytes;
    public String transferId;


    public TotalTransferInfo(boolean isDownload, String transferId,
                                   long totalSizeInBytes, long totalTransferredBytes) {
        this.isDownloading = isDownload;
        this.totalSizeInBytes = totalSizeInBytes;
        this.totalTransferredBytes = totalTransferredBytes;
        this.transferId = transferId;
    }

    public TotalTransferInfo(){} // used in getTotalTransferInfo, where the download status is not known
}
