/*
 * Batch upload callbacks: progress, then names and urls with a finish flag.
 */
package com.bmob.btp.callback;

public interface UploadBatchListener extends BaseListener {

    void onSuccess(boolean isFinish, String[] filenames, String[] urls);

    void onProgress(int curIndex, int curPercent, int total, int totalPercent);
}
