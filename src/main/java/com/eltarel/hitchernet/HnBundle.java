package com.eltarel.hitchernet;

import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.TotalBundleTransferInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A class representing a bundle and containing transfer information of ongoing file transfers
 * This entity is maintained by the sender and the receiver seperately
 */
public class HnBundle {
    //do not send a bundleTransferInfo to other phones .. bandwidth waste
    public TotalBundleTransferInfo bundleTransferInfo;
    //filePath that has fw slash at end will be used to refer to this bundle
    public String bundlePath;
    //this is the concrete String representation of the relevant bundleTransferInfo.startedTime
    public String formattedStartedTime;
    /**
     * Keyed by file path. Being a ConcurrentHashMap, it rejects null keys and null values.
     */
    public ConcurrentHashMap<String, FileTransferInfo> mapFilesInBundle = new ConcurrentHashMap<String, FileTransferInfo>();

    /**
     * formattedStartedTime is not set here and stays null until assigned.
     */
    public HnBundle(TotalBundleTransferInfo bundleTransferInfo, String bundlePath) {
        this.bundleTransferInfo=bundleTransferInfo;
        this.bundlePath=bundlePath;
    }

    /**
     * Adds a filetransferInfo to the specified filePath
     * @param filePath
     * @param fileTransferInfo
     */
    public void addFileTransferInfo(String filePath, FileTransferInfo fileTransferInfo) {
        // Replaces any earlier info for the same path. A null path or info throws
        // NullPointerException.
        mapFilesInBundle.put(filePath, fileTransferInfo);
    }

    /**
     * Returns the transfer information of the whole bundle
     * @return
     */
    public TotalBundleTransferInfo getBundleTransferInfo() {
        return bundleTransferInfo;
    }

    /**
     * Removes a FileTransferInfo for the specified filePath.
     * @param filePath
     */
    public void removeFileTransferInfo(String filePath) {
        // Removing a path that is not present does nothing.
        mapFilesInBundle.remove(filePath);
    }

    /**
     * Replaces the transfer information of the whole bundle
     * @param scannerInfo
     */
    public void updateBundle(TotalBundleTransferInfo scannerInfo) {
        bundleTransferInfo=scannerInfo;
    }

    /**
     * This returns a ConcurrentHashMap of all FileTransferInfo that are associated with this bundle
     * @return
     */
    public ConcurrentHashMap<String, FileTransferInfo> getAllFileTransfers() {
        // Returns the live map, not a copy, so changes made through it alter this bundle.
        return mapFilesInBundle;
    }
}
