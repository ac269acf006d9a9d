/*
 * Single-file upload callbacks; BmobFile reports progress 100 just before success.
 */
package cn.bmob.v3.listener;

public interface UploadFileListener {

    void onSuccess();

    void onProgress(Integer progress);

    void onFailure(int code, String message);
}
