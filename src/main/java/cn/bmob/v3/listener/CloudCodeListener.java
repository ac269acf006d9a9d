/*
 * Receives a cloud function's result, or its error code and message.
 */
package cn.bmob.v3.listener;

public interface CloudCodeListener {

    void onSuccess(Object result);

    void onFailure(int code, String message);
}
