/*
 * Download callbacks: progress for the local path, then the full path.
 */
package com.bmob.btp.callback;

public interface DownloadListener extends BaseListener {

    void onSuccess(String fullPath);

    void onProgress(String localPath, int progress);
}
