/*
 * Told whether a push went out, with code and message otherwise.
 */
package cn.bmob.v3.listener;

public interface PushListener {

    void onSuccess();

    void onFailure(int code, String message);
}
