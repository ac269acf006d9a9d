/*
 * Receives the file name and url of a thumbnail, or an error.
 */
package com.bmob.btp.callback;

public interface ThumbnailListener extends BaseListener {

    void onSuccess(String filename, String url);
}
