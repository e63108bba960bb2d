package com.eltarel.hnSdk.io.transferInfo;

import java.io.Serializable;

/**
 * Per-file progress entry kept under its path in FileTransferSummary. getTotalTransferInfo sums
 * its totalTransferredBytes.
 */
public class FileTransferInfo implements Serializable
{
    public String fileName;
    public float percentTransferred;
    public boolean isDownloading;
    public long totalTransferredBytes;
    public long totalSizeInBytes;
    public long lastTransferredBytes;
    public String timeRemaining;
    public float speedKBps; // speed in kb/s
    public boolean isInRootFolder;
    public boolean isCompleted;
    public String transferId;

}
