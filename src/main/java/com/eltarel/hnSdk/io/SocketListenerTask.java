package com.eltarel.hnSdk.io;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;

/**
 * 		
 * This class provides listening to connection from the clients and exchanging the meta and file
 * streams from the connected clients. 
 * @see MainServerRunnable
 * 
 * 
 */

public class SocketListenerTask implements MainServerRunnable.TaskRunnableMainServerMethods {
	/**
	 * Log tag for this class
	 */
	private static final String TAG = "SocketListenerTask";
	/**
	 * Current Thread running this class
	 */
	private Thread mCurrentThread;
	/**
	 * Runnable object for this class
	 */
	private Runnable mMainServerRunnable;
	/**
	 * Thread.
	 */
	Thread mThreadThis;
	/**
	 * Server socket for establishing the connection with client
	 */
	ServerSocket serverSocket;
	/**
	 * Context of the application
	 */
	Context context;
	/**
	 * data input and output streams for the connect device for respective info.
	 */
	InputStream in;
	OutputStream out;
	/**
	 * HnManager object notified of the server states of this class
	 */
	private static HnManager sHnManager;
	HnManager.HnManagerStreamingMethods downloadMethod;
	/**
	 * Tells whether the file download method has been registered.
	 */
	boolean isFileDownloadMethodRegistered = false;
	
	SocketListenerTask() {
		mMainServerRunnable = new MainServerRunnable(this);
	}
	/**
	 * Must run before getCurrentThread or setCurrentThread, which lock on sHnManager and throw
	 * NullPointerException while it is null.
	 */
	void initializeTask(HnManager connectionManager, Context cntxt){
		sHnManager = connectionManager;
		context = cntxt;
	}
	Runnable getMainServerRunnable() {
		return mMainServerRunnable;
	}
	
	/**
	 * Provides information on current running thread of this class
	 * @return Thread current thread running this class.
	 */
	public Thread getCurrentThread() {
		synchronized (sHnManager) {
			return mCurrentThread;
		}
	}
	/**
	 * setting the thread for the class for the class
	 */
	@Override
	public void setClientThread(Thread currentThread) {
		// Goes through setCurrentThread so writes use the same lock as reads.
		setCurrentThread(currentThread);
	}

	/**
	 * Set the thread for the class.
	 * @param thread thread to be set
	 */
	public void setCurrentThread(Thread thread) {
		synchronized (sHnManager) {
			mCurrentThread = thread;
		}
	}
	
	/**
	 * Server is now received connection with a client, next set of instructions are forwarded 
	 * to HnManager giving info on the current step.
	 */
	@Override
	public void handleMainServerState(int state, Bundle bundle, MainServerRunnable.MetaInfo metaInfo) {
		// maps server runnable states to HnManager states
		int outstate = HnManager.UPLOAD_STARTED;
		// Any other state is passed on as UPLOAD_STARTED.
		switch(state)
		{
		case MainServerRunnable.META_UPLOAD_STARTED:
			outstate = HnManager.UPLOAD_STARTED;
			break;
		case MainServerRunnable.MAIN_SERVER_CLOSED:
			outstate = HnManager.UPLOAD_COMPLETE;
			break;
		case MainServerRunnable.MAIN_SERVER_FAILED:
			outstate = HnManager.UPLOAD_FAILED;
			break;
		case MainServerRunnable.SOCKET_CLOSED_UNDESIRABLY:
			outstate = HnManager.SOCKET_CLOSED_UNDESIRABLY;
			break;

		}
		sHnManager.handleMainServerState(this,outstate, context, metaInfo);
	}

	@Override
	public ServerSocket getServerSocket() {
		// the runnable opens and holds the server socket
		return ((MainServerRunnable) mMainServerRunnable).serverSocket;
	}
	@Override
	public void receiveDataVia(InputStream in, OutputStream out, MainServerRunnable.MetaInfo metaInfo) {
		// Streams are stored before the manager is notified, so it can fetch them through
		// getInputStream and getOutputStream.
		this.in =  in;
		this.out = out;
		Log.v(TAG, "setting input out put streams");
		// META and REGULAR both spawn a download thread; STREAMING is a continuous download.
		int state = HnManager.SPAWN_DOWNLOAD_THREAD;
		switch(metaInfo)
		{
		case META:
			state =  HnManager.SPAWN_DOWNLOAD_THREAD;
			break;
		case STREAMING:
			state = HnManager.STREAM_CONTINUOUS_DOWNLOAD;
			break;
		case REGULAR:
			state = HnManager.SPAWN_DOWNLOAD_THREAD;
			break;
		}
		sHnManager.handleMainServerState(this, state , context, metaInfo);
	}
	@Override
	public InputStream getInputStream() {
		return in;
	}
	@Override
	public OutputStream getOutputStream() {
		return out;
	}
	@Override
	public void setHnManagerMethod(HnManager.HnManagerStreamingMethods method) {
		downloadMethod = method;
	}
	@Override
	public HnManager.HnManagerStreamingMethods getHnManagerStreamingMethods() {
		return downloadMethod;
	}
	@Override
	public void setFileDownloadRegistered(boolean isRegistered) {
		isFileDownloadMethodRegistered = isRegistered;
	}
	@Override
	public boolean isFileDownloadRegistered() {
		return isFileDownloadMethodRegistered;
	}
}
