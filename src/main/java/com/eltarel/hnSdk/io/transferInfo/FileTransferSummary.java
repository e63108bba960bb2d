package com.eltarel.hnSdk.io.transferInfo;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of transfer progress. It holds per-file entries keyed by transferId, then
 * root, then path, and one running bundle total per transferId and root.
 */
public class FileTransferSummary
{
    static FileTransferSummary fileTransferSummary ;
    // CHM<transferId,CHM<mapParentFolderName,CHM<MapSubFolderName,FTI>>>
    private ConcurrentHashMap<String,ConcurrentHashMap<String,ConcurrentHashMap<String,FileTransferInfo>>> mapFileTransferInfo = new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, FileTransferInfo>>>();
    // denotes the transfer Id and the total transfer Info along with the next map contains the name of the root-most folder i.e folder or file which you selected and along with specific information regarding transfer
    public ConcurrentHashMap<String,ConcurrentHashMap<String,TotalBundleTransferInfo>> bundleHashMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, TotalBundleTransferInfo>>();
    private HashMap<String,Info> bundleInfo = new HashMap<String, Info>();
    private FileTransferSummary()
    {
    }
    /**
     * Creates the shared instance lazily on the first call. Later calls return that same object.
     */
    public static synchronized FileTransferSummary getInstance()
    {
        if(fileTransferSummary == null)
            fileTransferSummary = new FileTransferSummary();
        return fileTransferSummary;
    }
    /**
     * Info objects are keyed by transferId and root concatenated, so each bundle keeps its own
     * timing and speed state across calls. bundleHashMap must already hold transferId and root, or
     * the lookup throws a NullPointerException. increasePortion is cast to int, and Info ignores a
     * value of -1. The total handed on includes the chunks still waiting in Info's window.
     */
    private void updateBundleFields(String transferId,String rootFileOrFolder,TotalBundleTransferInfo tbti,long increasePortion)
    {
        Info info;
        if(bundleInfo.containsKey(transferId+rootFileOrFolder))
            info = bundleInfo.get(transferId+rootFileOrFolder);
        else
        {
            info = new Info(this);
            bundleInfo.put(transferId+rootFileOrFolder,info);
        }


        info.bytesTransferred(bundleHashMap.get(transferId).get(rootFileOrFolder).totalTransferredBytes+info.transferredBytes,(int)increasePortion,transferId,rootFileOrFolder);
    }
    /**
     * Replaces the entry for fileOrFolderPath only when addTransferInfo registered this transferId
     * and root; otherwise the entry is dropped. The bundle totals are still fed whenever the
     * bundle exists. A missing map is only logged.
     */
    public synchronized void updateTransferInfo(String transferId,String rootFileOrFolder,String fileOrFolderPath,FileTransferInfo fileTransferInfo)
    {
        if(mapFileTransferInfo.containsKey(transferId) && mapFileTransferInfo.get(transferId).containsKey(rootFileOrFolder))
        {
            Log.v("tag","lets update it");
            mapFileTransferInfo.get(transferId).get(rootFileOrFolder).put(fileOrFolderPath,fileTransferInfo);
        }
        else
            Log.v("tag","couldn't retrieve object(is null)");

        if(bundleHashMap.containsKey(transferId) && bundleHashMap.get(transferId).containsKey(rootFileOrFolder)) {
            Log.v("tag", "bundle is present");
            updateBundleFields(transferId, rootFileOrFolder, bundleHashMap.get(transferId).get(rootFileOrFolder), fileTransferInfo.lastTransferredBytes);
        }
        else
            Log.v("tag","bundle is not present");


    }
    /**
     * Registers one file and feeds its lastTransferredBytes into the bundle totals.
     * bundleSizeInBytes is used only when the bundle for this root is first created. Returns true
     * only when transferId had no bundle map yet.
     */
    public synchronized boolean addTransferInfo(String transferId, String rootFileOrFolder, String thisFileOrFolderPath, FileTransferInfo fileTransferInfo, long bundleSizeInBytes)
    {
        boolean isNewBundle;

        ConcurrentHashMap<String ,FileTransferInfo> mapFileHashMap = new ConcurrentHashMap<String, FileTransferInfo>();
        mapFileHashMap.put(thisFileOrFolderPath,fileTransferInfo);

        ConcurrentHashMap<String,ConcurrentHashMap<String,FileTransferInfo>> mapMapFileTransferInfo = new ConcurrentHashMap<String , ConcurrentHashMap<String , FileTransferInfo> >();
        mapMapFileTransferInfo.put(rootFileOrFolder,mapFileHashMap);

        // Entries added earlier under this transferId, under this root or others, stay beside this
        // file.
        if(mapFileTransferInfo.containsKey(transferId))
        {
            mapFileTransferInfo.get(transferId).putIfAbsent(rootFileOrFolder,mapFileHashMap);
            mapFileTransferInfo.get(transferId).get(rootFileOrFolder).put(thisFileOrFolderPath,fileTransferInfo);
        }
        else
            mapFileTransferInfo.put(transferId,mapMapFileTransferInfo);
        // update the total
        if(bundleHashMap.containsKey(transferId) && bundleHashMap.get(transferId).containsKey(rootFileOrFolder))
        {
            updateBundleFields(transferId,rootFileOrFolder,bundleHashMap.get(transferId).get(rootFileOrFolder),fileTransferInfo.lastTransferredBytes);
            isNewBundle = false;
        }
        else if(bundleHashMap.containsKey(transferId))
        {
            Log.v("tag","has transfer id");
            if(bundleHashMap.get(transferId).containsKey(rootFileOrFolder)) // if hashmap already containes the root file name
            {
                Log.v("tag","has bundle too");
                TotalBundleTransferInfo totalBundleTransferInfo = bundleHashMap.get(transferId).get(rootFileOrFolder);
                updateBundleFields(transferId, rootFileOrFolder,totalBundleTransferInfo,fileTransferInfo.lastTransferredBytes);
            }
            else // else if it dont have the root file name but have the transfer id
            {
                // A new root under a known transfer gets its own bundle total, sized by
                // bundleSizeInBytes.
                Log.v("tag","doesn't have bundle");
                ConcurrentHashMap<String,TotalBundleTransferInfo> bundles = bundleHashMap.get(transferId);
                TotalBundleTransferInfo newBundle = new TotalBundleTransferInfo();
                newBundle.parentFileOrFolder = rootFileOrFolder;
                newBundle.totalSizeInBytes = bundleSizeInBytes;
                newBundle.transferId = transferId;
                bundles.put(rootFileOrFolder,newBundle);
                bundleHashMap.put(transferId,bundles);
                updateBundleFields(transferId, rootFileOrFolder,bundleHashMap.get(transferId).get(rootFileOrFolder),fileTransferInfo.lastTransferredBytes);
            }
            isNewBundle = false;

        }
        else // else if it doesn't have either the transfer id or the root file name
        {
            // First sight of this transferId: its bundle map is created holding just this root.
            Log.v("tag","no transfer id ");
            ConcurrentHashMap<String,TotalBundleTransferInfo> bundles = new ConcurrentHashMap<String, TotalBundleTransferInfo>();
            TotalBundleTransferInfo newBundle = new TotalBundleTransferInfo();
            newBundle.parentFileOrFolder = rootFileOrFolder;
            newBundle.totalSizeInBytes = bundleSizeInBytes;
            newBundle.transferId = transferId;
            bundles.put(rootFileOrFolder, newBundle);

            bundleHashMap.put(transferId, bundles);
            updateBundleFields(transferId, rootFileOrFolder,bundleHashMap.get(transferId).get(rootFileOrFolder),fileTransferInfo.lastTransferredBytes);
            isNewBundle = true;
        }
        return isNewBundle;
    }
    /**
     * Sums totalTransferredBytes over every file entry under transferId. Returns null when
     * transferId is unknown. totalSizeInBytes and isDownloading stay at their defaults.
     */
    public TotalTransferInfo getTotalTransferInfo(String transferId)
    {

        TotalTransferInfo totalTransferInfo = new TotalTransferInfo();
        totalTransferInfo.transferId = transferId;
        ConcurrentHashMap<String, ConcurrentHashMap<String, FileTransferInfo>> mapTransfer = mapFileTransferInfo.get(transferId);

        if(mapTransfer == null)
        {
            totalTransferInfo = null;
        }
        else {
            for (ConcurrentHashMap<String, FileTransferInfo> fileMap : mapTransfer.values()) {
                for (FileTransferInfo fileInfo : fileMap.values())
                    totalTransferInfo.totalTransferredBytes += fileInfo.totalTransferredBytes;
            }
        }
        return totalTransferInfo;
    }
    /**
     * Returns the bundle totals for transferId and root, or null when either key is absent.
     */
    public TotalBundleTransferInfo getTotalBundleTransferInfo(String transferId,String rootFileOrFolderName)
    {
        TotalBundleTransferInfo tbti = null;
        ConcurrentHashMap<String,TotalBundleTransferInfo> bundles = bundleHashMap.get(transferId);
        System.out.println(bundles);
        if(bundleHashMap.containsKey(transferId))
        {
            if(bundleHashMap.get(transferId).containsKey(rootFileOrFolderName))
            {
                tbti = bundles.get(rootFileOrFolderName);
                System.out.println("Huhaha");
            }
        }
        else
            System.out.println("aslefkasd");

        return tbti;
    }
}
