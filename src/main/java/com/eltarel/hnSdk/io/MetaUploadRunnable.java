package com.eltarel.hnSdk.io;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class uploads the meta of the current running device and downloads the meta of the
 * connected device.
 * When the class is run on a thread, {@link MetaUploadRunnable#run()} retries the exchange until
 * it succeeds.
 */

class MetaUploadRunnable implements Runnable
{
	private static final String TAG = "UploadMetaRunnable";
	/**
	 *  Upload meta state constant
	 */
	static final int META_UPLOAD_STARTED = 2;
	public static final int META_UPLOAD_COMPLETE = 4;
	public static final int META_UPLOAD_FAILED = 5;
	public static final int UPLOAD_PROGRESS = 3;
    public static final int META_PEER_DEVICE_INFO = 6;

    public static final String META_THIS_SDK_VERSION = "this sdk version";
    public static final String META_THAT_SDK_VERSION = "that sdk version";
    public static final String META_IS_COMPATIBLE = "isCompatible";
    public static final String META_CORE_POOL_SIZE = "core pool size";
    public static final String META_MAC_ADDRESS = "MAC ADDRESS";
    public static final String META_IP_ADDRESS = "IP ADDRESS";
    public static final String META_SDK_VERSION = "HN SDK Version";
    
    
    /**
	 * local object of the interface
	 */
	final TaskRunnableMetaUploadMethods mHnTask;
	
	/**
	 * Constructor for class
	 * @param hnTask
	 */
	
	MetaUploadRunnable(TaskRunnableMetaUploadMethods hnTask) {
		mHnTask = hnTask;
	}
	
	/**
	 * this thread method initiate the uploading of the device meta
	 */
	@Override
	public void run() {
		
		// Starts false so an interruption before any exchange succeeds is reported as
		// META_UPLOAD_FAILED in the finally block.
		boolean isSuccessful =  false;
		mHnTask.handleMetaUploadState(META_UPLOAD_STARTED, null);
		
		// Registers this thread so the task can interrupt it; the finally block clears it again.
		mHnTask.setClientThread(Thread.currentThread());
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		
		try
		{
			// Thread.interrupted() also clears the flag, so a pending interrupt stops the run
			// before any network work.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			/*************************
			 * uploading the device meta
			 ***********************/
			Log.v(TAG, "client meta : in background");
			GlobalVars.isMetaThreadRunning = true;
			// Retries until one full exchange succeeds. Inside the loop, only an interrupt during
			// Thread.sleep ends it early.
			while (true) {
				isSuccessful = clientTask(mHnTask.getBundle());
				if (isSuccessful) {
					// The flag is reset only on this success path.
					GlobalVars.isMetaThreadRunning = false;
					Log.v(TAG, "Sent infomation to server");
					break;
				} else {
					// Failed attempts repeat every 3 s, plus up to 5 s for each connect timeout.
					Thread.sleep(3000L);
					Log.v(TAG, "Failed to send Meta, Sending again");
				}
			}
		}
		catch (InterruptedException e) {
			// interruption ends the retries; the state is reported below
		} finally
		{
			/**
			 * notify the manager upload complete either with success of fail
			 */
			mHnTask.handleMetaUploadState(isSuccessful ? META_UPLOAD_COMPLETE : META_UPLOAD_FAILED, mHnTask.getBundle());
			mHnTask.setClientThread(null);
			// Clears a pending interrupt so a later task on this same thread does not start out
			// interrupted.
			Thread.interrupted();
		}
		
	}
	
	/**
	 * upload and download of device meta
	 * @param bundle
	 * @return Success or failure of uploading the data
	 */
	private boolean clientTask(Bundle bundle) {
		boolean succeed = false;
		Log.v(TAG,"Client is running");

		/******* packing the device meta ************/
		
		String mac_address = bundle.getString("mac_address");
		Log.v(TAG,"mac address="+mac_address);
		
		String ipAddress = bundle.getString("ip_address");
		String groupOwnerAddress = bundle.getString("go_host");

		// Created outside the try so the finally block can close it.
		Socket socket = new Socket();
		try
		{
			Log.d(TAG, "Opening meta client socket - ");

			if (HnTask.USE_TCP_BUFFER) {
				socket.setSendBufferSize(HnTask.TCP_BUFFER_SIZE);
			}
			socket.bind(null);
			// Port 8898 with a 5000 ms connect timeout.
			socket.connect((new InetSocketAddress(groupOwnerAddress, Cons.PORT)), HnTask.SOCKET_TIMEOUT_FOR_META);
			
			Log.d(TAG, "Client socket - " + socket.isConnected());
			OutputStream stream = socket.getOutputStream();
			// request type: meta exchange
			stream.write(Cons.META);
			Log.v(TAG,"meta should have been written");
			/************** packing data and dispatching this device information ****************/
			JSONObject object = new JSONObject();
			object.put(META_SDK_VERSION, Cons.SDK_VERSION);
			object.put(META_IP_ADDRESS, ipAddress);
			object.put(META_MAC_ADDRESS,mac_address);
            object.put(META_CORE_POOL_SIZE,Runtime.getRuntime().availableProcessors());

            IoUtils.writeMetaInfo(stream, object.toString());

            InputStream inputStream = socket.getInputStream();
            // This side writes its meta first and then blocks reading the reply, so the peer must
            // read before it writes.
            JSONObject incomingObject = new JSONObject(IoUtils.getMetaInfo(inputStream));
            // A reply missing any of the six keys read here throws JSONException, so the attempt
            // returns false and is retried.
            String ip = incomingObject.getString(META_IP_ADDRESS);
            String mac = incomingObject.getString(META_MAC_ADDRESS);
            int core = incomingObject.getInt(META_CORE_POOL_SIZE);
            boolean isCompatible = incomingObject.getBoolean(META_IS_COMPATIBLE);

            Log.v(TAG, "reading meta information");
            Log.v(TAG, "ipAddress" + ip);
            Log.v(TAG, "mac = " + mac);
            Bundle b = new Bundle();
            b.putString(META_MAC_ADDRESS, mac);
            b.putString(META_IP_ADDRESS, ip);
            b.putInt(META_CORE_POOL_SIZE, core);
            b.putBoolean(META_IS_COMPATIBLE, isCompatible);
            b.putInt(META_THIS_SDK_VERSION, incomingObject.getInt(META_THIS_SDK_VERSION));
            b.putInt(META_THAT_SDK_VERSION, incomingObject.getInt(META_THAT_SDK_VERSION));
            
            // The peer info is reported on this thread before the attempt counts as successful.
            mHnTask.handleMetaUploadState(META_PEER_DEVICE_INFO, b);
            succeed = true;
			Log.d(TAG,"meta Client: Data written");

		} catch (IOException e)
		{
			Log.e(TAG, e.getMessage());
			succeed = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		finally
		{
			if (socket != null)
			{
				// a bound socket whose connect failed is closed too
				if (!socket.isClosed())
				{
					try
					{
						socket.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return succeed;
	}

	/**
	 * Callbacks the runnable needs from the task that owns it.
	 */
	interface TaskRunnableMetaUploadMethods {

		void setClientThread(Thread thread);

		void handleMetaUploadState(int metaUploadState, Bundle bundle);
        void setBundle(Bundle bundle);
        void setUniqueIdentifier(long id);
        long getUniqueIdentifier();
		Bundle getBundle();
	}
}
