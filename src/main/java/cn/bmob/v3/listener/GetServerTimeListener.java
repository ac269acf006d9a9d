/*
 * Receives the server's time as a long, or an error.
 */
package cn.bmob.v3.listener;

public interface GetServerTimeListener {

    void onSuccess(long time);

    void onFailure(int code, String message);
}
