/*
 * Upload callbacks: percentage progress, then the stored file name and url.
 */
package com.bmob.btp.callback;

public interface UploadListener extends BaseListener {

    void onSuccess(String filename, String url);

    void onProgress(int progress);
}
