/*
 * Receives the auth data of a third-party login, or an error.
 */
package cn.bmob.v3.listener;

import org.json.JSONObject;

public interface OtherLoginListener {

    void onSuccess(JSONObject authData);

    void onFailure(int code, String message);
}
