/*
 * Receives the path of a locally made thumbnail; ThumbnailTask reports here.
 */
package com.bmob.btp.callback;

public interface LocalThumbnailListener extends BaseListener {

    void onSuccess(String thumbnailPath);
}
