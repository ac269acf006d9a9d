/*
 * Reports a password reset request's outcome: success, or code and message.
 */
package cn.bmob.v3.listener;

public interface ResetPasswordListener {

    void onSuccess();

    void onFailure(int code, String message);
}
