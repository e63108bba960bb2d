/*
 * Coordinates peer-to-peer file, stream and meta-info transfers through one instance created in
 * the static initializer. Uploads and downloads run as HnTask runnables on two thread pools, and
 * finished HnTask objects come back through recycleTask to be polled and reinitialized by the next
 * start call. A SocketListenerTask thread accepts incoming connections and reports through
 * handleMainServerState, which starts downloads or hands raw streams to the streaming callback.
 * Worker threads post transfer events as Messages to a main-looper Handler, which routes download
 * events to the one registered FileTransferListener and upload events to the listener stored under
 * the transfer's interface id. Listeners, the saving location and the streaming callback sit in
 * static fields, so a connection uses whatever values are set when it is accepted.
 */
package com.eltarel.hnSdk.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import com.eltarel.hnSdk.FileTransferListener;
import com.eltarel.hnSdk.IoCommands;
import com.eltarel.hnSdk.P2pAndIoCommunication;
import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.TotalBundleTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.TotalTransferInfo;
import com.eltarel.hnSdk.p2p.Globals;
import com.eltarel.hnSdk.p2p.HnService;
import com.eltarel.hnSdk.p2p.IP;
import com.eltarel.hnSdk.p2p.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements both SDK-facing interfaces by forwarding each ...Method override to a method below;
 * the private constructor and the eager static instance make getInstance the only way to reach it.
 */
public class HnManager implements IoCommands, P2pAndIoCommunication{
	
	
	// Sets the amount of time an idle thread waits before terminating
	private static final int KEEP_ALIVE_TIME = 1;

	// Sets the Time Unit to seconds
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT;

	// Sets the initial threadpool size to 8
	private static final int CORE_POOL_SIZE = 8;

	// Sets the maximum threadpool size to 8

	private static final int MAXIMUM_POOL_SIZE = 8;
	public static final int MIN_POOL_SIZE = 4;

	private static final String TAG = "HnManager";
	/**
	 * Unbounded queues back both pools, so ThreadPoolExecutor never adds threads beyond the core
	 * size; MAXIMUM_POOL_SIZE then acts only as the ceiling for setCorePoolSize.
	 */
	private final BlockingQueue<Runnable> mDownloadWorkQueue;
	private final BlockingQueue<Runnable> mUploadWorkQueue;
	/**
	 * Holds idle HnTask objects for reuse, not runnables: recycleTask offers into it, and each
	 * start method polls it and creates a new HnTask when it is empty.
	 */
	private final Queue<HnTask> mHitchernetTaskWorkQueue;
	private final ThreadPoolExecutor mDownloadThreadPool;
	private final ThreadPoolExecutor mUploadThreadPool;
	/**
	 * Bound to the main looper in the constructor, so every Message sent through it is handled on
	 * the main thread, whichever worker sent it.
	 */
	private Handler mHandler;

	/**
	 * This null initializer runs before the static block further down because static initializers
	 * run in textual order, so the instance created there is not overwritten.
	 */
	private static HnManager hnManagerInstance = null;

	/**
	 * State codes 1 to 13 are what task code passes into the handle*State methods. A state
	 * forwarded by a default branch reaches handleMessage's transfer branch and matches none of
	 * its cases (201 to 208), so it triggers no listener call.
	 */
	static final int DOWNLOAD_FAILED = 1;
	static final int UPLOAD_FAILED = 2;

	static final int DOWNLOAD_STARTED = 3;
	static final int UPLOAD_STARTED = 4;

	static final int DOWNLOAD_COMPLETE = 5;
	static final int UPLOAD_COMPLETE = 6;

	static final int TASK_COMPLETE = 7;

	static final int UPLOAD_PROGRESS = 8;
	public static final int DOWNLOAD_PROGRESS = 9;
	/**
	 * Bundle key set by handleDownloadState (true) or handleMetaUploadState (false); handleMessage
	 * uses it to choose the download-meta or the upload-meta callback.
	 */
	private static final String META_IS_DOWNLOAD_DATA = "isDownloadMeta";

	// Sent when the thread is interrupted undesirably
	public static final int SOCKET_CLOSED_UNDESIRABLY = 11;

	/**
	 * The only what value handleMessage treats as peer meta info; every other message is read as a
	 * transfer event.
	 */
	public static final int META_PEER_DEVICE_INFO = 10;
	/**
	 * These two codes are acted on only in handleMainServerState.
	 */
	public static final int SPAWN_DOWNLOAD_THREAD = 12;
	public static final int STREAM_CONTINUOUS_DOWNLOAD = 13;

	/**
	 * The socket listener in use. startSocketListener and restartSocketListener replace it rather
	 * than reuse it, and the register methods update it so an already running listener learns of
	 * new registrations.
	 */
	private static SocketListenerTask task;

	/**
	 * Set by registerFilesDownloads and copied into each REGULAR download task when startDownload
	 * creates it; null until registration.
	 */
	static String fileSavingLocation;

	/**
	 * Streaming download callback: passed to each new socket listener and to STREAMING download
	 * tasks, and waited for in the STREAM_CONTINUOUS_DOWNLOAD case.
	 */
	private static HnManagerStreamingMethods hnManagerStreamingDownloadMethods;

	/**
	 * The single listener for every incoming file transfer; handleMessage picks it for any message
	 * tagged isDownloadMethod true, whatever its interface id.
	 */
	private static FileTransferListener downloadFileTransferListener;

	/**
	 * Shared by every REGULAR download task. Each callback copies its arguments into a Bundle,
	 * tags it isDownloadMethod true and posts it to the main-thread handler, so the worker thread
	 * never calls the FileTransferListener itself. The keys written here must match the ones
	 * handleMessage reads back.
	 */
	private static LocalFileTransferMethods localDownloadMethods = new LocalFileTransferMethods() {

		@Override
		public void onTransferStarted(Long interfaceId, String transferId) {

			Message msg = HnManager.getInstance().mHandler.obtainMessage();
			Bundle bundle = new Bundle();

			bundle.putBoolean("isDownloadMethod", true);

			bundle.putLong("interfaceId", interfaceId);
			bundle.putString("transferId", transferId);
			msg.setData(bundle);

			// The what value selects the listener call in handleMessage's switch; each callback in
			// this class uses the code its LocalFileTransferMethods comment names.
			msg.what = TRANSFER_STARTED;
			msg.sendToTarget();

		}

		@Override
		public void onFileTransferStarted(Long interfaceId, String transferId,
				String bundlepath, String filePath,
				FileTransferInfo fileTransferInfo) {
			Message msg = HnManager.getInstance().mHandler.obtainMessage();
			Bundle bundle = new Bundle();

			bundle.putBoolean("isDownloadMethod", true);

			bundle.putLong("interfaceId", interfaceId);
			bundle.putString("transferId", transferId);
			bundle.putString("bundlePath", bundlepath);
			bundle.putString("filePath", filePath);
			bundle.putSerializable("fileTransferInfo", fileTransferInfo);
			msg.setData(bundle);

			msg.what = FILE_TRANSFER_STARTED;
			msg.sendToTarget();

		}

		@Override
		public void onBundleTransferStarted(Long interfaceId,
				String transferId, String bundlePath,
				long bundleSizeInBytes,
				TotalBundleTransferInfo totalBundleTransferInfo) {
			Message msg = HnManager.getInstance().mHandler.obtainMessage();
			Bundle bundle = new Bundle();

			bundle.putBoolean("isDownloadMethod", true);

			bundle.putLong("interfaceId", interfaceId);
			bundle.putString("transferId", transferId);
			bundle.putString("bundlePath", bundlePath);
			bundle.putLong("bundleSizeInBytes", bundleSizeInBytes);
			bundle.putSerializable("bundleTransferInfo",
					totalBundleTransferInfo);
			msg.setData(bundle);

			msg.what = BUNDLE_TRANSFER_STARTED;
			msg.sendToTarget();

		}

		@Override
		public void onTotalTransferStarted(Long interfaceId, String transferId) {
			Message msg = HnManager.getInstance().mHandler.obtainMessage();
			Bundle bundle = new Bundle();

			bundle.putBoolean("isDownloadMethod", true);

			bundle.putLong("interfaceId", interfaceId);
			bundle.putString("transferId", transferId);
			msg.setData(bundle);

			msg.what = TOTAL_TRANSFER_STARTED;
			msg.sendToTarget();

		}

		@Override
		public void onProgressUpdate(Long interfaceId, String transferId,
				FileTransferInfo fileTransferInfo,
				TotalBundleTransferInfo bundleTransferInfo,
				TotalTransferInfo totalTransferInfo) {
			Message msg = HnManager.getInstance().mHandler.obtainMessage();
			Bundle bundle = new Bundle();

			bundle.putBoolean("isDownloadMethod", true);

			bundle.putLong("interfaceId", interfaceId);
			bundle.putString("transferId", transferId);
			bundle.putSerializable("fileTransferInfo", fileTransferInfo);
			bundle.putSerializable("bundleTransferInfo", bundleTransferInfo);
			bundle.putSerializable("totalTransferInfo", totalTransferInfo);
			msg.setData(bundle);

			msg.what = PROGRESS_UPDATE;
			msg.sendToTarget();

		}

		@Override
		public void onCompleted(Long interfaceId, String transferId,
				FileTransferInfo fileTransferInfo,
				TotalBundleTransferInfo bundleTransferInfo,
				TotalTransferInfo totalTransferInfo) {
			Message msg = HnManager.getInstance().mHandler.obtainMessage();
			Bundle bundle = new Bundle();

			bundle.putBoolean("isDownloadMethod", true);

			bundle.putLong("interfaceId", interfaceId);
			bundle.putString("transferId", transferId);
			bundle.putSerializable("fileTransferInfo", fileTransferInfo);
			bundle.putSerializable("bundleTransferInfo", bundleTransferInfo);
			bundle.putSerializable("totalTransferInfo", totalTransferInfo);
			msg.setData(bundle);

			msg.what = COMPLETED;
			msg.sendToTarget();

		}

		@Override
		public void transferFailed(Long interfaceId, String errorMessage,
				String transferId) {
			Message msg = HnManager.getInstance().mHandler.obtainMessage();
			Bundle bundle = new Bundle();

			bundle.putBoolean("isDownloadMethod", true);

			bundle.putLong("interfaceId", interfaceId);
			bundle.putString("transferId", transferId);
			bundle.putString("errorMessage", errorMessage);
			msg.setData(bundle);

			msg.what = TRANSFER_FAILED;
			msg.sendToTarget();

		}

		@Override
		public void onBundleTransferCompleted(long interfaceId,
				String transferId, TotalBundleTransferInfo bundleTransferInfo) {
			Message msg = HnManager.getInstance().mHandler.obtainMessage();
			Bundle bundle = new Bundle();

			bundle.putBoolean("isDownloadMethod", true);

			bundle.putString("transferId", transferId);
			bundle.putLong("interfaceId", interfaceId);
			bundle.putSerializable("bundleTransferInfo", bundleTransferInfo);
			msg.setData(bundle);

			msg.what = BUNDLE_COMPLETED;
			msg.sendToTarget();
		}

	};

	/**
	 * Added to a millisecond timestamp to form interface ids: downloads get timestamp + 1 and
	 * uploads timestamp + 2. Example: at 1000 ms a download id is 1001 and an upload id is 1002,
	 * so the two do not collide.
	 */
	private final static Long DOWNLOAD_OFFSET_ID = new Long(1);
	private final static Long UPLOAD_OFFSET_ID = new Long(2);

	/**
	 * Set before the static block runs, since static initializers run in textual order, so the
	 * constructor sees the real processor count.
	 */
	private static int NUMBER_OF_CORES = Runtime.getRuntime()
			.availableProcessors();

	/**
	 * What values for transfer events posted to the handler, kept in a range apart from the state
	 * codes 1 to 13.
	 */
	private static final int FILE_TRANSFER_STARTED = 204;
	private static final int TRANSFER_STARTED = 202;
	private static final int TRANSFER_FAILED = 201;
	private static final int TOTAL_TRANSFER_STARTED = 203;
	private static final int COMPLETED = 206;
	private static final int PROGRESS_UPDATE = 207;

	private static final int BUNDLE_TRANSFER_STARTED = 205;
	private static final int BUNDLE_COMPLETED = 208;

	private static ManagerFileDownloadMethods managerFileDownloadMethods;

	/**
	 * Upload listeners keyed by the interface id chosen in startFileTransfer; handleMessage looks
	 * here for any message without isDownloadMethod. Entries are put on the calling thread and
	 * read on the main thread.
	 */
	private static HashMap<Long, FileTransferListener> mapLocalFileTransferMethods = new HashMap<Long, FileTransferListener>();

	static {
		// Must be assigned before the instance is built, because the constructor hands
		// KEEP_ALIVE_TIME_UNIT to both thread pools.
		KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
		hnManagerInstance = new HnManager();
	}

	/**
	 * Connection-info callbacks for the two sides: startSocketListener sets the download-meta one
	 * and startUploadMeta the upload-meta one. Until its start method runs, each stays null and
	 * handleMessage skips it.
	 */
	private static HnService.OnConnectionInfoAvailable onConnectionInfoAvailableDownloadMeta;

	private static HnService.OnConnectionInfoAvailable onConnectionInfoAvailableUploadMeta;

	private HnManager() {
		// instantiate work queues and threadpools
		mDownloadWorkQueue = new LinkedBlockingQueue<Runnable>();
		mUploadWorkQueue = new LinkedBlockingQueue<Runnable>();
		mHitchernetTaskWorkQueue = new LinkedBlockingQueue<HnTask>();

		// Both pools share MAXIMUM_POOL_SIZE. The upload pool starts with one core thread per
		// available processor, at most MAXIMUM_POOL_SIZE, and the download pool starts with
		// CORE_POOL_SIZE.
		mDownloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE,
				MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
				mDownloadWorkQueue);

		// Example: on a 4-core device the upload pool runs 4 uploads at once and a fifth waits in
		// mUploadWorkQueue; on a 12-core device the core size stops at 8.
		mUploadThreadPool = new ThreadPoolExecutor(Math.min(NUMBER_OF_CORES, MAXIMUM_POOL_SIZE),
				MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
				mUploadWorkQueue);

		// dispatches meta info and transfer callbacks on the main thread
		mHandler = new Handler(Looper.getMainLooper()) {
			// Runs on the main thread. META_PEER_DEVICE_INFO messages carry peer data and resize
			// both pools; every other message is read as a transfer event and passed to a
			// FileTransferListener.
			@Override
			public void handleMessage(Message inputMessage) {

				Bundle bundle = inputMessage.getData();

				if (inputMessage.what == META_PEER_DEVICE_INFO) {

					boolean isDownloadMeta = bundle
							.getBoolean(META_IS_DOWNLOAD_DATA);

					boolean isCompatible = bundle.getBoolean("isCompatible");
					int thisSdkVersion = bundle.getInt("this sdk version");
					int thatSdkVersion = bundle.getInt("that sdk version");

					String ipAddress = bundle.getString("IP ADDRESS");
					String macAddress = bundle.getString("MAC ADDRESS");

					int coreSize = bundle.getInt("core pool size");
					Log.v("core size", coreSize + "");
					// Clamped to 0..MAXIMUM_POOL_SIZE because ThreadPoolExecutor.setCorePoolSize
					// rejects negative values and, on newer Java runtimes, values above the
					// maximum size. Example: a peer value of 12 becomes 8, -3 becomes 0, and a
					// missing key reads as 0.
					coreSize = Math.min(Math.max(coreSize, 0),
							MAXIMUM_POOL_SIZE);
					// Both pools take the peer's value, replacing the sizes set in the
					// constructor; when it drops, surplus threads end once they are idle.
					mUploadThreadPool.setCorePoolSize(coreSize);
					mDownloadThreadPool.setCorePoolSize(coreSize);

					// The resize above happens even when no callback is set for this side.
					if (isDownloadMeta) {

						if (onConnectionInfoAvailableDownloadMeta != null) {
							// An incompatible peer produces only the version pair; the address
							// callbacks run only when compatible, this device's address first,
							// then the peer's.
							if (!isCompatible) {
								onConnectionInfoAvailableDownloadMeta
										.onIncompatiblityDiscovered(
												thisSdkVersion, thatSdkVersion);
							} else {
								onConnectionInfoAvailableDownloadMeta
										.onIpAddressAvailable(
												IP.getIpAddress(),
												Globals.thisDeviceAddress);
								onConnectionInfoAvailableDownloadMeta
										.onPeerIpAddressAvailable(ipAddress,
												macAddress);
							}
						}
					} else {
						if (onConnectionInfoAvailableUploadMeta != null) {
							if (!isCompatible) {
								onConnectionInfoAvailableUploadMeta
										.onIncompatiblityDiscovered(
												thisSdkVersion, thatSdkVersion);
							} else {
								onConnectionInfoAvailableUploadMeta
										.onIpAddressAvailable(
												IP.getIpAddress(),
												Globals.thisDeviceAddress);
								onConnectionInfoAvailableUploadMeta
										.onPeerIpAddressAvailable(ipAddress,
												macAddress);
							}
						}
					}
				} else {

					// A missing key reads as 0; the id matters only for the map lookup of upload
					// listeners below.
					Long interfaceId = bundle.getLong("interfaceId");
					boolean isUpload, isDownload;

					// The upload callbacks made in startFileTransfer never set this key, so
					// getBoolean returns false and their messages count as uploads.
					isDownload = bundle.getBoolean("isDownloadMethod");

					isUpload = !isDownload;

					FileTransferListener listener;
					if (isDownload) {
						listener = downloadFileTransferListener;
					} else {
						listener = mapLocalFileTransferMethods.get(interfaceId);
					}

					// With no download listener registered, or no map entry for the id, the event
					// is dropped without a call.
					if (listener != null) {
						// Each case reads the same keys its poster wrote; isUpload goes to every
						// call and is true for each event routed through the map.
						switch (inputMessage.what) {
						case TRANSFER_STARTED:
							listener.onTransferStarted(
									bundle.getString("transferId"), isUpload);
							return;
						case FILE_TRANSFER_STARTED:
							listener.onFileTransferStarted(
									bundle.getString("transferId"),
									bundle.getString("bundlePath"),
									bundle.getString("filePath"), isUpload,
									(FileTransferInfo) bundle
											.getSerializable("fileTransferInfo"));
							return;
						case BUNDLE_TRANSFER_STARTED:
							Log.v("tag", "bundle started");
							listener.onBundleTransferStarted(
									bundle.getString("transferId"),
									bundle.getString("bundlePath"),
									isUpload,
									bundle.getLong("bundleSizeInBytes"),
									(TotalBundleTransferInfo) bundle
											.getSerializable("bundleTransferInfo"));
							return;
						case TOTAL_TRANSFER_STARTED:
							listener.onTotalTransferStarted(
									bundle.getString("transferId"), isUpload);
							return;

						// The listener takes message, direction, then transfer id, whereas
						// LocalFileTransferMethods.transferFailed takes interface id, message,
						// then transfer id.
						case TRANSFER_FAILED:
							listener.transferFailed(
									bundle.getString("errorMessage"), isUpload,
									bundle.getString("transferId"));
							return;
						case COMPLETED:
							listener.onCompleted(
									bundle.getString("transferId"),
									(FileTransferInfo) bundle
											.getSerializable("fileTransferInfo"),
									(TotalBundleTransferInfo) bundle
											.getSerializable("bundleTransferInfo"),
									(TotalTransferInfo) bundle
											.getSerializable("totalTransferInfo"),
									isUpload);
							return;
						case BUNDLE_COMPLETED:
							listener.onBundleTransferCompleted(
									bundle.getString("transferId"),
									(TotalBundleTransferInfo) bundle
											.getSerializable("bundleTransferInfo"),
									isUpload);
							return;
						case PROGRESS_UPDATE:
							listener.onProgressUpdate(
									bundle.getString("transferId"),
									(FileTransferInfo) bundle
											.getSerializable("fileTransferInfo"),
									(TotalBundleTransferInfo) bundle
											.getSerializable("bundleTransferInfo"),
									(TotalTransferInfo) bundle
											.getSerializable("totalTransferInfo"),
									isUpload);
							return;

						}
					}
				}
			}

		};
	}

	// implemented as a singleton
	public static HnManager getInstance() {
		// Never null: the static block creates the instance when the class is initialized.
		return hnManagerInstance;
	}

	/**
	 * Takes the downloads waiting in the download work queue off it, so they never run.
	 */
	static void cancelAll() {
		/*
		 * Creates an array of runnables that's the same size as the work queue, which holds the
		 * runnables of the queued tasks
		 */
		Runnable[] taskArray = new Runnable[hnManagerInstance.mDownloadWorkQueue
				.size()];

		// Populates the array with the runnables in the queue
		hnManagerInstance.mDownloadWorkQueue.toArray(taskArray);

		// Stores the array length in order to iterate over the array
		int taskArraylen = taskArray.length;

		// Removals are made under the instance lock, the same lock removeDownload takes.
		synchronized (hnManagerInstance) {
			// Iterates over the array of runnables
			for (int taskArrayIndex = 0; taskArrayIndex < taskArraylen; taskArrayIndex++) {
				// A queued runnable has no thread yet: taken off the queue, it never runs
				hnManagerInstance.mDownloadThreadPool.remove(taskArray[taskArrayIndex]);
			}
		}
	}

	/**
	 * Both arguments are required; a null throws RuntimeException before any field changes, so a
	 * failed call leaves the earlier registration in place.
	 */
	static void registerFilesDownloads(
			FileTransferListener downloadFileTransferListener,
			String fileSavingLoc) {

		if (downloadFileTransferListener == null) {
			throw new RuntimeException("Listener should not be null");
		}

		if (fileSavingLoc == null) {
			throw new RuntimeException("File saving location is null. ");
		}

		// The parameter has the same name as the static field, so the field is reached through the
		// instance expression; an unqualified assignment would only change the parameter.
		HnManager.getInstance().downloadFileTransferListener = downloadFileTransferListener;

		// A listener already running is told at once; one started later reads
		// downloadFileTransferListener itself in startSocketListener or restartSocketListener.
		if (HnManager.task != null) {
			HnManager.task.setFileDownloadRegistered(true);
		}

		HnManager.fileSavingLocation = fileSavingLoc;

	}

	/**
	 * The callback is stored before anything else, so handleMessage can reach it even when the
	 * meta thread is already running.
	 */
	static HnTask startUploadMeta(Context context,
			HnService.OnConnectionInfoAvailable p2pResultListener) {
		// instantiate new task

		onConnectionInfoAvailableUploadMeta = p2pResultListener;

		// Reuses an idle task when one was recycled, otherwise makes a new one; either way
		// initializeTask runs before use.
		HnTask uploadTask = hnManagerInstance.mHitchernetTaskWorkQueue.poll();

		if (uploadTask == null) {
			uploadTask = new HnTask();
		}

		Bundle bundle = new Bundle();
		Log.v(TAG, "ip is changed, so send to server");
		// Refreshes Globals.thisDeviceIP on every call, and the bundle sent to the peer carries
		// the address read just now.
		Globals.thisDeviceIP = IP.getIpAddress();
		Log.v(TAG, "my ip address just determined is " + Globals.thisDeviceIP);
		bundle.putString("ip_address", Globals.thisDeviceIP);
		bundle.putString("go_host", Cons.SERVER_IP);
		bundle.putString("mac_address", Globals.thisDeviceAddress);
		// initialize upload task
		if (!GlobalVars.isMetaThreadRunning) {

			// false marks an upload, and the meta runnable goes to the upload pool.
			uploadTask.initializeTask(hnManagerInstance, bundle, false, context);

			// set thread and run
			hnManagerInstance.mUploadThreadPool.execute(uploadTask
					.getMetaUploadRunnable());
			Log.v(TAG, "trying to send meta info, starting the thread");
		} else {
			Log.v(TAG, "meta thread seems to be already running");
			// While a meta thread runs, no second one starts: the task is reported as
			// UPLOAD_FAILED, which handleMetaUploadState only logs, and the unstarted task is
			// still returned.
			hnManagerInstance.handleMetaUploadState(uploadTask,
					UPLOAD_FAILED, bundle, context);
			// notify task failed
			Log.v(TAG, "client meta is running, so need to send");
		}

		return uploadTask;
	}

	/**
	 * Starts an outgoing file transfer on a new thread of its own. The caller's listener is stored
	 * under a fresh interface id, and the anonymous callbacks below post each event with that id
	 * so handleMessage can find the listener again.
	 */
	static void startFileTransfer(List<String> files,
			String targetDeviceMac, String targetDeviceIP, Context context,
			FileTransferListener fileTransferListener) {

		// An empty IP fails at once on the calling thread, with no transfer id and no map entry.
		if (targetDeviceIP.equals("")) {
			fileTransferListener
					.transferFailed(
							"IP Address couldn't be determined."
									+ "Please re-connect to send the file",
							false, null);
		} else {

			Time time = new Time();
			time.setToNow();
			// The timestamp plus UPLOAD_OFFSET_ID becomes the key for this transfer's listener. Time
			// counts whole seconds, so a key that an earlier transfer holds moves on to the next
			// free one, and each transfer keeps its own listener.
			Long timestamp = UPLOAD_OFFSET_ID + time.toMillis(true);
			// Example: if key 5002 is already held, the new transfer gets 5003; if that is held
			// too, 5004.
			while (mapLocalFileTransferMethods.containsKey(timestamp))
				timestamp++;

			// Stored before the thread starts, so no event from the transfer can arrive before its
			// listener is in the map.
			mapLocalFileTransferMethods.put(timestamp, fileTransferListener);

			// These callbacks mirror localDownloadMethods but leave out isDownloadMethod, which is
			// how handleMessage tells their events apart and routes them through the map.
			FileTransferRunnable runnable = new FileTransferRunnable(files,
					targetDeviceMac, targetDeviceIP, context, timestamp,
					new LocalFileTransferMethods() {

						@Override
						public void onTransferStarted(Long interfaceId,
								String transferId) {

							Message msg = HnManager.getInstance().mHandler
									.obtainMessage();
							Bundle bundle = new Bundle();

							bundle.putLong("interfaceId", interfaceId);
							bundle.putString("transferId", transferId);
							msg.setData(bundle);

							msg.what = TRANSFER_STARTED;
							msg.sendToTarget();

						}

						@Override
						public void onFileTransferStarted(Long interfaceId,
								String transferId, String bundlepath,
								String filePath,
								FileTransferInfo fileTransferInfo) {
							Message msg = HnManager.getInstance().mHandler
									.obtainMessage();
							Bundle bundle = new Bundle();

							bundle.putLong("interfaceId", interfaceId);
							bundle.putString("transferId", transferId);
							bundle.putString("bundlePath", bundlepath);
							bundle.putString("filePath", filePath);
							bundle.putSerializable("fileTransferInfo",
									fileTransferInfo);
							msg.setData(bundle);

							msg.what = FILE_TRANSFER_STARTED;
							msg.sendToTarget();

						}

						@Override
						public void onBundleTransferStarted(Long interfaceId,
								String transferId, String bundlePath,
								long bundleSizeInBytes,
								TotalBundleTransferInfo totalBundleTransferInfo) {
							Message msg = HnManager.getInstance().mHandler
									.obtainMessage();
							Bundle bundle = new Bundle();

							bundle.putLong("interfaceId", interfaceId);
							bundle.putString("transferId", transferId);
							bundle.putString("bundlePath", bundlePath);
							bundle.putLong("bundleSizeInBytes",
									bundleSizeInBytes);
							bundle.putSerializable("bundleTransferInfo",
									totalBundleTransferInfo);
							msg.setData(bundle);

							msg.what = BUNDLE_TRANSFER_STARTED;
							msg.sendToTarget();

						}

						@Override
						public void onTotalTransferStarted(Long interfaceId,
								String transferId) {
							Message msg = HnManager.getInstance().mHandler
									.obtainMessage();
							Bundle bundle = new Bundle();

							bundle.putLong("interfaceId", interfaceId);
							bundle.putString("transferId", transferId);
							msg.setData(bundle);

							msg.what = TOTAL_TRANSFER_STARTED;
							msg.sendToTarget();

						}

						@Override
						public void onProgressUpdate(Long interfaceId,
								String transferId,
								FileTransferInfo fileTransferInfo,
								TotalBundleTransferInfo bundleTransferInfo,
								TotalTransferInfo totalTransferInfo) {
							Message msg = HnManager.getInstance().mHandler
									.obtainMessage();
							Bundle bundle = new Bundle();

							bundle.putLong("interfaceId", interfaceId);
							bundle.putString("transferId", transferId);
							bundle.putSerializable("fileTransferInfo",
									fileTransferInfo);
							bundle.putSerializable("bundleTransferInfo",
									bundleTransferInfo);
							bundle.putSerializable("totalTransferInfo",
									totalTransferInfo);
							msg.setData(bundle);

							msg.what = PROGRESS_UPDATE;
							msg.sendToTarget();

						}

						@Override
						public void onCompleted(Long interfaceId,
								String transferId,
								FileTransferInfo fileTransferInfo,
								TotalBundleTransferInfo bundleTransferInfo,
								TotalTransferInfo totalTransferInfo) {
							Message msg = HnManager.getInstance().mHandler
									.obtainMessage();
							Bundle bundle = new Bundle();

							bundle.putLong("interfaceId", interfaceId);
							bundle.putString("transferId", transferId);
							bundle.putSerializable("fileTransferInfo",
									fileTransferInfo);
							bundle.putSerializable("bundleTransferInfo",
									bundleTransferInfo);
							bundle.putSerializable("totalTransferInfo",
									totalTransferInfo);
							msg.setData(bundle);

							msg.what = COMPLETED;
							msg.sendToTarget();

						}

						@Override
						public void transferFailed(Long interfaceId,
								String errorMessage, String transferId) {
							Message msg = HnManager.getInstance().mHandler
									.obtainMessage();
							Bundle bundle = new Bundle();

							bundle.putLong("interfaceId", interfaceId);
							bundle.putString("errorMessage", errorMessage);
							bundle.putString("transferId", transferId);
							msg.setData(bundle);

							msg.what = TRANSFER_FAILED;
							msg.sendToTarget();

						}

						@Override
						public void onBundleTransferCompleted(long interfaceId,
								String transferId,
								TotalBundleTransferInfo bundleTransferInfo) {

							Message msg = HnManager.getInstance().mHandler
									.obtainMessage();
							Bundle bundle = new Bundle();

							bundle.putLong("interfaceId", interfaceId);
							bundle.putString("transferId", transferId);

							bundle.putSerializable("bundleTransferInfo",
									bundleTransferInfo);
							msg.setData(bundle);

							msg.what = BUNDLE_COMPLETED;
							msg.sendToTarget();

						}
					});
			// A plain Thread, so file uploads are not limited by the upload pool's size and are
			// outside the queue cancelAll clears.
			Thread t = new Thread(runnable);
			t.start();

		}

	}

	// stops download
	void removeDownload(HnTask downloaderTask) {
		// A null task is ignored.
		if (null != downloaderTask) {

			// The thread is read and interrupted under the instance lock, the same lock cancelAll
			// holds for its removals.
			synchronized (hnManagerInstance) {
				Thread thread = downloaderTask.getCurrentThread();

				if (null != thread)
					thread.interrupt();
			}

			// Removes the runnable from the pool's queue if it has not started yet; one already
			// running is reached only through the interrupt above.
			hnManagerInstance.mDownloadThreadPool.remove(downloaderTask
					.getDownloadRunnable());
		}
	}

	/**
	 * Closes the listener's server socket, then interrupts its thread. Each step has its own try,
	 * so a failure in one still lets the other run; with no listener yet, only the flag is set.
	 */
	void stopSocketListener() {
		Log.v("HnManager", "stop socket listener");

		// Set first, so the listener takes the close as intended, whether or not the close and
		// interrupt succeed, and does not restart itself.
		GlobalVars.serverSocketClosedIntentionally = true;
		try {
			if (task != null)
				task.getServerSocket().close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (task != null)
				task.getCurrentThread().interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With task null, each try throws a NullPointerException that catch(Exception) prints, and a
	 * new listener still starts below. serverSocketClosedIntentionally is left unchanged here.
	 */
	void restartSocketListener(Context context) {
		Log.v("HnManager", "restart socket listener");
		try {
			task.getServerSocket().close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			task.getCurrentThread().interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A fresh SocketListenerTask replaces the old one rather than reusing it.
		task = new SocketListenerTask();
		task.initializeTask(hnManagerInstance, context);
		// a new task learns of the registrations made before it
		task.setFileDownloadRegistered(downloadFileTransferListener != null);
		task.setHnManagerMethod(hnManagerStreamingDownloadMethods);
		// The listener runs on its own Thread outside both pools, so it never occupies a transfer
		// slot.
		Thread t = new Thread(task.getMainServerRunnable());
		t.start();
	}

	// mainServerRunnable - listen for incoming connections
	void startSocketListener(Context context,
			HnService.OnConnectionInfoAvailable p2pResultListener) {
		// The callback is stored even when a listener is already running, so that listener's meta
		// results reach the newest callback.
		onConnectionInfoAvailableDownloadMeta = p2pResultListener;
		// GlobalVars.serverSocketRunning keeps a second call from starting another listener;
		// restartSocketListener does not check it.
		if (!GlobalVars.serverSocketRunning) {

			task = new SocketListenerTask();
			task.initializeTask(hnManagerInstance, context);
			task.setFileDownloadRegistered(downloadFileTransferListener != null);
			task.setHnManagerMethod(hnManagerStreamingDownloadMethods);
			Thread t = new Thread(task.getMainServerRunnable());
			t.start();

		} else {
			Log.v(TAG, "Server is already running");
		}
	}

	/**
	 * Stores the streaming callback for later listeners and download tasks, and pushes it into the
	 * running listener at once. Null is accepted and clears it, and the log line says which.
	 */
	private void registerStreamingDownload(
			HnManagerStreamingMethods hnManagerStreamingMethods) {
		hnManagerStreamingDownloadMethods = hnManagerStreamingMethods;

		if (HnManager.task != null) {
			HnManager.task.setHnManagerMethod(hnManagerStreamingMethods);
		}
		Log.v("tag",
				"--------registering download method "
						+ (hnManagerStreamingDownloadMethods == null ? "null"
								: "not null"));

	}

	/*
	 * Sets up a download task on the accepted connection's streams, picks the
	 * runnable matching the kind of incoming data and runs it on the download
	 * thread pool.
	 */
	HnTask startDownload(InputStream in, OutputStream out, Context context,
			MainServerRunnable.MetaInfo metaInfo) {

		// instantiate new task
		HnTask downloadTask = hnManagerInstance.mHitchernetTaskWorkQueue.poll();

		if (downloadTask == null) {
			downloadTask = new HnTask();
			Log.v(TAG, "new task created");
		} else
			Log.v(TAG, "retrieved task from thread pool");
		// initialize download task
		downloadTask.initializeTask(hnManagerInstance, null, true, context);

		// set thread and run
		Runnable runnable = downloadTask.getStreamDownloadRunnable();

		switch (metaInfo) {
		// Meta connections get neither a saving location nor transfer callbacks.
		case META:
			runnable = downloadTask.getMetaDownloadRunnable();
			break;
		case REGULAR:
			// Copies the location set at this moment, so a later registerFilesDownloads does not
			// change a download already started.
			downloadTask.setFileSavingLocation(fileSavingLocation);
			runnable = downloadTask.getDownloadRunnable();
			Time t = new Time();
			t.setToNow();

			Long timeStamp = t.toMillis(true);
			// Example: accepted at millisecond 7000, the task's id is 7001; handleMessage routes
			// its events by the isDownloadMethod tag from localDownloadMethods, not by this id.
			downloadTask.setInterfaceId(DOWNLOAD_OFFSET_ID + timeStamp);
			downloadTask.setLocalFileTransferMethods(localDownloadMethods);
			break;
		// Gets the callback registered at this moment, which may be null.
		case STREAMING:
			runnable = downloadTask.getStreamDownloadRunnable();
			downloadTask
					.setHnManagerMethods(hnManagerStreamingDownloadMethods);
			break;
		}

		// Streams are attached after the runnable is chosen but before execute, so they are in
		// place when it starts on a pool thread.
		downloadTask.setStreams(in, out);

		// When every core thread is busy, the runnable waits in mDownloadWorkQueue, where
		// cancelAll can still remove it.
		hnManagerInstance.mDownloadThreadPool.execute(runnable);
		// return task
		return downloadTask;
	}

	/**
	 * Only the target address goes into the bundle, under go_host; the interface id and local
	 * callbacks are null because streaming events go to methods.
	 */
	HnTask startStreamingUpload(Context context, String targetIpAddress,
			HnManagerStreamingMethods methods) {
		Bundle b = new Bundle();

		b.putString("go_host", targetIpAddress);
		return startUpload(b, context, MainServerRunnable.MetaInfo.STREAMING, methods, null, null);
	}

	/*
	 * Sets up an upload task with the given bundle and runs the runnable
	 * matching the upload type on the upload thread pool. Without a bundle the
	 * upload is reported as failed.
	 */
	HnTask startUpload(Bundle bundle, Context context, MainServerRunnable.MetaInfo metaInfo,
			HnManagerStreamingMethods methods, Long interfaceId,
			LocalFileTransferMethods localFileTransferMethods) {
		// instantiate new task
		HnTask uploadTask = hnManagerInstance.mHitchernetTaskWorkQueue.poll();

		if (uploadTask == null) {
			uploadTask = new HnTask();
		}
		// initialize upload task
		uploadTask.initializeTask(hnManagerInstance, bundle, false, context);

		// set upload type
		if (uploadTask.getBundle() != null) {
			// META and STREAMING uploads use the bundle as given; any other MetaInfo runs as a
			// file upload with the caller's interface id and callbacks.
			if (metaInfo == MainServerRunnable.MetaInfo.META) {
				hnManagerInstance.mUploadThreadPool.execute(uploadTask
						.getMetaUploadRunnable());
			} else if (metaInfo == MainServerRunnable.MetaInfo.STREAMING) {
				Log.v("tag", "streaming type");
				uploadTask.setHnManagerMethods(methods);
				hnManagerInstance.mUploadThreadPool.execute(uploadTask
						.getStreamUploadRunnable());
			} else {
				// Every file upload started here gets this same fixed identifier.
				long rowId = 122323L;

				uploadTask.setUniqueIdentifier(rowId);
				uploadTask.setBundle(bundle);
				uploadTask.setInterfaceId(interfaceId);
				uploadTask
						.setLocalFileTransferMethods(localFileTransferMethods);
				hnManagerInstance.mUploadThreadPool.execute(uploadTask
						.getUploadRunnable());

			}
		} else {
			// notify error
			if (metaInfo == MainServerRunnable.MetaInfo.META) {
				// For META this only logs. The other two branches post UPLOAD_FAILED through
				// handleUploadState, where it matches no listener case in handleMessage.
				hnManagerInstance.handleMetaUploadState(uploadTask,
						UPLOAD_FAILED, bundle, context);
			} else if (metaInfo == MainServerRunnable.MetaInfo.REGULAR) {
				hnManagerInstance.handleUploadState(uploadTask,
						UPLOAD_FAILED, bundle, context);

			}else{
				hnManagerInstance.handleUploadState(uploadTask,
						UPLOAD_FAILED, bundle, context);
			}

		}
		// return task
		return uploadTask;
	}

	/*
	 * Handle status messages from the socket listener.
	 */
	void handleMainServerState(SocketListenerTask socketListenerTask,
			int outState, Context context, MainServerRunnable.MetaInfo metaInfo) {
		// Runs on whichever thread calls it; the STREAM_CONTINUOUS_DOWNLOAD case can block that
		// thread for about five seconds.
		switch (outState) {

		// The restart replaces the listener without setting serverSocketClosedIntentionally.
		case SOCKET_CLOSED_UNDESIRABLY:
			logv("restart socket listener");
			restartSocketListener(context);
			break;
		// The listener task's current streams go to a new download task on the download pool.
		case SPAWN_DOWNLOAD_THREAD:
			logv("spawn new thread to receive data");
			startDownload(socketListenerTask.getInputStream(),
					socketListenerTask.getOutputStream(), context, metaInfo);
			break;
		case STREAM_CONTINUOUS_DOWNLOAD:
			InputStream is = socketListenerTask.getInputStream();
			OutputStream out = socketListenerTask.getOutputStream();
			Log.v(TAG, "continuous stream download should be handled here");

			// waits up to five seconds for a streaming listener to register
			int count = 0;
			// Checks once per second, for at most five checks; an interrupt is printed and counted
			// like a normal wakeup. Example: a callback registered 2.5 seconds in is seen at the
			// check three seconds in.
			while (hnManagerStreamingDownloadMethods == null && count < 5) {
				Log.v("tag", "download method is null count = " + count);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}
			// If no callback arrived in time, the streams are handed to no one here.
			if (hnManagerStreamingDownloadMethods != null) {
				hnManagerStreamingDownloadMethods.onStreamsAvailable(is, out);
			}
			break;
		}
		logv("handle main server callback states");
	}

	/**
	 * Only META_PEER_DEVICE_INFO reaches the main thread with data. UPLOAD_STARTED,
	 * UPLOAD_COMPLETE and UPLOAD_FAILED are only logged, and any other state is posted with just
	 * its what and the task.
	 */
	@SuppressLint("HandlerLeak")
	void handleMetaUploadState(HnTask hnTask, int state, Bundle bundle,
			Context context) {

		switch (state) {

		case UPLOAD_STARTED:
			logv("meta upload started");
			break;

		case UPLOAD_COMPLETE:
			logv("meta upload complete");
			break;
		case UPLOAD_FAILED:
			logv("meta upload failed");
			break;
		case META_PEER_DEVICE_INFO:
			logv("meta peer device info received");
			String macAddress = bundle.getString("MAC ADDRESS");
			String ipAddress = bundle.getString("IP ADDRESS");
			// The peer's IP is saved under its MAC address before any callback runs.
			Preferences prefs = new Preferences(context);
			prefs.setIPForMac(macAddress, ipAddress);

			Log.v("mac address", macAddress);
			Log.v("ipAddress", ipAddress);
			// The message gets its own copy of each key handleMessage reads, with
			// META_IS_DOWNLOAD_DATA false so the upload-meta callback is chosen.
			Message msg = mHandler.obtainMessage(state, hnTask);

			msg.getData().putBoolean(META_IS_DOWNLOAD_DATA, false);
			msg.getData().putString("MAC ADDRESS",
					bundle.getString("MAC ADDRESS"));
			msg.getData().putString("IP ADDRESS",
					bundle.getString("IP ADDRESS"));
			msg.getData().putInt("core pool size",
					bundle.getInt("core pool size"));
			msg.getData().putBoolean("isCompatible",
					bundle.getBoolean("isCompatible"));
			msg.getData().putInt("this sdk version",
					bundle.getInt("this sdk version"));
			msg.getData().putInt("that sdk version",
					bundle.getInt("that sdk version"));
			msg.sendToTarget();

			break;
		default:
			logv("meta default");
			mHandler.obtainMessage(state, hnTask).sendToTarget();
			break;

		}
	}

	/**
	 * UPLOAD_FAILED has no break, so it falls into default and is posted to the handler like any
	 * unlisted state; UPLOAD_STARTED, UPLOAD_PROGRESS and UPLOAD_COMPLETE end here.
	 */
	@SuppressLint("HandlerLeak")
	void handleUploadState(HnTask hnTask, int state, Bundle bundle,
			Context context) {

		switch (state) {
		case UPLOAD_STARTED:
			logv("upload started");
			break;

		case UPLOAD_PROGRESS:
			break;
		case UPLOAD_COMPLETE:

			logv("upload complete");

			break;
		case UPLOAD_FAILED:
			Log.v("tag", "upload failed");
		default:
			// pass along the message without any other action
			logv("upload default" + state);
			mHandler.obtainMessage(state, hnTask).sendToTarget();
			break;
		}
	}

	/**
	 * A failed file download is reported through the task's local callbacks, which post
	 * TRANSFER_FAILED for the main thread; peer info is forwarded with META_IS_DOWNLOAD_DATA true.
	 */
	@SuppressLint("HandlerLeak")
	void handleDownloadState(HnTask hnTask, int state, Bundle bundle,
			Context context) {
		switch (state) {

		case DOWNLOAD_PROGRESS:
			logv("download in progress");
			break;
		case DOWNLOAD_COMPLETE:
			logv("download complete");
			break;
		case DOWNLOAD_FAILED:
			logv("download failed");
			// Only REGULAR connections carry local transfer methods (startDownload sets them); a
			// failed meta exchange is only logged.
			if (hnTask.getLocalFileTranferMethods() != null)
				hnTask.getLocalFileTranferMethods().transferFailed(
					hnTask.getInterfaceId(), "IO exception",
					bundle.getString("transferId"));
			break;
		case META_PEER_DEVICE_INFO:

			logv("meta peer info received");
			String macAddress = bundle.getString("MAC ADDRESS");
			String ipAddress = bundle.getString("IP ADDRESS");
			Preferences prefs = new Preferences(context);
			prefs.setIPForMac(macAddress, ipAddress);

			// Also marks the incoming bundle, so code still holding it after this call sees the
			// flag.
			bundle.putBoolean(META_IS_DOWNLOAD_DATA, true);

			Log.v("mac address", macAddress);
			Log.v("ipAddress", ipAddress);
			// As on the upload side, the message carries copies of the keys handleMessage reads
			// rather than the bundle itself.
			Message msg = mHandler.obtainMessage(state, hnTask);

			msg.getData().putBoolean(META_IS_DOWNLOAD_DATA, true);

			// pool size
			msg.getData().putInt("core pool size",
					bundle.getInt("core pool size"));

			msg.getData().putString("IP ADDRESS",
					bundle.getString("IP ADDRESS"));
			msg.getData().putString("MAC ADDRESS",
					bundle.getString("MAC ADDRESS"));
			msg.getData().putBoolean("isCompatible",
					bundle.getBoolean("isCompatible"));
			msg.getData().putInt("this sdk version",
					bundle.getInt("this sdk version"));
			msg.getData().putInt("that sdk version",
					bundle.getInt("that sdk version"));

			msg.sendToTarget();
			break;

		default:
			logv("download default " + state);
			mHandler.obtainMessage(state, hnTask).sendToTarget();
			break;
		}
	}

	/*
	 * Puts a finished task back into the queue so that it can be reused.
	 */
	void recycleTask(HnTask downloadUploadTask) {
		// The queue is unbounded, so offer always succeeds; each start method runs initializeTask
		// on a task it polls from here before using it.
		mHitchernetTaskWorkQueue.offer(downloadUploadTask);
	}

	private void logv(String msg) {
		Log.v(TAG, msg);
	}

	/**
	 * These overrides only forward to the methods above; startSocketListenerMethod and
	 * startClientMetaMethod pass the HnService as the Context.
	 */
	@Override
	public void registerFilesDownloadsMethod(
			FileTransferListener downloadFileTransferListener,
			String fileSavingLocation) {
		registerFilesDownloads(downloadFileTransferListener, fileSavingLocation);
	}

	@Override
	public void startFileTransferMethod(List<String> sdkFileList,
			String justSelectedDeviceAddress, String targetDeviceIP,
			Context context, FileTransferListener fileTransferListener) {
		startFileTransfer(sdkFileList, justSelectedDeviceAddress,
				targetDeviceIP, context, fileTransferListener);
	}

	@Override
	public void registerStreamingDownloadMethod(
			HnManagerStreamingMethods hnManagerStreamingMethods) {
		registerStreamingDownload(hnManagerStreamingMethods);
	}

	@Override
	public void startStreamingUploadMethod(Context context,
			String targetIpAddress, HnManagerStreamingMethods methods) {
		startStreamingUpload(context, targetIpAddress, methods);
	}

	@Override
	public void startSocketListenerMethod(HnService hnService,
			HnService.OnConnectionInfoAvailable onConnectionInfoAvailable) {
		startSocketListener(hnService, onConnectionInfoAvailable);
	}

	@Override
	public void stopSocketListenerMethod() {
		stopSocketListener();
	}

	@Override
	public void startClientMetaMethod(HnService hnService,
			HnService.OnConnectionInfoAvailable onConnectionInfoAvailable) {
		startUploadMeta(hnService, onConnectionInfoAvailable);

	}

	/**
	 * Callbacks that task code calls from worker threads; each implementation in this class turns
	 * a call into a Message whose what is the number noted beside it.
	 */
	interface LocalFileTransferMethods {
		// 201
		void transferFailed(Long interfaceId, String errorMessage,
				String transferId);

		// 202
		void onTransferStarted(Long interfaceId, String transferId);

		// 204
		void onFileTransferStarted(Long interfaceId, String transferId,
				String bundlepath, String filePath,
				FileTransferInfo fileTransferInfo);

		// 205
		void onBundleTransferStarted(Long interfaceId, String transferId,
				String bundlePath, long bundleSizeInBytes,
				TotalBundleTransferInfo totalBundleTransferInfo);

		// 207
		void onProgressUpdate(Long interfaceId, String transferId,
				FileTransferInfo fileTransferInfo,
				TotalBundleTransferInfo bundleTransferInfo,
				TotalTransferInfo totalTransferInfo);

		// 206
		void onCompleted(Long interfaceId, String transferId,
				FileTransferInfo fileTransferInfo,
				TotalBundleTransferInfo bundleTransferInfo,
				TotalTransferInfo totalTransferInfo);

		// 208
		void onBundleTransferCompleted(long interfaceId, String transferId,
				TotalBundleTransferInfo bundleTransferInfo);

		// 203
		void onTotalTransferStarted(Long interfaceId, String transferId);

	}

	interface ManagerFileDownloadMethods {
		void onDownloadRegistered(LocalFileTransferMethods localDownloadMethods);
	}

	public interface HnManagerFileDownloadMethods {
		void onDownloadRegistered(HnManagerStreamingMethods streamingMethods);
	}

	/**
	 * Receives raw streams for streaming transfers, both from the socket listener path in
	 * handleMainServerState and as the methods handed to streaming tasks.
	 */
	public interface HnManagerStreamingMethods {
		void onStreamsAvailable(InputStream in, OutputStream out);
	}

}
