/*
 * Completion callbacks for a save or update: success, or code and message.
 */
package cn.bmob.v3.listener;

public interface UpdateListener {

    void onSuccess();

    void onFailure(int code, String message);
}
