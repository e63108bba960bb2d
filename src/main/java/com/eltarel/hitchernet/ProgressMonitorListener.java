package com.eltarel.hitchernet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.eltarel.hnSdk.FileTransferListener;
import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.TotalBundleTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.TotalTransferInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

// This class is used to monitor time to time updates of the transfers and update the list view

public class ProgressMonitorListener implements FileTransferListener {
	private static ProgressMonitorListener progressMonitorListeners;
	private List<HnBundle> bundlesMapDownload = new ArrayList<HnBundle>();
	private List<HnBundle> bundlesMapUpload = new ArrayList<HnBundle>();
	private static Context applicationContext; // applicationContext
	private static Activity activity;
	private boolean dbChanged; // It will determine whether  any object is removed of the db so the code knows what to remove later
	private HashMap<String, HashMap<String, String>> dbDataInbox; // hash of all the data in the db
	private HashMap<String, HashMap<String, String>> dbDataOutbox; // hash of all the data in the db
	private List<AdapterDataItem> listItemsInbox;
	private List<AdapterDataItem> listItemsOutbox;
	private HnNotification hnNotification;
	private boolean nothingChangedYet; // it will be used to determine if the server callbacks have something new for us
	private static final long UPDATE_DIFFERENCE_TIME_MILLI = 1000;
	static long uploadLastAccessedMilli;
	static long downloadLastAccessedMilli;
	private Time t = new Time();
	private OnDataChanged onInboxDataChanged;
	private OnDataChanged onOutboxDataChanged;

	public interface OnDataChanged{
		public void onDataChanged(boolean updatenow);
	}

	// we have to make a single instance for proper work of this class
	public static ProgressMonitorListener getInstance(Activity activity){
		if(progressMonitorListeners == null){
			if(activity==null)
			{
				Log.v("activity","is null");
			}
			progressMonitorListeners = new ProgressMonitorListener(activity);
		}
		else if(activity!=null){
			// a recreated screen takes the place of the one it replaces
			ProgressMonitorListener.activity = activity;
		}

		return progressMonitorListeners;
	}
	/**
	 * The activity must not be null, since its application context is read here.
	 */
	private ProgressMonitorListener(Activity activity){
		this.applicationContext = activity.getApplicationContext();
		this.activity = activity;
		hnNotification = new HnNotification(applicationContext);
		// Both timestamps start at construction time, so throttled progress updates in the first
		// second are dropped.
		t.setToNow();
		uploadLastAccessedMilli = t.toMillis(true);
		downloadLastAccessedMilli = t.toMillis(true);
	}

	private void notifyAdapter(boolean isUpload,boolean updateAdapterNow,TotalBundleTransferInfo bundleTransferInfo){
		t.setToNow();
		long newMilli = t.toMillis(true);
		if(isUpload){
			// Uploads and downloads are throttled separately: at most one refresh per 1000 ms
			// unless updateAdapterNow is set. With the last refresh at 5000 ms, a progress update
			// at 5600 is dropped and one at 6000 goes through.
			if((newMilli-uploadLastAccessedMilli)>=UPDATE_DIFFERENCE_TIME_MILLI || updateAdapterNow){
				uploadLastAccessedMilli = newMilli;
				showNotification(isUpload,bundleTransferInfo);
				if(onOutboxDataChanged!=null){
					onOutboxDataChanged.onDataChanged(updateAdapterNow);
				}
			}
		}
		else{
			if((newMilli-downloadLastAccessedMilli)>=UPDATE_DIFFERENCE_TIME_MILLI || updateAdapterNow){
				downloadLastAccessedMilli = newMilli;
				showNotification(isUpload,bundleTransferInfo);
				if(onInboxDataChanged!=null){
					onInboxDataChanged.onDataChanged(updateAdapterNow);
				}
			}
		}

	}
	private void showNotification(boolean isUpload,TotalBundleTransferInfo bundleTransferInfo){
		if(bundleTransferInfo!=null){
			List<HnBundle> listHnBundles = this.bundlesMapDownload;
			if(isUpload){
				listHnBundles = this.bundlesMapUpload;
			}
			final String transferId = bundleTransferInfo.transferId;
			Log.v("transferId",transferId);
			//	setting notification for current transfer
			final String id = TextUtils.substring(transferId, transferId.length() - 5, transferId.length());
			Log.v("id ",id);
			final int finalId = Integer.parseInt(id);
			Log.v("final id ",""+finalId);
			hnNotification.showNotification(finalId, !isUpload,
					bundleTransferInfo.percent, bundleTransferInfo.parentFileOrFolder,
					bundleTransferInfo.speedKBps, bundleTransferInfo.timeRemaining,
					bundleTransferInfo.totalSizeInBytes == bundleTransferInfo.totalTransferredBytes);
		}
	}
	//----------------------------------------------------------------------------------------------
	// registers any change in data callback here
	public void registerDataChangeListener(OnDataChanged onDataChanged,boolean isInbox){
		// set the onDatachanged callback to the right side
		if(isInbox){
			onInboxDataChanged = onDataChanged;
		}
		else onOutboxDataChanged = onDataChanged;
	}

	//----------------------------------------------------------------------------------------------
	public  List<AdapterDataItem> getData(boolean isUpload){
		List<AdapterDataItem> list = listItemsInbox;
		if(isUpload){
			list = listItemsOutbox;
		}
		// rebuild the list unless there is no new data
		if(list==null || !nothingChangedYet){
			list = new ArrayList<AdapterDataItem>();
			HashMap<String, HashMap<String, String>> dbData = dbDataInbox;
			if(isUpload){
				dbData = dbDataOutbox;
			}
			// in case we had update the db previously. then we need to fetch new data and remove unwanted objects
			if(dbData==null || dbChanged){
				// fetch the new data from the db and then check which objects are deleted so we can remove them from the array
				dbData = DbHelper.getInstance(applicationContext).getData(!isUpload);
			}
			// In-memory bundles are added before the db rows, and then the whole list is re-sorted
			// by time.
			List<HnBundle> listHnBundles = bundlesMapDownload;
			if(isUpload){
				listHnBundles = bundlesMapUpload;
			}
			for(int i=0;i<listHnBundles.size();++i){
				TotalBundleTransferInfo bundleTransferInfo = listHnBundles.get(i).getBundleTransferInfo();
				list.add(new AdapterDataItem(listHnBundles.get(i)));
				// The db map is keyed by transferId. A bundle still held in memory replaces its db
				// row, so the transfer shows up only once in the list.
				if(dbData.containsKey(bundleTransferInfo.transferId)){
					// the bundle is already listed from memory, so skip its db entry
					dbData.remove(bundleTransferInfo.transferId);
				}
			}

			// iterate through all the values of the db data and put them in the list.
			for ( HashMap<String, String> value : dbData.values() ) {
				list.add(new AdapterDataItem(new DbData(value)));
			}

			Collections.sort(list, new Comparator<AdapterDataItem>() {
				@Override
				public int compare(AdapterDataItem lhs, AdapterDataItem rhs) {
					// highest time should be first.
					String lTime = lhs.isFromDb?lhs.dbData.dbData.get("createdAt"):lhs.hnBundle.formattedStartedTime;
					String rTime = rhs.isFromDb?rhs.dbData.dbData.get("createdAt"):rhs.hnBundle.formattedStartedTime;
					// Newest first; equal times compare equal. Both createdAt and formattedStartedTime
					// must be numeric millisecond strings, or valueOf throws.
					return Long.valueOf(rTime).compareTo(Long.valueOf(lTime));
				}
			});
			// Clearing both flags after a rebuild means that only a later transfer callback marks
			// the data as changed again.
			nothingChangedYet = true;
			dbChanged = false;
		}
		return list;
	}
	//----------------------------------------------------------------------------------------------
	// bundles is a generic term used for any type of files sent/recieved whether it is single file or folder(bundle)
	public HnBundle getBundle(String bundlePath,boolean isUpload){
		HnBundle bundle = null;
		List<HnBundle> listHnBundles = bundlesMapDownload;
		if(isUpload){
			listHnBundles = bundlesMapUpload;
		}
		// This is a linear search by path. The first bundle with an equal path wins.
		for(int i=0;i<listHnBundles.size();++i){
			bundle = listHnBundles.get(i);
			final String bPath = bundle.bundlePath;
			if(bPath.equals(bundlePath)){
				Log.v("test","successful");
				return bundle;
			}
		}
		Log.v("progressMonitor","bundle is null");
		return null;
	}
	//----------------------------------------------------------------------------------------------
	// adds new file to the bundle.
	synchronized public void addNewOrUpdateFileToBundle(boolean isUpload,
			FileTransferInfo fileTransferInfo,TotalBundleTransferInfo bundleTransferInfo) {
		addNewOrUpdateFileToBundle(isUpload, fileTransferInfo, bundleTransferInfo,null);
	}

	synchronized public void addNewOrUpdateFileToBundle(boolean isUpload,
																											FileTransferInfo fileTransferInfo,
																											TotalBundleTransferInfo bundleTransferInfo,
																											String generatedDate) {
		List<HnBundle> listHnBundles = bundlesMapDownload;
		if (isUpload) {
			listHnBundles = bundlesMapUpload;
		}

		// bundleTransferInfo is dereferenced here, so callers must pass a non-null value. Bundles
		// are matched by parentFileOrFolder path.
		String bundlePath = bundleTransferInfo.parentFileOrFolder;
		Log.v("bundle transfer info is ", (bundleTransferInfo == null) ? "null" : "not null");
		HnBundle bundle = getBundle(bundlePath, isUpload);
		if (bundle == null) {
			Log.v("tag", "bundle was null");
			bundle = new HnBundle(bundleTransferInfo, bundlePath);
			// When a date is given, it replaces the bundle's own start time so that it matches the
			// db row.
			if (generatedDate!=null) {
				bundle.formattedStartedTime=generatedDate;

			}
			listHnBundles.add(bundle);
		}

		bundle = getBundle(bundlePath, isUpload);
		// When fileTransferInfo is null, as on bundle start, only an empty bundle is created and
		// no file is added.
		if (bundle != null && fileTransferInfo != null) {
			bundle.addFileTransferInfo(fileTransferInfo.fileName, fileTransferInfo);
			bundle.updateBundle(bundleTransferInfo);
		} else {
			Log.v("tag", "bundle is null while updating");
		}
	}
	//----------------------------------------------------------------------------------------------
	// removes the file transfer info with this path from the bundle
	public void removeFileFromBundle(boolean isUpload, String bundlePath,String filePath){
		HnBundle bundle = getBundle(bundlePath,isUpload);
		if(bundle!=null){
			bundle.removeFileTransferInfo(filePath);
		}
		else{
			Log.v("tag", "bundle was not found to remove");
		}
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void onTransferStarted(String transferId, boolean isUpload) {

	}

	@Override
	public void onFileTransferStarted(String transferId, String bundlepath,
			String filePath, boolean isUpload,FileTransferInfo fileTransferInfo) {
		// we are keeping track of files recieved in this session based on file size
		// the file size can be cluculated in bytes as well as the folder size can be cluculated based
		// on the bundle transfer info which we get in onProgressUpdateFunction
		if(fileTransferInfo!=null){
			// Converts bytes to megabytes: 5,242,880 bytes gives 5.0.
			float fileSize = ((float)fileTransferInfo.totalSizeInBytes/(1024*1024));
			Utils.trackFileSize(activity,fileSize, isUpload);
		}

	}

	@Override
	public void onBundleTransferStarted(String transferId, String bundlePath,
			boolean isUpload, long bundleSizeInBytes,
			TotalBundleTransferInfo bundleTransferInfo) {
		nothingChangedYet = false;
		dbChanged = true;
		Time t = new Time();
		t.setToNow();
		// This same millisecond string is stored as the db row's createdAt and is also given to
		// the bundle as its start time. That way the db entry and the in-memory entry sort by one
		// value.
		String time = String.valueOf(t.toMillis(true));
		// insert the object to the db
		DbHelper.getInstance(applicationContext).insertDb(bundlePath, bundlePath, bundleSizeInBytes, !isUpload,
				Prefs.getInstance(applicationContext).getConnnectedDeviceName(), transferId, time);
		if(bundleTransferInfo!=null){
			// we are keeping track of files recieved in this session based on file size
			// the file size can be cluculated in bytes as well as the folder size can be cluculated based
			// on the bundle transfer info which we get in onProgressUpdateFunction
			final float fileSize = ((float)bundleSizeInBytes/(1024*1024));
			Utils.trackFileSize(activity,fileSize, isUpload, true);
			addNewOrUpdateFileToBundle(isUpload, null, bundleTransferInfo,time);
		}
		notifyAdapter(isUpload,true,bundleTransferInfo);
	}

	@Override
	public void onTotalTransferStarted(String transferId, boolean isUpload) {

	}

	@Override
	public void onProgressUpdate(String transferId, FileTransferInfo fileTransferInfo,
			TotalBundleTransferInfo bundleTransferInfo, TotalTransferInfo totalTransferInfo,
			boolean isUpload) {
		Log.v("tag","onprogress update"+transferId);
		if(bundleTransferInfo!=null  && fileTransferInfo!=null){
			nothingChangedYet = false;
			// Progress updates are not forced, so the list and notification refresh at most once
			// per second.
			addNewOrUpdateFileToBundle(isUpload, fileTransferInfo, bundleTransferInfo);
			notifyAdapter(isUpload,false,bundleTransferInfo);
		}
		else{
			Log.v("tag", "things are null here. need to correct it");
		}
	}



	@Override
	public void onCompleted(String transferId, FileTransferInfo fileTransferInfo,
			TotalBundleTransferInfo bundleTransferInfo, TotalTransferInfo totalTransferInfo,
																													boolean isUpload) {
		if (fileTransferInfo != null && totalTransferInfo!=null && bundleTransferInfo!=null) {
			try {
				// Removes the finished file from its bundle's per-file entries. The bundle itself
				// stays in the list.
				removeFileFromBundle(isUpload,bundleTransferInfo.parentFileOrFolder, fileTransferInfo.fileName);
			}catch(NullPointerException e) {
				e.printStackTrace();
			}

			nothingChangedYet = false;
			notifyAdapter(isUpload,true,bundleTransferInfo);
			Intent i = new Intent(applicationContext,WiFiDirectActivity.class);
			// Receivers must match this exact action string.
			i.setAction("TRANFSER INFO");
			LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(i);
		}
	}



	@Override
	public void transferFailed(String errorMessage, boolean isUpload, String transferId) {
		nothingChangedYet = false;
		dbChanged = true;
		// Marks the row for this transferId with status 3. No notification is shown because the
		// transfer info passed on is null.
		DbHelper.getInstance(applicationContext).updateRowWithId(transferId, 3);
		// The failed bundle leaves memory, so getData lists its db row with the failed status.
		List<HnBundle> listHnBundles = bundlesMapDownload;
		if(isUpload){
			listHnBundles = bundlesMapUpload;
		}
		for(int i=listHnBundles.size()-1;i>=0;--i){
			if(listHnBundles.get(i).getBundleTransferInfo().transferId.equals(transferId))
				listHnBundles.remove(i);
		}
		notifyAdapter(isUpload,true,null);
	}

	@Override
	public void onBundleTransferCompleted(String transferId,
			TotalBundleTransferInfo bundleTransferInfo, boolean isUpload) {
		nothingChangedYet = false;
		dbChanged = true;

		// update the db
		DbHelper.getInstance(applicationContext).updateRowWithId(transferId, 1);
		notifyAdapter(isUpload,true,bundleTransferInfo);
	}

}
