/*
 * One callback carrying a transfer's speed, progress, file name, direction and remaining time.
 */
package com.eltarel.hnSdk;

public interface Notifier {
    void notifier(long speed, double progress, String transferProgressFileName, boolean isComplete, boolean isDownload, float downloadUploadSpeed, String remainingTime);
}
