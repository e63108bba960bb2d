/*
 * A narrower view of a task that covers its current thread, its transfer listener and its
 * interface id.
 */
package com.eltarel.hnSdk.io;

public interface HnTaskUsefulMethods {
	public void setClientThread(Thread thisThread);

	public void setLocalFileTransferMethods(
			HnManager.LocalFileTransferMethods localFileTranferMethods);

	public void setInterfaceId(long interfaceId);

	public HnManager.LocalFileTransferMethods getLocalFileTranferMethods();

	public long getInterfaceId();

}
