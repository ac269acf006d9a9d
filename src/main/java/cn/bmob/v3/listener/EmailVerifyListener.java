/*
 * Told whether an email verification request succeeded, or why not.
 */
package cn.bmob.v3.listener;

public interface EmailVerifyListener {

    void onSuccess();

    void onFailure(int code, String message);
}
