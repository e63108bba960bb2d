/*
 * Turns a stream of chunk sizes into progress figures: running totals, percent, window speed,
 * average speed since the first call and time left. Each instance serves one transfer: either a
 * single copy that reports through a CountInterface, or a bundle whose TotalBundleTransferInfo in
 * FileTransferSummary it updates. Each bytesTransferred call starts the clock on its first run,
 * stores the chunk and runs doCalculations, which limits reports to about one per second. When
 * doCalculations reports, the caller publishes the figures and clears the window byte count.
 */
package com.eltarel.hnSdk.io.transferInfo;

import android.text.format.Time;
import android.util.Log;

import com.eltarel.hnSdk.io.HnCopyStreamListener;
import com.eltarel.hnSdk.io.HnTask;
import com.eltarel.hnSdk.io.IoUtils;

public class Info
{
    private float percent;
    long timeMilli;
    long startUpMilli;
    /**
     * Bytes since the last report. Each chunk adds to it and the caller zeroes it after
     * publishing, so speeds cover only that window.
     */
    long transferredBytes = 0;
    float totalSpeed=0;
    long totalBytesTransferred=0;
    float speedKBps=0; // speed in kb/s

    int counter=0;
    private float avgSpeed;
    private float avgSpeedSinceStart;
    boolean isFirstCalled = false;
    long totalTransferredBytes = 0;
    private int lastTransferredBytes = -1;
    private String timeRemaining="";
    private FileTransferSummary fileTransferSummary;

    public boolean doCalculations()
    {
        boolean isDoneDoingCalculations = false;


            totalTransferredBytes += lastTransferredBytes;
            transferredBytes += lastTransferredBytes;
            totalBytesTransferred += lastTransferredBytes;

            percent = IoUtils.getPercent(totalTransferredBytes,totalSizeInBytes);

            Time today = new Time();
            today.setToNow();

            long currentMilli = today.toMillis(true);

            long milliDiff = currentMilli - timeMilli;

            // Skips a report while under a second has passed, the total is not yet reached and the
            // chunk is larger than HnTask.SIZE; a smaller chunk or the final one always reports.
            if(milliDiff < 1000 && (totalSizeInBytes != totalTransferredBytes) && (lastTransferredBytes > HnTask.SIZE))
               isDoneDoingCalculations = false;
            else
            {
                timeMilli = currentMilli;
                // Window speed in KB/s. Example: 1048576 bytes over 2000 ms gives 1048576000 /
                // 2048000 = 512 KB/s.
                speedKBps = ((transferredBytes*1000f) / (milliDiff*1024f));
                counter += 1;
                totalSpeed += speedKBps;
                avgSpeed = totalSpeed / counter;
                long startUpDiff = (currentMilli-startUpMilli)/1000;
                // Average speed since the first call, in whole seconds. Example: 2097152 bytes
                // after 4 s gives 512 KB/s. Within the first second it divides by one second.
                avgSpeedSinceStart = (float) totalBytesTransferred/(1024L*Math.max(startUpDiff, 1));
                // Kilobytes left, rounded down by long division, divided by the window speed give
                // seconds; 10240 KB at 512 KB/s gives 20 s.
                float remainingInBytes = (totalSizeInBytes - totalTransferredBytes)/1024;
                long remainingSeconds = (long)(remainingInBytes/speedKBps);
                timeRemaining = IoUtils.getTime(remainingSeconds);

                isDoneDoingCalculations = true;
             }
        return isDoneDoingCalculations;
        }

    HnCopyStreamListener.CountInterface ci;


    /**
     * Bundle mode: the size is read from FileTransferSummary on the first bytesTransferred call
     * that takes transferId and root.
     */
    public Info (FileTransferSummary fileTransferSummary)
    {
       this.fileTransferSummary = fileTransferSummary;
    }



    /**
     * Single-copy mode: reports go to ci through the first bytesTransferred overload.
     */
    public Info(long totalSizeInBytes,HnCopyStreamListener.CountInterface ci) // for initializing the fields for individual Info object
    {
        this.totalSizeInBytes = totalSizeInBytes ;
        this.ci = ci;
    }
    long totalSizeInBytes;
    public void bytesTransferred(long totalTransferredBytes,int lastTransferredBytes,long totalSizeInBytes)
    {
        Log.v("khatraFile",lastTransferredBytes+"  "+totalTransferredBytes);
        if(!isFirstCalled)
        {
            isFirstCalled = true;
            Time today = new Time();
            today.setToNow();
            timeMilli = today.toMillis(true);
            startUpMilli = timeMilli;
        }

        if(lastTransferredBytes != -1) {
            this.lastTransferredBytes = lastTransferredBytes;
            // The copy's total already holds this chunk, which doCalculations adds on top.
            this.totalTransferredBytes = totalTransferredBytes - lastTransferredBytes;
            boolean doneDoingCalculations = doCalculations();

            if(doneDoingCalculations) {

                ci.onTransferred(totalTransferredBytes, this.totalSizeInBytes, percent,timeRemaining,avgSpeedSinceStart,transferredBytes);
                transferredBytes = 0;
            }
        }
    }

    void bytesTransferred(long totalTransferredBytes,int lastTransferredBytes,String transferId,String rootFileOrFolder)
    {
        if(!isFirstCalled)
        {
            isFirstCalled = true;
            Time today = new Time();
            today.setToNow();
            timeMilli = today.toMillis(true);
            startUpMilli = timeMilli;
            // Read only once, so a later change to the bundle's size is not seen.
            totalSizeInBytes = fileTransferSummary.bundleHashMap.get(transferId).get(rootFileOrFolder).totalSizeInBytes;
        }

        if(lastTransferredBytes != -1) {
            this.lastTransferredBytes = lastTransferredBytes;
            this.totalTransferredBytes = totalTransferredBytes;

            boolean doneDoingCalculations = doCalculations();

            if(doneDoingCalculations) {
                TotalBundleTransferInfo totalBundleTransferInfo = fileTransferSummary.bundleHashMap.get(transferId).get(rootFileOrFolder);
                // The bundle total grows by this window's bytes only at reports, and its speed is
                // the average since the first call.
                totalBundleTransferInfo.totalTransferredBytes += transferredBytes;
                totalBundleTransferInfo.percent = percent;
                totalBundleTransferInfo.timeRemaining =  timeRemaining ;
                totalBundleTransferInfo.speedKBps = avgSpeedSinceStart;
                transferredBytes = 0;
            }
        }
    }
}
