/*
 * Raw outcome of one request: data when the code is 200, otherwise code and message.
 */
package cn.bmob.v3.listener;

import json.JsonValue;

public interface XListener {

    void onSuccess(JsonValue response);

    void onFailure(int code, String message);
}
