/*
 * Shared error callback of the file-service listeners: status and message.
 */
package com.bmob.btp.callback;

public interface BaseListener {

    void onError(int statusCode, String message);
}
