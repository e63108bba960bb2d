/*
 * Passes Apache Commons Net copy progress to an Info object, which turns byte counts into reports
 * for a CountInterface. Only the callback based on counts is forwarded; the event callback does
 * nothing.
 */
package com.eltarel.hnSdk.io;

import com.eltarel.hnSdk.io.transferInfo.Info;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

public class HnCopyStreamListener implements CopyStreamListener {
    Info info;

    public interface CountInterface {
        public void onTransferred(long totalCount, long totalSize, float percent, String timeLeft,
                                  float speed, long lastTransferredBytes);
    }


    public HnCopyStreamListener(long sizeInBytes, CountInterface ci) {
        // The expected total size is fixed here and is used for every later percentage and time
        // estimate.
        info = new Info(sizeInBytes, ci);
    }

    @Override
    public void bytesTransferred(CopyStreamEvent copyStreamEvent) {

    }

    @Override
    public void bytesTransferred(long totalBytesTransferred, int lastTransferredBytes, long streamSize) {
        info.bytesTransferred(totalBytesTransferred, lastTransferredBytes, streamSize);
    }
}
